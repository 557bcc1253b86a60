// Stands in for the mapsforge map renderer: no tiles are drawn, so the cache holds none.
package org.mapsforge.map.layer.cache;

public class TileCache {
	public void destroy() {
	}
}
