/*
 * Stored record for field tables with a PoiID key, exposing that id as text.
 */
package com.garneria.sattrack.hud.content;

import java.util.Hashtable;

public class StoredPoi extends StoredLayer {

	protected StoredPoi(Hashtable fields) {
		super(fields);
	}
	
	public String getPoiID() {
		return fields.get("PoiID").toString();
	}

}
