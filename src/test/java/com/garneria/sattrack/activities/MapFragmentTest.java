package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garneria.host.Host;
import com.garneria.sattrack.FullScreenMapActivity;
import com.garneria.sattrack.R;
import com.garneria.sattrack.hud.MapContentManagerImp;
import com.garneria.sattrack.hud.map.display.ActivePoiManager;
import com.garneria.sync.SyncController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	/** The map's layers, lowest first. */
	private static List<Layer> layers(MapFragment map)
	{
		List<Layer> all = new ArrayList<Layer>();
		try
		{
			for (int i = 0;; i++)
			{
				all.add(map.getMapView().getLayerManager().getLayers().get(i));
			}
		}
		catch (IndexOutOfBoundsException end)
		{
			return all;
		}
	}

	/** Passes a fix on as PositionManager does, and waits until the map is centred on it. */
	private void fix(SyncController sync, final MapFragment map, final double lat, final double lon) throws Exception
	{
		sync.getLocationEvents().onLocationUpdated(lat, lon, System.currentTimeMillis() / 1000, 40f, 90f, 20.0);
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return map.getMapPosition().latitude == lat && map.getMapPosition().longitude == lon;
			}
		}, 10000);
	}

	@Test
	public void mapStartsAtTheLastKnownLocationFollowsEachFixAndShowsPoisAndGeofences() throws Exception
	{
		host = new Host();
		host.track = null;
		host.placeMap(-43.7, 112.9, -10.6, 153.7);
		host.pump();
		final SyncController sync = HomeActivityTest.sync(host);
		sync.getLocationEvents().onLocationUpdated(-27.4698, 153.0251, 1700000000L, 0f, 0f, 20.0);
		host.waitFor(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				return sync.getDataAdapter().getLastKnownLocation();
			}
		}, 10000);
		MapFragment map = HomeActivityTest.open(host).getMapFragment();
		assertEquals(-27.4698, map.getMapPosition().latitude, 0);
		assertEquals(153.0251, map.getMapPosition().longitude, 0);
		Layer tiles = layers(map).get(0);
		assertEquals(Arrays.asList(tiles), layers(map));

		fix(sync, map, -27.47, 153.03);
		fix(sync, map, -27.48, 153.04);
		assertEquals(-27.48, map.getCurrentPositionMarker().getLatLong().latitude, 0);
		assertEquals(153.04, map.getCurrentPositionMarker().getLatLong().longitude, 0);
		List<LatLong> line = map.getPositionHistory().getLatLongs();
		assertEquals(2, line.size());
		assertEquals(-27.47, line.get(0).latitude, 0);
		assertEquals(-27.48, line.get(1).latitude, 0);
		assertEquals(Arrays.asList(tiles, map.getCurrentPositionMarker(), map.getPositionHistory()), layers(map));

		map.getPoiManager().displayPoi(7, "Depot", 150f, new LatLong(-27.5, 153.1));
		ActivePoiManager.PoiLayer poi = map.getPoiManager().getPoi(7);
		assertEquals(150f, poi.getRadiusOverlay().getRadius(), 0);
		assertEquals(-27.5, poi.getRadiusOverlay().getPosition().latitude, 0);
		map.getGeofenceManager().displayGeofence(3, "_p~iF~ps|U_ulLnnqC_mqNvxq`@", "#FF0000");
		Polygon fence = map.getGeofenceManager().getGeofence(3);
		List<LatLong> ring = fence.getLatLongs();
		assertEquals(4, ring.size());
		assertEquals(43.252, ring.get(2).latitude, 1e-9);
		assertEquals(-126.453, ring.get(2).longitude, 1e-9);
		assertSame(ring.get(0), ring.get(3));
		assertEquals(Color.argb(25, 255, 0, 0), fence.getPaintFill().getColor());
		assertEquals(Color.argb(150, 255, 0, 0), fence.getPaintStroke().getColor());
		assertEquals(Arrays.asList(tiles, map.getCurrentPositionMarker(), map.getPositionHistory(), poi.getRadiusOverlay(), poi.getMarkerOverlay(), fence), layers(map));

		map.getPoiManager().clearPoi(7);
		map.getGeofenceManager().clearGeofence(3);
		assertEquals(Arrays.asList(tiles, map.getCurrentPositionMarker(), map.getPositionHistory()), layers(map));
	}

	@Test
	public void withoutALastLocationTheMapStartsAtTheFileCentreAndKeepsOnlyItsHistoryLength() throws Exception
	{
		host = new Host();
		host.track = null;
		host.placeMap(-43.7, 112.9, -10.6, 153.7);
		MapFragment map = HomeActivityTest.open(host).getMapFragment();
		assertEquals(-27.15, map.getMapPosition().latitude, 1e-9);
		assertEquals(133.3, map.getMapPosition().longitude, 1e-9);

		SyncController sync = HomeActivityTest.sync(host);
		map.setHistoryLength(2);
		fix(sync, map, -27.47, 153.03);
		fix(sync, map, -27.48, 153.04);
		fix(sync, map, -27.49, 153.05);
		List<LatLong> line = map.getPositionHistory().getLatLongs();
		assertEquals(2, line.size());
		assertEquals(-27.48, line.get(0).latitude, 0);
		assertEquals(-27.49, line.get(1).latitude, 0);
	}

	@Test
	public void aViewMadeAgainShowsTheNextFixAndAManagerWithoutAMapPassesFixesOver() throws Exception
	{
		host = new Host();
		host.track = null;
		host.placeMap(-43.7, 112.9, -10.6, 153.7);
		HomeActivity home = HomeActivityTest.open(host);
		MapFragment map = home.getMapFragment();
		SyncController sync = HomeActivityTest.sync(host);
		fix(sync, map, -27.47, 153.03);
		MapContentManagerImp none = new MapContentManagerImp(null);
		home.getSupportFragmentManager().beginTransaction().detach(map).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		home.getSupportFragmentManager().beginTransaction().attach(map).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		fix(sync, map, -27.48, 153.04);
		assertEquals(Arrays.asList(layers(map).get(0), map.getCurrentPositionMarker(), map.getPositionHistory()), layers(map));
		assertEquals(1, map.getPositionHistory().getLatLongs().size());
		none.close();
	}

	@Test
	public void withoutAMapFileTheFullScreenMapShowsThePlaceholder() throws Exception
	{
		host = new Host();
		host.app.startActivity(new Intent(host.app, FullScreenMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FullScreenMapActivity screen = HomeActivityTest.waitForScreen(host, FullScreenMapActivity.class);
		MapFragment map = (MapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		assertNull(map.getMapView());
		// the support library wraps a layout fragment's view in a frame
		TextView placeholder = (TextView) ((ViewGroup) map.getView()).getChildAt(0);
		assertEquals("No map installed", placeholder.getText().toString());
		assertTrue(placeholder.isShown());
		map.updateMapPosition(new LatLong(-27.47, 153.03));
		assertNull(map.getCurrentPositionMarker());
	}
}
