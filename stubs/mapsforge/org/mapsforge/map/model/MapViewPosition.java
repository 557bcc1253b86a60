// Stands in for the mapsforge map renderer: a map view's centre and zoom level within its zoom bounds;
// observers are called after each change.
package org.mapsforge.map.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.model.common.Observer;

public class MapViewPosition {
	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();
	private LatLong latLong = new LatLong(0, 0);
	private byte zoomLevel;
	private byte zoomLevelMin;
	private byte zoomLevelMax = Byte.MAX_VALUE;

	public void addObserver(Observer observer) {
		observers.add(observer);
	}

	public void removeObserver(Observer observer) {
		observers.remove(observer);
	}

	public synchronized LatLong getCenter() {
		return latLong;
	}

	public synchronized MapPosition getMapPosition() {
		return new MapPosition(latLong, zoomLevel);
	}

	public void setCenter(LatLong latLong) {
		synchronized (this) {
			this.latLong = latLong;
		}
		notifyObservers();
	}

	public void setMapPosition(MapPosition mapPosition) {
		synchronized (this) {
			this.latLong = mapPosition.latLong;
			this.zoomLevel = bound(mapPosition.zoomLevel);
		}
		notifyObservers();
	}

	public void setZoomLevelMin(byte zoomLevelMin) {
		synchronized (this) {
			this.zoomLevelMin = zoomLevelMin;
			this.zoomLevel = bound(zoomLevel);
		}
		notifyObservers();
	}

	public void setZoomLevelMax(byte zoomLevelMax) {
		synchronized (this) {
			this.zoomLevelMax = zoomLevelMax;
			this.zoomLevel = bound(zoomLevel);
		}
		notifyObservers();
	}

	/** No animation runs, so there is nothing to stop. */
	public void destroy() {
	}

	private byte bound(byte zoom) {
		return (byte) Math.max(zoomLevelMin, Math.min(zoomLevelMax, zoom));
	}

	private void notifyObservers() {
		for (Observer observer : observers) {
			observer.onChange();
		}
	}
}
