/*
 * Shows an offline mapsforge map read from a map file on external storage and draws the device's
 * current position plus a trail of past positions on it. onCreateView either returns a placeholder
 * layout when the map folder is missing or builds the MapView, tile cache and tile renderer layer.
 * Later calls to updateMapPosition lazily add a marker and a polyline at fixed layer indexes and
 * recentre the map. onDestroyView tears these map objects down and forgets the marker and line, so
 * the next view builds fresh ones. The getters hand the map objects to the POI, geofence and
 * content managers, which each receive this fragment.
 */
package com.garneria.sattrack.activities;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphhopper.GraphHopper;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.R;
import com.garneria.sattrack.hud.MapContentManager;
import com.garneria.sattrack.hud.MapContentManagerImp;
import com.garneria.sattrack.hud.map.display.ActiveGeofenceManager;
import com.garneria.sattrack.hud.map.display.ActivePoiManager;
import com.garneria.sync.SyncController;

import java.io.File;
import java.util.Hashtable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.util.MapPositionUtil;

public class MapFragment extends Fragment {
	/**
	 * Fixed positions in the MapView layer list: tiles at the bottom, then the position marker,
	 * then the history line, so later layers draw over earlier ones.
	 */
	public static final int MAP_TILELAYERINDEX = 0;
	public static final int MAP_POSMARKERLAYERINDEX = 1;
	public static final int MAP_POSHISTORYLINE = 2;
	
	private GraphHopper hopper;
	private MapView mapView;
	private File mapsFolder;
	private TileCache tileCache;
	private Marker currentPositionMarker;
	private Polyline positionHistory;
	private MapContentManager mapContent;
	/**
	 * Maximum number of points kept in the position trail; older points are dropped first.
	 */
	private int historyLength = 10000;
	
	//TODO: Can we inject these into the MapFragment instead of instantiating them ourself?
	private ActivePoiManager poiManager;
	private ActiveGeofenceManager geofenceManager;
	
	public MapFragment(){
		super();
		Hooks.getInstance().uiDebug("Constructed new MapFragment instance");
		// Both managers are created once per fragment instance, so they survive view re-creation,
		// unlike mapContent, which is rebuilt in onCreateView.
		poiManager = new ActivePoiManager(this);
		geofenceManager = new ActiveGeofenceManager(this);
	}
	/**
	 * Moves the marker, appends the point to the trail and centres the map on it; calls arriving
	 * before the fragment is attached or while the placeholder is shown are dropped.
	 */
	public void updateMapPosition(LatLong current){
		if(!isAdded()){
			//TODO: we should store all location upates that cant be drawn on the map because the MapFragment has not been 
			//made yet, and then apply them to the map as soon as it is
			
			Hooks.getInstance().uiDebug("MapFragment not updating map position is it is not added to an activity yet");
			return;
		}			
		//No map to draw on when the placeholder view was shown
		if(mapView == null){
			return;
		}
		//Add a current position marker
		if(currentPositionMarker == null){
			Drawable drawable = getResources().getDrawable(R.drawable.map_positionmarker);
			Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
			currentPositionMarker = new Marker(current, bitmap, 0,0);
			// The tile layer is already at index 0, so the marker goes directly above it.
			mapView.getLayerManager().getLayers().add(MapFragment.MAP_POSMARKERLAYERINDEX, currentPositionMarker);
		} else {
			currentPositionMarker.setLatLong(current);
		}
		if(positionHistory == null){
			Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		    paintStroke.setColor(Color.BLUE);
		    paintStroke.setStrokeWidth(8);
		    paintStroke.setStyle(Style.STROKE);
		    positionHistory = new org.mapsforge.map.layer.overlay.Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
		    // The marker is created earlier in the same call, so index 2 exists and the line sits
		    // above the marker.
		    mapView.getLayerManager().getLayers().add(MapFragment.MAP_POSHISTORYLINE, positionHistory);
		}
	    positionHistory.getLatLongs().add(current);
	    
	    //Trim the history to a maximum length
	    while(positionHistory.getLatLongs().size()> historyLength){
	    	positionHistory.getLatLongs().remove(0);
	    }
	    //TODO: make a way to toggle whether we wish to auto center here
		mapView.getModel().mapViewPosition.setCenter(current);
	}
	
	/**
	 * Only usable once onCreateView built a real map; with the placeholder view mapView is null.
	 */
	public LatLong getMapPosition(){
		return mapView.getModel().mapViewPosition.getCenter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Hooks.getInstance().uiDebug("Creating view for MapFragment");
		// From KitKat on, maps are looked up under the public Downloads directory; older versions
		// use the root of external storage.
		boolean greaterOrEqKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (greaterOrEqKitkat) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			}
			mapsFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/skynetmaps/maps/australia-gh");
			
		} else {
			mapsFolder = new File(Environment.getExternalStorageDirectory(), "/skynetmaps/maps/australia-gh");
		}

		//TODO: Make a little view that notifies the user that the map is downloading
		if(!mapsFolder.exists()){
			return inflater.inflate(R.layout.fragment_map, container, false);
		}
		// The graphic factory must exist before any map objects are created
		AndroidGraphicFactory.createInstance(getActivity().getApplication());
		// The MapView is created only when the map folder exists, so every later use of mapView
		// must tolerate null.
		mapView = new MapView(getActivity());
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		// create a tile cache of suitable size
		tileCache = AndroidUtil.createTileCache(getActivity(), getClass().getSimpleName(),
				mapView.getModel().displayModel.getTileSize(), 1f,
				mapView.getModel().frameBufferModel.getOverdrawFactor());

		final File mapFile = new File(mapsFolder, "australia.map");
		
		// Clearing first guarantees the tile layer really lands at MAP_TILELAYERINDEX.
		mapView.getLayerManager().getLayers().clear();
		TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapView.getModel().mapViewPosition,
				true, AndroidGraphicFactory.INSTANCE) {
		};
		tileRendererLayer.setMapFile(mapFile);
		tileRendererLayer.setTextScale(1.5f);
		tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		LatLong startingPos = null;
		//Start at the last known location, falling back to the centre of the map file
		if(SyncController.getInstance() != null  && SyncController.getInstance().getDataAdapter() != null){
			try{
				// The last location arrives as strings under "LocLat" and "LocLng". A missing key
				// or an unparsable value throws, is logged below, and leaves startingPos null so
				// the fallback applies.
				Hashtable lastLoc = SyncController.getInstance().getDataAdapter().getLastKnownLocation();
				if(lastLoc != null){
					double startLat  = Double.parseDouble(lastLoc.get("LocLat").toString());
					double startLon = Double.parseDouble(lastLoc.get("LocLng").toString());
					startingPos = new LatLong(startLat, startLon); 
				}
			}catch(Exception e){
				Hooks.getInstance().e("Unable to load last known location when initializing map", e);
			}
		}
		if(startingPos == null){
			// Falls back to the centre of the map file's bounding box.
			startingPos = tileRendererLayer.getMapDatabase().getMapFileInfo().boundingBox.getCenterPoint();
		}
		//Initial map zoom level, should be configurable
		byte zoomLevel=15;
		// The starting zoom of 15 lies within the 4 to 18 range set below.
		mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(startingPos, zoomLevel));
		
		mapView.getLayerManager().getLayers().add(MapFragment.MAP_TILELAYERINDEX, tileRendererLayer);
		mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 18);
		mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 4);

		// Built last, after the tile layer and position are in place.
		mapContent = new MapContentManagerImp(this);
		
		return mapView;

}
	@Override
	public void onDestroy() {
		Hooks.getInstance().uiDebug("Destroying MapFragment");
		if(mapContent != null){
			mapContent.close();
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
		Hooks.getInstance().uiDebug("Pausing MapFragment");
		super.onPause();
	}
	@Override
	public void onResume() {
		Hooks.getInstance().uiDebug("Resuming MapFragment");
		super.onResume();
	}
	@Override
	public void onDestroyView() {
		Hooks.getInstance().uiDebug("Destroying MapFragment View");
		// Teardown runs in order: content manager, then tile cache, then map position and view.
		super.onDestroyView();
		//No map objects exist when the placeholder view was shown
		if(mapContent != null){
			mapContent.close();
			mapContent = null;
		}
		if(tileCache != null){
			tileCache.destroy();
		}
		if(mapView != null){
			mapView.getModel().mapViewPosition.destroy();
			mapView.destroy();
		}
		//The marker and the line were layers of this view; the next view gets new ones
		currentPositionMarker = null;
		positionHistory = null;
		// Releases mapsforge's shared cache of resource bitmaps.
		AndroidResourceBitmap.clearResourceBitmaps();
	}

	public BoundingBox getBoundingBox(){
		// Derives the visible area from the current centre and zoom, the view's pixel size and the
		// tile size.
		return MapPositionUtil.getBoundingBox(mapView.getModel().mapViewPosition.getMapPosition(), mapView.getDimension(), mapView.getModel().displayModel.getTileSize());
	}

	public MapView getMapView(){
		return mapView;
	}
	
	public GraphHopper getHopper() {
		return hopper;
	}

	
	public TileCache getTileCache() {
		return tileCache;
	}
	
	public TileRendererLayer getTileRendererLayer() {
		// Relies on onCreateView having put a TileRendererLayer at index 0.
		return (TileRendererLayer) mapView.getLayerManager().getLayers().get(MAP_TILELAYERINDEX);
	}
	public Marker getCurrentPositionMarker() {
		return currentPositionMarker;
	}
	public Polyline getPositionHistory() {
		return positionHistory;
	}
	public int getHistoryLength() {
		return historyLength;
	}
	public void setHistoryLength(int historyLength) {
		// Zero is allowed. A new limit only takes effect on the next updateMapPosition call, which
		// is where trimming happens.
		if(historyLength<0){
			throw new IllegalArgumentException("historyLength can not be negative");
		}
		this.historyLength = historyLength;
	}
	public ActivePoiManager getPoiManager() {
		return poiManager;
	}
	public ActiveGeofenceManager getGeofenceManager() {
		return geofenceManager;
	}
	
}
