/*
 * Wraps a raw field table from stored data and picks the concrete record type from the id key it
 * contains.
 */
package com.garneria.sattrack.hud.content;

import java.util.Hashtable;

public abstract class StoredLayer {
	
	protected Hashtable fields;
	
	public static StoredLayer getLayer(Hashtable fields) {
		return fields.containsKey("PoiID") 
				? new StoredPoi(fields) : fields.containsKey("GeofenceID") 
				? new StoredGeofence(fields) : null;
	}
	
	protected StoredLayer(Hashtable fields) {
		this.fields = fields;
	}

}
