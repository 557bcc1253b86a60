/*
 * Stored layer manager for points of interest; it reports the layer type POI and holds a fixed
 * select clause that names six fields.
 */
package com.garneria.sattrack.hud.content;

import com.garneria.sattrack.hud.MapContentManager;

import java.util.Hashtable;
import java.util.Vector;

public class StoredPoiManager extends StoredLayerTypeManager {

	private static final Vector selectClause;
	static {
		String selectFields[] = {	"PoiID",
 									"Name",
									"Lat",
									"Lng",
									"VoiceText",
									"Radius"	};
		
		// Each entry is its own Hashtable that maps field to one column name, kept in the order
		// listed above.
		selectClause = new Vector();
		
		for(int i = 0; i < selectFields.length; i++) {
			Hashtable clause = new Hashtable();
			clause.put("field", selectFields[i]);
			selectClause.add(clause);
		}
	}
		
	
	public StoredPoiManager(MapContentManager mapContentManager) {
		super(mapContentManager);	
	}

	@Override
	public String getLayerType() {
		return "POI";
	}

	@Override
	public void updateDisplay() {
		
	}

}
