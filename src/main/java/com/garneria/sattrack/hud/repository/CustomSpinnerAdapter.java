package com.garneria.sattrack.hud.repository;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garneria.sattrack.R;

import java.util.List;

/**
 * Spinner of colour values: each row shows the colour text in its own colour.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String>
{
	public CustomSpinnerAdapter(Context context, int resource, List<String> colors)
	{
		super(context, resource, colors);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			row = LayoutInflater.from(getContext()).inflate(R.layout.spinner_layout, parent, false);
		}
		TextView text = (TextView) row.findViewById(R.id.spinnertext);
		text.setText(getItem(position));
		text.setTextColor(Color.parseColor(getItem(position)));
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent);
	}
}
