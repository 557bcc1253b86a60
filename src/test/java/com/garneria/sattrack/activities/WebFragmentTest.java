package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garneria.host.Host;
import com.garneria.sync.SyncController;
import com.garneria.trackingcore.tripstatus.TripStatus;
import com.garneria.util.JSONConverter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest
{
	private Host host;
	private final ExecutorService page = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
		page.shutdownNow();
		TripStatus.instance = null;
	}

	/** Long polls of the HUD page, as its script sends them, until one shows the field with the value. */
	private Hashtable pollUntil(String field, String value) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		Hashtable hud;
		do
		{
			final Future<String> reply = page.submit(new Callable<String>()
			{
				public String call() throws Exception
				{
					InputStream in = new URL("http://127.0.0.1:23514/hud?fajax=true").openStream();
					String text = new String(in.readAllBytes(), "UTF-8");
					in.close();
					return text;
				}
			});
			hud = JSONConverter.convertFromJSONObject(host.waitFor(new Callable<String>()
			{
				public String call() throws Exception
				{
					return reply.isDone() ? reply.get() : null;
				}
			}, 20000));
		}
		while (!value.equals(hud.get(field)) && System.currentTimeMillis() < end);
		return hud;
	}

	@Test
	public void hudPageLongPollsTheFixSatellitesAndTrip() throws Exception
	{
		host = new Host();
		// No fixes but the test's own, and no trip left by an earlier test
		host.track = null;
		TripStatus.instance = null;
		HomeActivity home = HomeActivityTest.open(host);
		SyncController sync = HomeActivityTest.sync(host);
		WebView browser = home.getWebFragment().getBrowser();
		assertEquals(HomeActivityTest.HOME_PAGE, shadowOf(browser).getLastLoadedUrl());

		Object hudnative = shadowOf(browser).getJavascriptInterface("hudnative");
		hudnative.getClass().getMethod("init").invoke(hudnative);
		host.pump();
		assertEquals("javascript:angular.element(document.body).injector().get('hudInfo').enableUpdates()", shadowOf(browser).getLastLoadedUrl());

		assertEquals("-", pollUntil("speed", "-").get("latitude"));
		host.app.sendBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS").putExtra("shortdesc", "7 satellites"));
		assertEquals("7 satellites", pollUntil("gpssats", "7 satellites").get("gpssats"));

		sync.getLocationEvents().onLocationUpdated(-27.4698, 153.0251, 1700000000L, 54.5f, 270f, 31.0);
		Hashtable hud = pollUntil("speed", "54.5");
		assertEquals("54.5", hud.get("speed"));
		assertEquals("270.0", hud.get("heading"));
		assertEquals("31.0", hud.get("altitude"));
		assertEquals("-27.4698", hud.get("latitude"));
		assertEquals("153.0251", hud.get("longitude"));
		assertEquals("1700000000", hud.get("gpstimestamp"));
		assertEquals("-", hud.get("avgspeed"));

		new TripStatus(System.currentTimeMillis() - 60000);
		sync.getLocationEvents().onStartedMoving();
		hud = pollUntil("avgspeed", "0.0");
		assertEquals("0.0", hud.get("avgspeed"));
		assertTrue(Long.parseLong(hud.get("tripduration").toString()) >= 60);
	}
}
