package com.garneria.sattrack.js.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.garneria.host.Host;
import com.garneria.js.functionality.NativeUtils;
import com.garneria.sattrack.activities.SatTrackActivity;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackingStatusImpTest
{
	private static final String BROADCASTS = "com.garneria.sattrack.broadcasts.";

	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
		NativeUtils.current_slide = "home";
	}

	private void status(String action, int level, String text)
	{
		host.app.sendBroadcast(new Intent(BROADCASTS + action).putExtra("level", level).putExtra("shortdesc", text));
	}

	private boolean sent(Intent intent)
	{
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
		{
			if (i.getAction().equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void statusReachesThePageAndItsActionsAct() throws Exception
	{
		host = new Host();
		final SatTrackPage page = new SatTrackPage(host);
		TrackingStatusImp tracking = (TrackingStatusImp) page.bridge("TrackingStatus");
		page.waitForJs("main.status.updateItem(\"device-id\", main.config.statusIcons.statusOk, \"ID: " + Host.IMEI);

		status("ACTION_GPS_STATUS", 1, "No fix");
		page.waitForJs("main.updateHeaderStatus(main.config.headerStatus.gpsId, main.config.headerStatus.gpsErr);"
				+ "}catch(e){NativeUtils.log('Error in invoke: ' + e);}try{main.status.updateItem(\"gps-status\", main.config.statusIcons.statusErr, \"GPS: No fix\"");
		String id = "main.status.updateItem(\"device-id\", main.config.statusIcons.statusOk, \"ID: " + Host.IMEI + "\"";
		int ids = page.count(id);
		tracking.refresh();
		page.waitForJs(id, ids + 1);

		((NativeUtils) page.bridge("NativeUtils")).onScreenChange("status");
		tracking.detailedStatus();
		Location fix = new Location("gps");
		fix.setLatitude(-31.95);
		fix.setLongitude(115.86);
		host.app.sendBroadcast(new Intent(BROADCASTS + "ACTION_GPS_STATUS_DETAILED").putExtra("level", 3).putExtra("shortdesc", "OK")
				.putExtra("location", fix));
		page.waitForJs("<br /><br />Lat: -31.95<br />Lon: 115.86<br />");

		// The LED flashes while the last report is in error
		status("ACTION_LAST_REPORT", 1, "12:00");
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification led = host.waitFor(new Callable<Notification>()
		{
			public Notification call()
			{
				return shadowOf(notifications).getNotification(154);
			}
		}, 5000);
		assertEquals(Notification.FLAG_SHOW_LIGHTS, led.flags);
		status("ACTION_LAST_REPORT", 3, "12:01");

		tracking.enableFeature("NO_SUCH_FEATURE");
		tracking.enableFeature("MESSAGING");
		host.pump();
		assertNotNull(host.service("com.garneria.sattrack.SatTrackMessagingService"));

		tracking.doHudLogin("4321", true);
		assertEquals("4321", host.app.registerReceiver(null, new IntentFilter(BROADCASTS + "ACTION_HUD_LOGGEDIN")).getStringExtra("pin"));

		tracking.startDuress();
		page.waitForJs("main.slideTo('duress');");
		tracking.resetDuress();
		page.waitForJs("main.duressMode = false");
		page.waitForJs("main.slideTo('home');");

		tracking.cancelSleep();
		assertTrue(sent(new Intent(BROADCASTS + "ACTION_SLEEP_CANCEL")));
		tracking.confirmSleep();
		assertTrue(sent(new Intent(BROADCASTS + "ACTION_SLEEP_BEGIN")));
		host.pump();
		assertTrue(page.activity.isDestroyed());
	}

	@Test
	public void eachStatusLevelShowsItsIconAndDuressIsHeardAgainByTheNextPage() throws Exception
	{
		host = new Host();
		SatTrackPage page = new SatTrackPage(host);
		String[] icons = {"Init", "Err", "Warn", "Ok"};
		for (int level = 0; level < icons.length; level++)
		{
			status("ACTION_GPS_SATS", level, "" + level);
			page.waitForJs("main.status.updateItem(\"gps-sat\", main.config.statusIcons.status" + icons[level] + ", \"Satellites: " + level + "\"");
			status("ACTION_NETWORK_STATUS", level, "up");
			page.waitForJs("main.updateHeaderStatus(main.config.headerStatus.gsmId, main.config.headerStatus.gsm" + icons[level] + ");");
		}
		assertTrue(page.sent().contains("\"gsm-status\", main.config.statusIcons.statusInit, \"Network: Initialising...\""));

		// A page opened after the first has closed still hears duress
		int resets = page.count("main.duressMode = false");
		page.activity.finish();
		host.pump();
		host.app.startActivity(new Intent(host.app, SatTrackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.pump();
		host.app.sendBroadcast(new Intent(BROADCASTS + "ACTION_DURESS_RESET"));
		page.waitForJs("main.duressMode = false", resets + 1);
	}
}
