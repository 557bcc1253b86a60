// Stands in for the mapsforge map renderer: display settings of a map view.
package org.mapsforge.map.model;

public class DisplayModel {
	/** The edge of a map tile in pixels. */
	public int getTileSize() {
		return 256;
	}
}
