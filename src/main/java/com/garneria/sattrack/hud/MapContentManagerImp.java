package com.garneria.sattrack.hud;

import com.garneria.event.EventDispatcher;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.activities.MapFragment;
import com.garneria.sattrack.hud.content.CheckingWorker;
import com.garneria.sattrack.hud.content.LoaderWorker;
import com.garneria.sattrack.hud.content.StoredPoiManager;
import com.garneria.sync.events.LocationEvents;

import org.mapsforge.core.model.LatLong;

public class MapContentManagerImp implements MapContentManager {
	
	private  MapFragment map;
	private  StoredPoiManager pois;
	private  LocWatcher locWatcher;
	
	/**
	 * map is assigned before the POI manager is built, because StoredPoiManager reads getMap() in
	 * its constructor to attach a map observer; a null map skips that observer and the fixes.
	 */
	public MapContentManagerImp(MapFragment map) {
		Hooks.getInstance().uiDebug("Constructing new MapContentManagerImp instance");
		locWatcher = new LocWatcher();
		this.map = map;
		pois = new StoredPoiManager(this);
		
		EventDispatcher.getInstance().registerEventListener(locWatcher);
	}
	
	/**
	 * Deregisters the location listener and closes the POI manager, which drops its own listeners
	 * and map observer; until then the dispatcher keeps references to this instance.
	 */
	public void close() {
		Hooks.getInstance().uiDebug("Closing MapContentManagerImp");
		EventDispatcher.getInstance().deregisterEventLister(locWatcher);
		pois.close();		
	}
	
	@Override
	public void queueWorker(LoaderWorker lw) {
		//TODO add worker handling
		
	}

	@Override
	public void queueWorker(CheckingWorker cw) {
		//TODO add worker handling
		
	}

	@Override
	public MapFragment getMap() {
		return map;
	}

	private class LocWatcher implements LocationEvents.Listener {

		@Override
		public String getListenerName() {
			return "MapContentManagerImp-LocationListener";
		}

		@Override
		public void onLocationUpdated(double lat, double lng, long time, float speed, float bearing, double alt) {
			Hooks.getInstance().uiDebug("Passing location to MapFragment for fix at "+time);
			
			// Every fix recentres the map, when there is one; speed, bearing and altitude are not used.
			if (map != null)
				map.updateMapPosition( new LatLong(lat, lng) );
		}

		@Override
		public void onGpsStartup() {			
		}

		@Override
		public void onGpsShutdown() {			
		}

		@Override
		public void onStartedMoving() {			
		}

		@Override
		public void onStoppedMoving() {			
		}
		
	}
	
}
