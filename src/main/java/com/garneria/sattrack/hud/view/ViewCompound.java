/*
 * A custom row view that builds itself from XML attributes. It reads a title, a summary and an
 * icon given as a drawable name. It resolves that name to a drawable in the app's own package,
 * inflates the volume_setting_row layout into itself, and fills the icon, title and summary views.
 */
package com.garneria.sattrack.hud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneria.sattrack.R;

public class ViewCompound extends LinearLayout {

    private TextView title;
    private TextView summary;
    private ImageView imageView;
    private View rowView;

    public ViewCompound(Context context, AttributeSet attrs) {

        super(context, attrs);

        String titleText = null;
        String summaryText = null;
        Drawable image = null;

        // Load attributes: title, summary, drawable name
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Options, 0, 0);

        titleText = a.getString(R.styleable.Options_column_title);
        summaryText = a.getString(R.styleable.Options_column_summary);
        String ImageUrl= a.getString(R.styleable.Options_image_icon);
        // getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws
        // Resources.NotFoundException.
        int imageId = getResources().getIdentifier(ImageUrl, "drawable", context.getPackageName());
       
        image = this.getResources().getDrawable( imageId);

        // The styled attribute array is recycled only after every attribute has been read, because
        // its values are no longer valid once recycled.
        a.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the row is added as a child of this layout and the call
        // returns this view, so the lookups below search this row.
        rowView = layoutInflater.inflate(R.layout.volume_setting_row, this,
                true);

        imageView = (ImageView) rowView.findViewById(R.id.icon);
        imageView.setImageDrawable(image);

        title = (TextView) rowView.findViewById(R.id.title);
        title.setText(titleText);

        summary = (TextView) rowView.findViewById(R.id.summary);
        summary.setText(summaryText);

    }
}
