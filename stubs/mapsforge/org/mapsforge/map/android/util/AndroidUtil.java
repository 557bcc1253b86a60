// Stands in for the mapsforge map renderer: builds the tile cache for a map view.
package org.mapsforge.map.android.util;

import android.content.Context;

import org.mapsforge.map.layer.cache.TileCache;

public final class AndroidUtil {
	private AndroidUtil() {
	}

	public static TileCache createTileCache(Context context, String id, int tileSize, float screenRatio, double overdraw) {
		return new TileCache();
	}
}
