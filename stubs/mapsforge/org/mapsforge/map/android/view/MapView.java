// Stands in for the mapsforge map renderer: the map's view, its model and its layers; it draws nothing.
package org.mapsforge.map.android.view;

import android.content.Context;
import android.view.View;

import org.mapsforge.core.model.Dimension;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.Model;

public class MapView extends View {
	private final Model model = new Model();
	private final LayerManager layerManager = new LayerManager();

	public MapView(Context context) {
		super(context);
	}

	public Model getModel() {
		return model;
	}

	public LayerManager getLayerManager() {
		return layerManager;
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean builtInZoomControls) {
	}

	public Dimension getDimension() {
		return new Dimension(getWidth(), getHeight());
	}

	/** No threads or images are held, so there is nothing to release. */
	public void destroy() {
	}
}
