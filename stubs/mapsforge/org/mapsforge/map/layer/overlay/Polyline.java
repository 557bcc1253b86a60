// Stands in for the mapsforge map renderer: a line through a list of points.
package org.mapsforge.map.layer.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

public class Polyline extends Layer {
	private final List<LatLong> latLongs = new CopyOnWriteArrayList<LatLong>();

	public Polyline(Paint paintStroke, GraphicFactory graphicFactory) {
	}

	public List<LatLong> getLatLongs() {
		return latLongs;
	}
}
