// Stands in for the mapsforge map renderer: one thing shown on the map.
package org.mapsforge.map.layer;

public abstract class Layer {
}
