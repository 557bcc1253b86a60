// Stands in for the mapsforge map renderer: a map centre and zoom level.
package org.mapsforge.core.model;

public class MapPosition {
	public final LatLong latLong;
	public final byte zoomLevel;

	public MapPosition(LatLong latLong, byte zoomLevel) {
		this.latLong = latLong;
		this.zoomLevel = zoomLevel;
	}
}
