// Stands in for the mapsforge map renderer: the area a view of a given size shows around a map position,
// in the Web Mercator projection (the world is tileSize << zoomLevel pixels square).
package org.mapsforge.map.util;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.MapPosition;

public final class MapPositionUtil {
	private MapPositionUtil() {
	}

	public static BoundingBox getBoundingBox(MapPosition mapPosition, Dimension dimension, int tileSize) {
		double mapSize = (double) tileSize * (1L << mapPosition.zoomLevel);
		double x = (mapPosition.latLong.longitude + 180) / 360 * mapSize;
		double sinLat = Math.sin(Math.toRadians(mapPosition.latLong.latitude));
		double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * mapSize;
		double left = Math.max(0, x - dimension.width / 2.0);
		double right = Math.min(mapSize, x + dimension.width / 2.0);
		double top = Math.max(0, y - dimension.height / 2.0);
		double bottom = Math.min(mapSize, y + dimension.height / 2.0);
		return new BoundingBox(latitude(bottom, mapSize), longitude(left, mapSize), latitude(top, mapSize), longitude(right, mapSize));
	}

	private static double longitude(double x, double mapSize) {
		return x / mapSize * 360 - 180;
	}

	private static double latitude(double y, double mapSize) {
		return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / mapSize) * 2 * Math.PI))) - 90;
	}
}
