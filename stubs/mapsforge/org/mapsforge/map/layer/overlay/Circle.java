// Stands in for the mapsforge map renderer: a circle of a radius in metres around a point.
package org.mapsforge.map.layer.overlay;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

public class Circle extends Layer {
	private final LatLong position;
	private final float radius;

	public Circle(LatLong position, float radius, Paint paintFill, Paint paintStroke) {
		this.position = position;
		this.radius = radius;
	}

	public LatLong getPosition() {
		return position;
	}

	public float getRadius() {
		return radius;
	}
}
