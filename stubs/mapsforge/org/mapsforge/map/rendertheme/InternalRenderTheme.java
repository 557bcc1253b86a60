// Stands in for the mapsforge map renderer: the built-in render themes.
package org.mapsforge.map.rendertheme;

public enum InternalRenderTheme {
	OSMARENDER;
}
