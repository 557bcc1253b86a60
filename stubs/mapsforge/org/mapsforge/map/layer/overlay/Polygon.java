// Stands in for the mapsforge map renderer: an area bounded by a list of points.
package org.mapsforge.map.layer.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

public class Polygon extends Layer {
	private final List<LatLong> latLongs = new CopyOnWriteArrayList<LatLong>();
	private final Paint paintFill;
	private final Paint paintStroke;

	public Polygon(Paint paintFill, Paint paintStroke, GraphicFactory graphicFactory) {
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	public List<LatLong> getLatLongs() {
		return latLongs;
	}

	public Paint getPaintFill() {
		return paintFill;
	}

	public Paint getPaintStroke() {
		return paintStroke;
	}
}
