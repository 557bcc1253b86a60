// Stands in for the mapsforge map renderer: the map file's layer; it opens the file but draws no tiles.
package org.mapsforge.map.layer.renderer;

import java.io.File;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class TileRendererLayer extends Layer {
	private final MapDatabase mapDatabase = new MapDatabase();

	public TileRendererLayer(TileCache tileCache, MapViewPosition mapViewPosition, boolean isTransparent, GraphicFactory graphicFactory) {
	}

	public void setMapFile(File mapFile) {
		mapDatabase.openFile(mapFile);
	}

	public MapDatabase getMapDatabase() {
		return mapDatabase;
	}

	/** No text is drawn. */
	public void setTextScale(float textScale) {
	}

	/** No tiles are drawn, so no theme is read. */
	public void setXmlRenderTheme(InternalRenderTheme renderTheme) {
	}
}
