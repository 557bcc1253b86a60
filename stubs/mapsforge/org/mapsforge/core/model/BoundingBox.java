// Stands in for the mapsforge map renderer: an area between two latitudes and two longitudes.
package org.mapsforge.core.model;

public class BoundingBox {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	public LatLong getCenterPoint() {
		return new LatLong((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
	}
}
