package com.garneria.trackingcore.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LbsJavascriptBridgeTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void enabledPageHearsLocationTripAndSatellites() throws Exception
	{
		host = new Host();
		final SatTrackPage page = new SatTrackPage(host);
		assertEquals(0, page.count("main.lbs."));
		((LbsJavascriptBridge) page.bridge("LBS")).enable();

		final LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(-31.95);
				fix.setLongitude(115.86);
				fix.setAccuracy(5);
				shadowOf(gps).simulateLocation(fix);
				return page.count("main.lbs.onLocationUpdated(") > 0;
			}
		}, 20000);
		page.waitForJs("\"Latitude\":\"");
		page.waitForJs("main.lbs.onTripUpdateDetails(JSON.parse('{\"");
		host.app.sendBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS").putExtra("level", 3).putExtra("shortdesc", "7"));
		page.waitForJs("main.lbs.onSatsUpdated(\"7\", 3);");
	}
}
