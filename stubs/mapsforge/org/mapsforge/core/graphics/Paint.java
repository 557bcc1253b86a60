// Stands in for the mapsforge map renderer: the colour, width and style a shape is drawn with; only the colour is kept.
package org.mapsforge.core.graphics;

public class Paint {
	private int color;

	public void setColor(Color color) {
		this.color = color.argb;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Nothing is drawn, so the width is not kept. */
	public void setStrokeWidth(float strokeWidth) {
	}

	/** Nothing is drawn, so the style is not kept. */
	public void setStyle(Style style) {
	}

	public int getColor() {
		return color;
	}
}
