// Stands in for the mapsforge map renderer: the cache of images made from resources.
package org.mapsforge.map.android.graphics;

public final class AndroidResourceBitmap {
	private AndroidResourceBitmap() {
	}

	/** This stand-in makes no images from resources, so there are none to clear. */
	public static void clearResourceBitmaps() {
	}
}
