// Stands in for the mapsforge map renderer: holds a map view's layers.
package org.mapsforge.map.layer;

public class LayerManager {
	private final Layers layers = new Layers();

	public Layers getLayers() {
		return layers;
	}
}
