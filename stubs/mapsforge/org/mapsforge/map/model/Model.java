// Stands in for the mapsforge map renderer: a map view's display settings and position.
package org.mapsforge.map.model;

public class Model {
	public final DisplayModel displayModel = new DisplayModel();
	public final FrameBufferModel frameBufferModel = new FrameBufferModel();
	public final MapViewPosition mapViewPosition = new MapViewPosition();
}
