// Stands in for the mapsforge map renderer: the named colours the app uses.
package org.mapsforge.core.graphics;

public enum Color {
	BLUE(android.graphics.Color.BLUE);

	final int argb;

	private Color(int argb) {
		this.argb = argb;
	}
}
