/*
 * Base for managers of one kind of stored map layer. On construction it registers a location
 * listener and a model listener with the shared event dispatcher and, when the owner has a map,
 * observes the map view position. close undoes each of these registrations, which stay in place
 * until it is called. Subclasses supply the layer type name, which labels both listeners, and a
 * display update hook.
 */
package com.garneria.sattrack.hud.content;

import com.garneria.event.EventDispatcher;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.hud.MapContentManager;
import com.garneria.sync.events.LocationEvents;
import com.garneria.sync.events.ModelEvents;

import java.util.Hashtable;

import org.mapsforge.map.model.common.Observer;

public abstract class StoredLayerTypeManager {
	
	protected MapContentManager mapContentManager;	
	/**
	 * Stored records keyed by string; created empty here and left for subclasses to fill.
	 */
	protected Hashtable<String, StoredLayer> items;
	private ModelListener syncListener;
	private LocWatcher locWatcher;
	private MapViewObserver mapObserver;
	
	
	public abstract String getLayerType();
	public abstract void updateDisplay();
	
	public StoredLayerTypeManager(MapContentManager mapContentManager) {
		this.mapContentManager = mapContentManager;		
		this.items = new Hashtable<String, StoredLayer>();
		
		this.syncListener = new ModelListener();
		this.locWatcher = new LocWatcher();
		EventDispatcher.getInstance().registerEventListener(syncListener);
		EventDispatcher.getInstance().registerEventListener(locWatcher);
		
		this.mapObserver = new MapViewObserver();
		// Without a map there is nothing to observe, so no observer is attached; close repeats the
		// same null check before removing it.
		if(mapContentManager.getMap() != null)
			mapContentManager.getMap().getMapView().getModel().mapViewPosition.addObserver(mapObserver);
	}
	
	public void close() {
		EventDispatcher.getInstance().deregisterEventLister(syncListener);
		EventDispatcher.getInstance().deregisterEventLister(locWatcher);
		if(mapContentManager.getMap() != null)
			mapContentManager.getMap().getMapView().getModel().mapViewPosition.removeObserver(mapObserver);
	}
	
	private class LocWatcher implements LocationEvents.Listener {

		@Override
		public String getListenerName() {
			// For example, a subclass that returns POI yields POI-LocationListener.
			return getLayerType()+"-LocationListener";
		}

		@Override
		public void onLocationUpdated(double lat, double lng, long time, float speed, float bearing, double alt) {
			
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

	private class ModelListener implements ModelEvents.Listener {

		@Override
		public String getListenerName() {
			return getLayerType()+"-ModelListener";
		}

		@Override
		public void onItemAdd(String modelClass, Hashtable item) {			
		}

		@Override
		public void onItemUpdated(String modelClass, Hashtable item,
				Hashtable changes, int atId) {			
		}

		@Override
		public void onItemDeleted(String modelClass, Hashtable item) {			
		}

		@Override
		public void onModelAdded(String modelClass) {			
		}
		
	}
	
	private class MapViewObserver implements Observer {

		@Override
		public void onChange() {
			// Each position change is only logged.
			Hooks.getInstance().i("MapContent: MapViewObserver change event");
		}
		
	}
	
}
