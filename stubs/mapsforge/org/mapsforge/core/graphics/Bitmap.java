// Stands in for the mapsforge map renderer: an image that a marker shows.
package org.mapsforge.core.graphics;

public interface Bitmap {
}
