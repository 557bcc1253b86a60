// Stands in for the mapsforge map renderer: what a map file's header tells.
package org.mapsforge.map.reader.header;

import org.mapsforge.core.model.BoundingBox;

public class MapFileInfo {
	public final BoundingBox boundingBox;

	public MapFileInfo(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}
}
