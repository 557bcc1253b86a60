/*
 * Draws geofences as see-through polygons on the fragment's map view and keeps them in a table by
 * integer id. displayGeofence builds two paints from one colour, decodes the encoded polyline into
 * the polygon's points, and then adds the polygon to both the map layers and the table.
 * clearGeofence removes it from both and skips unknown ids.
 */
package com.garneria.sattrack.hud.map.display;

import android.graphics.Color;

import com.garneria.sattrack.activities.MapFragment;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polygon;

public class ActiveGeofenceManager {
	
	private TIntObjectHashMap<Polygon> geofences;
	private MapFragment map;
	
	public ActiveGeofenceManager( MapFragment map) {
		this.map = map;
		geofences = new TIntObjectHashMap<Polygon>();
	}
	
	/**
	 * Color.parseColor throws IllegalArgumentException for an unrecognised string, before anything
	 * is drawn.
	 */
	public void displayGeofence( int geofenceId, String polyLine, String colorString ) {
		//get the color from the string
		int color = Color.parseColor( colorString );
				
		GraphicFactory gf = AndroidGraphicFactory.INSTANCE;
		
		//create the Paint to fill the Polygon
		Paint fillPaint = gf.createPaint();
		// The fill uses alpha 25 of 255 and the outline alpha 150, both with the parsed RGB, so
		// the area stays faint while its edge shows.
		fillPaint.setColor(gf.createColor(25, Color.red(color), Color.green(color), Color.blue(color)));
		fillPaint.setStyle(Style.FILL);
		
		//create the Paint for the border of the Polygon
		Paint borderPaint = gf.createPaint();
		borderPaint.setColor(gf.createColor(150, Color.red(color), Color.green(color), Color.blue(color)));
		borderPaint.setStrokeWidth(2.0f);
		borderPaint.setStyle(Style.STROKE);
		
		//create the geofence Polygon
		Polygon geofence = new Polygon(fillPaint, borderPaint, gf);
		
		// Points are appended straight into the polygon's own list, so nothing needs to be set
		// back afterwards.
		decodePoints(polyLine, geofence.getLatLongs());
		
		//add it to the Layers (visible && interactive)
		map.getMapView().getLayerManager().getLayers().add( geofence );
		
		//add it to our list of geofences
		geofences.put( geofenceId, geofence );
	}
	
	public boolean isDisplayed( int geofenceId ) {
		return geofences.containsKey( geofenceId );
	}
	
	public void clearGeofence( int geofenceId ) {
		if( isDisplayed( geofenceId ) ) {
			Polygon geofence = geofences.remove( geofenceId );
			map.getMapView().getLayerManager().getLayers().remove( geofence );
		}
	}
	
	public Polygon getGeofence( int geofenceId ) {
		return geofences.get( geofenceId );
	}
	
	//decodes an encoded polyline string into points
	private void decodePoints(String encodedPath, List<LatLong> points) {
		// Each value is read as 5-bit chunks from characters offset by 63, where bit 0x20 marks
		// that more chunks follow. The low bit of the result selects a negative value. Values are
		// deltas summed into lat and lng and scaled by 1E5 to degrees.
		int len = encodedPath.length();

		int index = 0;
		int lat = 0;
		int lng = 0;
		
		while (index < len) {
			int result = 0;
			int shift = 0;
			int b;
			do {
				// For example, A is 65, so b is 2 with no continuation; result 2 is even, giving a
				// delta of +1, or 0.00001 degrees. A string that ends mid-pair runs past its end
				// and throws StringIndexOutOfBoundsException.
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lat += dlat;

			result = 0;
			shift = 0;
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lng += dlng;

			LatLong p = new LatLong((double) lat / 1E5, (double) lng / 1E5);
			points.add(p);
		}
		
		//make sure it is "connected"
		if( points.size() > 0 ) {
			// Repeating the first point closes the ring.
			LatLong firstPoint = points.get( 0 );
			points.add( firstPoint );
		}
	}

}
