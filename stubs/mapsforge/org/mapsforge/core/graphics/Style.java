// Stands in for the mapsforge map renderer: how a paint fills a shape.
package org.mapsforge.core.graphics;

public enum Style {
	FILL, STROKE;
}
