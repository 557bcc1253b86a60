// Stands in for the mapsforge map renderer: a size in pixels.
package org.mapsforge.core.model;

public class Dimension {
	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
