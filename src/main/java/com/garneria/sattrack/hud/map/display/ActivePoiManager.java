/*
 * Shows points of interest on the fragment's map as a marker plus a shaded radius circle, tracked
 * by integer id. displayPoi rejects ids already shown, records a PoiLayer and lets it add its two
 * overlays to the map layers. clearPoi removes the entry and both overlays, and ignores unknown
 * ids. The marker bitmap is loaded from resources on first use and shared by every later PoiLayer.
 */
package com.garneria.sattrack.hud.map.display;

import android.graphics.drawable.Drawable;

import com.garneria.sattrack.R;
import com.garneria.sattrack.activities.MapFragment;

import gnu.trove.map.hash.TIntObjectHashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;

public class ActivePoiManager {
	
	private TIntObjectHashMap<PoiLayer> pois;
	private MapFragment map;
	/**
	 * Null until the first addPoi; after that it is reused for every marker.
	 */
	private Bitmap poiMarkerIcon;
	
	public ActivePoiManager( MapFragment map) {
		this.map = map;
		pois = new TIntObjectHashMap<PoiLayer>();
	}
	
	public void displayPoi( int poiId, String name, float radius, LatLong position ) {
		// Duplicates are refused rather than replaced, so overlays for one id are never added
		// twice.
		if( isDisplayed( poiId ) )
			throw new IllegalArgumentException( "poiId: " + poiId + " is already displayed" );
		
		PoiLayer poi = new PoiLayer( name, radius, position );
		pois.put( poiId, poi );
		poi.addPoi( map.getMapView().getLayerManager().getLayers() );		
	}
	
	public PoiLayer getPoi(int poiId) {
		// Returns null for an id that is not displayed.
		return pois.get(poiId);
	}
	
	public boolean isDisplayed( int poiId ) {
		return pois.containsKey( poiId );
	}
	
	public void clearPoi( int poiId ) {
		if( isDisplayed( poiId ) ) {
			PoiLayer poi = pois.remove( poiId );
			poi.removePoi( map.getMapView().getLayerManager().getLayers() );
		}
	}
	
	/**
	 * Class containing all of the required layers for display of a single active POI
	 *
	 */
	public final class PoiLayer {
		private String name;
		private float radius;
		private LatLong position;
		
		private Marker markerOverlay;
		private Circle radiusOverlay;
		
		/**
		 * Only stores the values; addPoi makes the overlays, so both overlay getters return null
		 * before it runs.
		 */
		public PoiLayer( String name, float radius, LatLong position) {
			this.name = name;
			this.radius = radius;
			this.position = position;
		}
		
		protected void addPoi( Layers layers ) {
			GraphicFactory gf = AndroidGraphicFactory.INSTANCE;
			
			//create the Paints to display the POI					
			Paint fillPaint = gf.createPaint();
			fillPaint.setColor(gf.createColor(25, 0, 0, 0));
			fillPaint.setStyle(Style.FILL);
			
			Paint stroke = gf.createPaint();
			stroke.setStyle(Style.STROKE);
			
			stroke.setColor(gf.createColor(150, 0, 0, 0));
			stroke.setStrokeWidth(2.0f);		
			
			//create the circle radius Overlay
			radiusOverlay = new Circle( position, radius, fillPaint, stroke );
			// The circle is added before the marker, so the marker is drawn on top of it.
			layers.add(radiusOverlay);
			
			//create the marker overlay
			if( poiMarkerIcon == null ) {
				Drawable drawable = map.getResources().getDrawable(R.drawable.map_poimarker);
				poiMarkerIcon = AndroidGraphicFactory.convertToBitmap( drawable );
			}
			// Zero offsets leave the bitmap at the marker's default placement over the position.
			markerOverlay = new Marker( position, poiMarkerIcon, 0, 0 );
			layers.add( markerOverlay );
			
		}
		
		protected void removePoi( Layers layers ) {
			layers.remove( markerOverlay );
			layers.remove( radiusOverlay );
		}
		
		public Circle getRadiusOverlay() {
			return radiusOverlay;
		}
		
		public Marker getMarkerOverlay() {
			return markerOverlay;
		}
		
		public String getName() {
			return name;
		}
	}

}
