/*
 * Stored layer record built for field tables that carry a GeofenceID key.
 */
package com.garneria.sattrack.hud.content;

import java.util.Hashtable;

public class StoredGeofence extends StoredLayer {

	protected StoredGeofence(Hashtable fields) {
		super(fields);
	}

}
