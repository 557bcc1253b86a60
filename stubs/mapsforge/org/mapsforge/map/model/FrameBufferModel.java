// Stands in for the mapsforge map renderer: how far beyond the view the map is prepared.
package org.mapsforge.map.model;

public class FrameBufferModel {
	/** A fifth more than the view shows. */
	public double getOverdrawFactor() {
		return 1.2;
	}
}
