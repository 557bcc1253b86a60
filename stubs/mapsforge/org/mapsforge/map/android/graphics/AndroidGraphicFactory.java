// Stands in for the mapsforge map renderer: makes paints, colours and marker images on Android.
package org.mapsforge.map.android.graphics;

import android.app.Application;
import android.graphics.drawable.Drawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;

public final class AndroidGraphicFactory implements GraphicFactory {
	/** Set by createInstance, which must run before any map object is made. */
	public static AndroidGraphicFactory INSTANCE;

	private AndroidGraphicFactory() {
	}

	public static void createInstance(Application application) {
		INSTANCE = new AndroidGraphicFactory();
	}

	/** Nothing is drawn, so the image holds no pixels. */
	public static Bitmap convertToBitmap(Drawable drawable) {
		return new Bitmap() {
		};
	}

	@Override
	public Paint createPaint() {
		return new Paint();
	}

	@Override
	public int createColor(int alpha, int red, int green, int blue) {
		return android.graphics.Color.argb(alpha, red, green, blue);
	}
}
