// Stands in for the mapsforge map renderer: a point in degrees.
package org.mapsforge.core.model;

public class LatLong {
	public final double latitude;
	public final double longitude;

	public LatLong(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
