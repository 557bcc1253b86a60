// Stands in for the mapsforge map renderer: a map view's layers, lowest first.
package org.mapsforge.map.layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Layers {
	private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();

	public void add(Layer layer) {
		layers.add(layer);
	}

	public void add(int index, Layer layer) {
		layers.add(index, layer);
	}

	public void remove(Layer layer) {
		layers.remove(layer);
	}

	public void clear() {
		layers.clear();
	}

	public Layer get(int index) {
		return layers.get(index);
	}
}
