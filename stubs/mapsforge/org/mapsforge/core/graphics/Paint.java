// Stands in for the mapsforge map renderer: the colour, width and style a shape is drawn with.
package org.mapsforge.core.graphics;

public class Paint {
	private int color;
	private float strokeWidth;
	private Style style;

	public void setColor(Color color) {
		this.color = color.argb;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public int getColor() {
		return color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public Style getStyle() {
		return style;
	}
}
