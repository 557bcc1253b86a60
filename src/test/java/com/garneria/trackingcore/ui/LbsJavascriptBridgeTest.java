package com.garneria.trackingcore.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackActivity;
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

	@Test
	public void satellitesAreDroppedOnceThePagesBundleIsGone() throws Exception
	{
		host = new Host();
		final SatTrackPage first = new SatTrackPage(host);
		// the page opened again by intent; the first one closes, and with it the bundle both share
		host.app.startActivity(new Intent(host.app, SatTrackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity second = host.waitFor(() -> host.foreground() != first.activity ? host.foreground() : null, 10000);
		((LbsJavascriptBridge) shadowOf(((SatTrackActivity) second).getBrowser()).getJavascriptInterface("LBS")).enable();
		first.activity.finish();
		host.run(500);
		host.app.sendBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS").putExtra("level", 3).putExtra("shortdesc", "7"));
		host.run(500);
	}
}
