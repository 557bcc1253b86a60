// Stands in for the mapsforge map renderer: makes paints and colours.
package org.mapsforge.core.graphics;

public interface GraphicFactory {
	Paint createPaint();

	int createColor(int alpha, int red, int green, int blue);
}
