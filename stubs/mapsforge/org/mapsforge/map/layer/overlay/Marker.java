// Stands in for the mapsforge map renderer: an image shown at a point; nothing is drawn, so only the point is kept.
package org.mapsforge.map.layer.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

public class Marker extends Layer {
	private LatLong latLong;

	public Marker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		this.latLong = latLong;
	}

	public LatLong getLatLong() {
		return latLong;
	}

	public void setLatLong(LatLong latLong) {
		this.latLong = latLong;
	}
}
