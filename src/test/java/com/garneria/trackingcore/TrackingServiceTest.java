package com.garneria.trackingcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garneria.host.Host;
import com.garneria.host.TrackingServer;
import com.garneria.sattrack.SatTrackTrackingService;
import com.garneria.sattrack.activities.DeviceRegistrationAlert;
import com.garneria.trackingcore.tracking.DataTransfer;
import com.garneria.trackingcore.tracking.PositionManager;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.tracking.location.GpsPositionManager;
import com.garneria.trackingcore.tracking.location.TerminalPositionManager;
import com.garneria.trackingcore.tracking.upload.FileUpload;
import com.garneria.trackingcore.tripstatus.TripStatus;
import com.garneria.trackingcore.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/** The tracking service as the app starts it, against the tracking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest
{
	private static final String BROADCASTS = "com.garneria.sattrack.broadcasts.";
	private Host host;
	private TrackingServer server;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		host.track = null;
		server = Host.tracking;
		server.reports.clear();
		server.commands.clear();
		server.posted = 0;
		// a driver logged in by an earlier test stays logged in (static state)
		TrackingCore.hudLoggedIn = false;
	}

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	/** The app's services started as the app asks for them, once tracking has its config and the device's name. */
	private void start() throws Exception
	{
		assertNotNull(host.waitFor(() -> last("ACTION_NAME", "Truck 7"), 20000));
		settle();
	}

	/** Waits until no report is being sent, so that the next one starts a sender of its own. */
	private void settle() throws Exception
	{
		Field sender = DataTransfer.class.getDeclaredField("reportingInstance");
		sender.setAccessible(true);
		assertTrue(host.waitFor(() -> sender.get(null) == null, 10000));
	}

	/** The stand-in refuses the next report, which the app queues again. */
	private void refuse() throws Exception
	{
		server.command("FAIL");
		TrackingService.tracking.wakeup();
		assertTrue(host.waitFor(() -> server.commands.isEmpty(), 10000));
		settle();
	}

	/** The last broadcast of an action (with this short description, when one is given), or null. */
	private Intent last(String action, String shortdesc)
	{
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
		{
			if (sent.get(i).getAction().equals(BROADCASTS + action) && (shortdesc == null || shortdesc.equals(sent.get(i).getStringExtra("shortdesc"))))
			{
				return sent.get(i);
			}
		}
		return null;
	}

	/** The first report the stand-in stored after the given number of reports that has this parameter (name=value). */
	private String report(int after, String param) throws Exception
	{
		String found = host.waitFor(() -> {
			for (String r : new ArrayList<String>(server.reports).subList(after, server.reports.size()))
			{
				if (("&" + r + "&").contains("&" + param + "&"))
				{
					return r;
				}
			}
			return null;
		}, 10000);
		assertNotNull(param, found);
		return found;
	}

	/** Wakes the tracking core, as a duress or a moved position does, and gives the report it sends. */
	private String nextReport() throws Exception
	{
		settle();
		int after = server.reports.size();
		TrackingService.tracking.wakeup();
		assertTrue(host.waitFor(() -> server.reports.size() > after, 10000));
		return server.reports.get(after);
	}

	/** The stand-in's CONFIG line with some fields (1 to 31) changed: field, value, field, value... */
	private String config(String... changes) throws Exception
	{
		Properties p = new Properties();
		p.load(new FileInputStream(new File(Host.DATA, "tracking.properties")));
		String[] fields = ("CONFIG," + p.getProperty("config") + ",").split(",", -1);
		for (int i = 0; i < changes.length; i += 2)
		{
			fields[Integer.parseInt(changes[i])] = changes[i + 1];
		}
		return String.join(",", fields);
	}

	private static Location fix(double lat, double lon)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void reportsGoSinglyThenInABatchAndTheQueueOutlivesARestart() throws Exception
	{
		start();
		refuse();
		String refused = DataTransfer.messages.get(0).substring(1);
		assertEquals(refused, nextReport());
		assertEquals(2, server.posted);

		refuse();
		assertEquals(1, DataTransfer.messages.size());
		String kept = DataTransfer.messages.get(0).substring(1);
		host.app.stopService(new Intent(host.app, SatTrackTrackingService.class));
		assertTrue(host.waitFor(() -> TrackingService.instance == null, 10000));
		// the status items it started with go with it
		assertNull(host.app.registerReceiver(null, new IntentFilter(BROADCASTS + "ACTION_GPS_SATS")));
		int after = server.reports.size();
		host.app.startService(new Intent(host.app, SatTrackTrackingService.class));
		report(after, "type=config");
		assertTrue(host.waitFor(() -> server.reports.lastIndexOf(kept) >= after, 10000));
	}

	@Test
	public void queueOrderBeforeAndAfterConfig() throws Exception
	{
		// before config a refused report goes to the back and the newest one first
		server.command("FAIL");
		assertTrue(host.waitFor(() -> server.commands.isEmpty(), 20000));
		settle();
		String old = DataTransfer.messages.get(0).substring(1);
		host.run(1000);
		TrackingService.tracking.wakeup();
		start();
		assertFalse(server.reports.get(0).equals(old));
		assertEquals(old, server.reports.get(1));

		// after config a refused batch goes back to the front in its order
		refuse();
		refuse();
		Vector<String> batch = new Vector<String>(DataTransfer.messages);
		assertEquals(2, batch.size());
		int after = server.reports.size();
		nextReport();
		assertEquals(batch.get(0).substring(1), server.reports.get(after));
		assertEquals(batch.get(1).substring(1), server.reports.get(after + 1));
		assertEquals(3, server.posted);
	}

	@Test
	public void configReplyIsAppliedAcknowledgedAndAnnounced() throws Exception
	{
		start();
		assertTrue(TrackingCore.gotConfig);
		assertEquals("7", Config.configId);
		assertEquals(2, Config.primaryReport);
		assertTrue(Config.allowCamera);
		assertNotNull(last("ACTION_CONFIG_UPDATED", null));
	}

	@Test
	public void replyCommandsAreBroadcastOrApplied() throws Exception
	{
		start();
		server.command("J3");
		nextReport();
		assertEquals(3, host.waitFor(() -> last("ACTION_NEW_JOB", null), 5000).getIntExtra("alertcount", 0));
		server.command("M2");
		nextReport();
		assertEquals(2, host.waitFor(() -> last("ACTION_NEW_MESSAGE", null), 5000).getIntExtra("alertcount", 0));
		server.command("REFRESH");
		nextReport();
		assertNotNull(host.waitFor(() -> last("ACTION_REFRESH_BROWSER", null), 5000));
		server.command("OK:GPS:250,60000,5000,20,");
		nextReport();
		assertTrue(host.waitFor(() -> Config.gpsMinRefreshDistance == 250 && Config.horizontalAccuracy == 20, 5000));
		assertEquals(5000, GpsPositionManager.DEFAULT_GPS_HEARTBEAT_WAIT);
		GpsPositionManager.DEFAULT_GPS_HEARTBEAT_WAIT = 60 * 1000;
	}

	@Test
	public void unregisteredDeviceIsStoppedAndAskedToRegister() throws Exception
	{
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000000000001");
		assertNotNull(host.waitFor(() -> last("ACTION_NAME", "Not found"), 20000));
		assertNotNull(host.waitFor(() -> host.foreground() instanceof DeviceRegistrationAlert, 5000));
		assertNull(host.service(SatTrackTrackingService.class.getName()));
	}

	@Test
	public void duressSendsAnAlarmReportAndResetEndsIt() throws Exception
	{
		start();
		int after = server.reports.size();
		TrackingService.duress();
		report(after, "type=alarm");
		assertNotNull(host.waitFor(() -> last("ACTION_DURESS_SENT", null), 5000));
		assertNotNull(last("ACTION_DURESS_TRIGGERED", null));
		TrackingService.resetDuress();
		assertNotNull(host.waitFor(() -> last("ACTION_DURESS_RESET", null), 5000));
		assertFalse(nextReport().contains("type="));
	}

	@Test
	public void duressReportTypes() throws Exception
	{
		start();
		TrackingService.duress();
		report(0, "type=alarm");
		assertTrue(nextReport().endsWith("&type=d"));
		TrackingService.resetDuress();
		settle();
		TrackingService.duress(true);
		report(0, "type=alarmtest");
		assertFalse(nextReport().contains("type="));
		TrackingService.resetDuress();

		// a test duress that fails is dropped, and the failure told
		settle();
		server.command("FAIL");
		TrackingService.duress(true);
		assertNotNull(host.waitFor(() -> last("ACTION_DURESS_TESTFAILED", null), 10000));
		assertTrue(DataTransfer.messages.isEmpty());
		TrackingService.resetDuress();
	}

	@Test
	public void hudLoginIsSentAndItsPinRidesOnReports() throws Exception
	{
		start();
		TrackingService.hudLogin("4321", true);
		assertTrue(report(0, "driverlogin=true").contains("&pin=4321&"));
		assertTrue(nextReport().endsWith("&pin=4321"));
		settle();
		int after = server.reports.size();
		TrackingService.hudLogin(null, false);
		assertTrue(report(after, "driverlogin=false").contains("&pin=4321&"));
		assertFalse(nextReport().contains("pin="));
	}

	@Test
	public void gpsFixesGiveStatusAndDistanceReports() throws Exception
	{
		start();
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		assertNotNull(host.waitFor(() -> {
			shadowOf(lm).simulateLocation(fix(-27.4698, 153.0251));
			return last("ACTION_GPS_STATUS", "OK");
		}, 10000));
		assertNotNull(last("ACTION_GPSMODE_STATUS", "Active"));
		int after = server.reports.size();
		shadowOf(lm).simulateLocation(fix(-27.4662, 153.0251));
		report(after, "lat=-27.4662");
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int svid = 1; svid <= 6; svid++)
		{
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 40, 90, true, true, svid != 6, false, 0, false, 0);
		}
		shadowOf(lm).simulateGnssStatus(sats.build());
		assertNotNull(host.waitFor(() -> last("ACTION_GPS_SATS", "5"), 5000));
	}

	@Test
	public void tripAddsUpTheFixes() throws Exception
	{
		PositionManager.currentTrip = null;
		start();
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		assertNotNull(host.waitFor(() -> {
			shadowOf(lm).simulateLocation(fix(-27.4698, 153.0251));
			return PositionManager.currentTrip;
		}, 10000));
		shadowOf(lm).simulateLocation(fix(-27.4703, 153.0251));
		shadowOf(lm).simulateLocation(fix(-27.4708, 153.0251));
		assertTrue(host.waitFor(() -> Math.abs(TripStatus.instance.getTripDistance() - 111) <= 1, 5000));
		assertTrue(TripStatus.instance.getTripDuration() < 20);
		TripStatus.restartTrip();
		assertEquals(0, TripStatus.instance.getTripDistance());
	}

	/** Starts tracking and keeps the GPS near one place until it reports a stop. */
	private GpsPositionManager stopped() throws Exception
	{
		start();
		GpsPositionManager gps = (GpsPositionManager) TrackingCore.position;
		long now = System.currentTimeMillis();
		gps.onLocationChanged(fix(-27.4698, 153.0251));
		gps.onLocationChanged(fix(-27.4703, 153.0251));
		gps.processLocation(now + 2 * 60000);
		assertFalse(PositionManager.stopped);
		gps.processLocation(now + 3 * 60000 + 1000);
		assertTrue(PositionManager.stopped);
		report(0, "type=stop");
		return gps;
	}

	@Test
	public void stopAndStartDetection() throws Exception
	{
		GpsPositionManager gps = stopped();
		gps.onLocationChanged(fix(-27.4710, 153.0251));
		assertTrue(PositionManager.stopped);
		gps.onLocationChanged(fix(-27.4720, 153.0251));
		assertFalse(PositionManager.stopped);
		assertTrue(report(0, "type=start").startsWith("lat=-27.472&"));
	}

	@Test
	public void duressReportsCarryTheCurrentFixWhileAStartWaits() throws Exception
	{
		GpsPositionManager gps = stopped();
		TrackingService.duress();
		report(0, "type=alarm");
		settle();
		int after = server.reports.size();
		gps.onLocationChanged(fix(-27.4720, 153.0251));
		report(after, "type=d");
		gps.onLocationChanged(fix(-27.4740, 153.0251));
		assertTrue(nextReport().startsWith("lat=-27.474&"));
		TrackingService.resetDuress();
		nextReport();
		assertTrue(report(0, "type=start").startsWith("lat=-27.472&"));
	}

	@Test
	public void terminalPositionsReplaceTheGpsOnceConnected() throws Exception
	{
		host.app.sendStickyBroadcast(new Intent("com.garneria.messaging.ACTION_CON_CONNECTED"));
		start();
		assertTrue(host.waitFor(() -> TrackingCore.position instanceof TerminalPositionManager && !TrackingCore.position.isAlive(), 5000));
		// another installed app's broadcast of the action is not taken (without its extras it crashed the service)
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(host.app.getPackageManager()).installPackage(other);
		host.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.garneria.messaging.ACTION_LOCATION_UPDATE"));
		host.run(500);
		com.garneria.trackingcore.messaging.Location at = new com.garneria.trackingcore.messaging.Location();
		at.SetLatitude(-27.5);
		at.SetLongitude(153.1);
		at.SetHDOP(1);
		at.SetSatsInFix((short) 6);
		at.SetRealTimeStamp(System.currentTimeMillis());
		host.app.sendBroadcast(new Intent("com.garneria.messaging.ACTION_LOCATION_UPDATE").putExtra("Location", at));
		assertNotNull(host.waitFor(() -> last("ACTION_GPS_SATS", "6"), 5000));
		assertTrue(nextReport().startsWith("lat=-27.5&lon=153.1&"));
	}

	@Test
	public void sleepPromptThenSleepReportWakeAlarmAndWake() throws Exception
	{
		start();
		server.command(config("5", "0000", "6", "0600"));
		nextReport();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification prompt = host.waitFor(() -> shadowOf(nm).getNotification(102), 10000);
		assertEquals("Continue tracking", prompt.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Sleep", prompt.actions[0].title);
		int after = server.reports.size();
		prompt.actions[0].actionIntent.send();
		report(after, "type=sleep");
		assertTrue(host.waitFor(() -> TrackingService.instance == null, 10000));
		assertNull(shadowOf(nm).getNotification(102));
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm wake = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(BROADCASTS + "ACTION_SLEEP_WOKEN", shadowOf(wake.operation).getSavedIntent().getAction());
		assertTrue(Math.abs(wake.triggerAtTime - System.currentTimeMillis() - 2 * 60000) < 70000);
		shadowOf(am).fireAlarm(wake);
		assertTrue(report(after, "type=config").contains("lat="));
	}

	@Test
	public void sleepAnswers() throws Exception
	{
		start();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Track: tracking goes on, the first report says so
		server.command(config("5", "0000", "6", "0600"));
		nextReport();
		int after = server.reports.size();
		host.waitFor(() -> shadowOf(nm).getNotification(102), 10000).actions[1].actionIntent.send();
		assertTrue(report(after, "type=so").startsWith("lat="));
		assertEquals("0000", Config.secondaryStart);
		assertNull(shadowOf(nm).getNotification(102));

		// no answer in 60 s: the configured default, here sleep
		server.command(config("5", "0000", "6", "0600", "29", "0"));
		nextReport();
		assertEquals("Sleep mode", host.waitFor(() -> shadowOf(nm).getNotification(102), 10000).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		after = server.reports.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		report(after, "type=sleep");
		assertTrue(host.waitFor(() -> TrackingService.instance == null, 10000));

		// opening the app before the wake alarm takes the alarm back
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		host.app.startService(new Intent(host.app, SatTrackTrackingService.class));
		assertTrue(host.waitFor(() -> shadowOf(am).getScheduledAlarms().isEmpty(), 10000));
	}

	@Test
	public void uploadGoesInChunksThatTheServerJoins() throws Exception
	{
		start();
		byte[] image = new byte[80000];
		new Random(1).nextBytes(image);
		FileOutputStream out = host.app.openFileOutput("sig7.jpg", Context.MODE_PRIVATE);
		out.write(image);
		out.close();
		File joined = new File(TrackingServer.UPLOADS, "sig7.jpeg");
		joined.delete();
		TrackingService.tracking.postUpload("sig7.jpg", 0);
		assertTrue(host.waitFor(() -> joined.exists() && !host.app.getFileStreamPath("sig7.jpg").exists(), 10000));
		assertArrayEquals(image, Files.readAllBytes(joined.toPath()));
		assertTrue(report(0, "sig=1").contains("&c=0&lc=2&fn=sig7"));

		// the same upload appended twice before a report configures it goes once
		out = host.app.openFileOutput("sig8.jpg", Context.MODE_PRIVATE);
		out.write(image, 0, 100);
		out.close();
		FileUpload twice = new FileUpload("sig8.jpg", 0);
		TrackingCore.uploads.append(twice);
		TrackingCore.uploads.append(twice);
		assertTrue(host.waitFor(() -> !host.app.getFileStreamPath("sig8.jpg").exists(), 10000));
		report(0, "fn=sig8");
	}
}
