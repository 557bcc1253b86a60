package com.garneria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part of a device, for the app running in Robolectric: plays the Android system (starts
 * the services and activities the app asks for, destroys stopped ones, delivers broadcasts and
 * posts by idling the main looper, fetches what the app gave DownloadManager) and the device (IMEI,
 * battery, external storage, permissions, a media player, a SHOQBOX Bluetooth speaker that answers
 * discovery), and prints what the screen shows when it changes. Used by the start and by the tests.
 */
public class Host
{
	public static final String IMEI = System.getProperty("sattrack.imei", "353490069873368");
	public static final File DATA = new File("stubs/host/data");

	/** The stand-ins, started once in this process by the first host. */
	public static SyncProxy proxy;
	public static TrackingServer tracking;
	public static UpdateServer updates;
	public static SatelliteTerminal terminal;
	public static RaspberryPi pi;

	public final Application app;
	public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents for other apps (installer, dialer...) that the app started. */
	public final List<Intent> opened = new ArrayList<Intent>();
	/** The Bluetooth speaker that answers discovery. */
	public final BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
	private long downloads = -1; // the last request fetched; Robolectric numbers them from 0
	public boolean print = true;
	private TextToSpeech speech;
	private String screen = "";
	private String notifications = "";
	private long[] vibration;
	/** The volumes last shown, by stream: AudioManager.STREAM_VOICE_CALL (0) to STREAM_NOTIFICATION (5). */
	private int[] volumes;
	private static final String[] STREAMS = { "voice call", "system", "ring", "music", "alarm", "notification" };
	private int toasts;
	/** The battery: its level in percent and what it is plugged into (BatteryManager.BATTERY_PLUGGED_AC, _USB, 0 for none). */
	public int batteryLevel = 80, batteryPlugged = BatteryManager.BATTERY_PLUGGED_AC;
	private String battery = "";
	/** The GPS receiver's route (seconds latitude longitude, a line each), driven round and round; null: no fixes. */
	public File track = new File(DATA, "track.txt");
	private List<double[]> route;
	private Location fix;
	private long trackStart;
	private long clock = System.currentTimeMillis();

	public Host() throws Exception
	{
		if (proxy == null)
		{
			proxy = new SyncProxy(new File(DATA, "sync"), SyncProxy.PORT);
			tracking = new TrackingServer(new File(DATA, "tracking.properties"), TrackingServer.PORT);
			updates = new UpdateServer(new File(DATA, "update"), UpdateServer.PREFIX.getPort());
			// A model changed on the server side: the next report's reply asks the device to sync.
			proxy.onChange = new Runnable()
			{
				public void run()
				{
					if (!tracking.commands.contains("REFRESH"))
					{
						tracking.command("REFRESH");
					}
				}
			};
			terminal = new SatelliteTerminal(new File(DATA, "terminal-track.txt"), SatelliteTerminal.PORT);
			pi = new RaspberryPi(RaspberryPi.PORT);
		}
		app = RuntimeEnvironment.getApplication();
		StickyBroadcasts.install();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf(speaker).setName("SHOQBOX");
		shadowOf(speaker).setCreatedBond(true);
		// The device's speech engine speaks English; its player plays every sound it can open for a second
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				log("media", "a player is given a source to play");
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	/** Starts the launcher activity named by the manifest, as the home screen does. */
	public Activity launch() throws Exception
	{
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pump();
		return foreground();
	}

	/** Presses the button that shows the label on the dialog on the screen, as the user does. */
	public void press(String label)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
		{
			if (dialog != null && dialog.isShowing() && dialog.getButton(which) != null && label.contentEquals(dialog.getButton(which).getText()))
			{
				dialog.getButton(which).performClick();
				return;
			}
		}
		log("host", "no button " + label + " on the screen");
	}

	/**
	 * Places a map file where MapFragment looks for one: the header of a mapsforge map file
	 * (as stubs/mapsforge's MapDatabase reads it) covering the given area, with no map data.
	 */
	public void placeMap(double minLat, double minLon, double maxLat, double maxLon) throws Exception
	{
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "skynetmaps/maps/australia-gh");
		dir.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "australia.map")));
		out.writeBytes("mapsforge binary OSM");
		// the rest of the header's size, the file version, the file's size and date, then the area
		out.writeInt(36);
		out.writeInt(3);
		out.writeLong(60);
		out.writeLong(System.currentTimeMillis());
		for (double degrees : new double[] { minLat, minLon, maxLat, maxLon })
		{
			out.writeInt((int) Math.round(degrees * 1e6));
		}
		out.close();
	}

	/** Turns the device to the other orientation: the front activity is created again in it, as the system does. */
	public void rotate()
	{
		boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
		activities.get(activities.size() - 1).configurationChange();
	}

	/** The device's network connects or drops: what ConnectivityManager reports, and the system's broadcast. */
	public void network(boolean on)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
	}

	public Activity foreground()
	{
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	public Service service(String className)
	{
		ServiceController<? extends Service> c = services.get(className);
		return c == null ? null : c.get();
	}

	/** One round of the system: posts, broadcasts, services, activities, then the screen. */
	public void pump() throws Exception
	{
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(shadowOf(alarms).getScheduledAlarms()))
		{
			if (alarm.triggerAtTime <= (alarm.type <= AlarmManager.RTC ? now : SystemClock.elapsedRealtime()))
			{
				log("system", "alarm " + shadowOf(alarm.operation).getSavedIntent());
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		if (track != null && (fix == null || now - fix.getTime() >= 1000))
		{
			gps(now);
		}
		// The battery's state, sticky, sent again when it changes
		if (!battery.equals(batteryLevel + " " + batteryPlugged))
		{
			battery = batteryLevel + " " + batteryPlugged;
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel)
					.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, batteryPlugged));
		}
		Intent intent;
		download();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt != null && bt.isDiscovering())
		{
			log("bluetooth", "discovery finds " + speaker.getName());
			bt.cancelDiscovery();
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null)
		{
			destroy(intent.getComponent().getClassName());
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null)
			{
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, 1);
		}
		for (String name : new ArrayList<String>(services.keySet()))
		{
			if (shadowOf(services.get(name).get()).isStoppedBySelf())
			{
				destroy(name);
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
		{
			startActivity(intent);
		}
		for (Iterator<ActivityController<? extends Activity>> i = activities.iterator(); i.hasNext();)
		{
			ActivityController<? extends Activity> c = i.next();
			if (c.get().isFinishing())
			{
				i.remove();
				if (c.get().isResumed())
				{
					c.pause();
				}
				c.stop().destroy();
			}
		}
		Activity top = foreground();
		if (top != null && !top.isResumed() && !top.isFinishing())
		{
			activities.get(activities.size() - 1).start().resume();
		}
		// The device's speech engine is ready for each TextToSpeech the app creates
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != speech && !shadowOf(tts).isShutdown())
		{
			speech = tts;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
		shadowOf(Looper.getMainLooper()).idle();
		show();
	}

	/** The GPS receiver: a fix a second along the track, with the satellites it sees. */
	private void gps(long now) throws Exception
	{
		if (route == null)
		{
			route = new ArrayList<double[]>();
			for (String line : Files.readAllLines(track.toPath()))
			{
				if (!line.startsWith("#") && !line.trim().isEmpty())
				{
					String[] w = line.trim().split("\\s+");
					route.add(new double[] { Double.parseDouble(w[0]), Double.parseDouble(w[1]), Double.parseDouble(w[2]) });
				}
			}
			trackStart = now;
		}
		double t = ((now - trackStart) / 1000.0) % route.get(route.size() - 1)[0];
		int i = 1;
		while (i < route.size() - 1 && route.get(i)[0] < t)
		{
			i++;
		}
		double[] a = route.get(i - 1), b = route.get(i);
		double f = Math.min(1, (t - a[0]) / (b[0] - a[0]));
		Location next = new Location(LocationManager.GPS_PROVIDER);
		next.setLatitude(a[1] + f * (b[1] - a[1]));
		next.setLongitude(a[2] + f * (b[2] - a[2]));
		next.setAccuracy(5);
		next.setAltitude(30);
		next.setTime(now);
		next.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (fix != null)
		{
			next.setSpeed(fix.distanceTo(next) * 1000f / (now - fix.getTime()));
			next.setBearing(fix.bearingTo(next));
		}
		fix = next;
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(next);
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int svid = 1; svid <= 8; svid++)
		{
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 35, 45, svid * 40, true, true, svid <= 7, false, 0, false, 0);
		}
		shadowOf(lm).simulateGnssStatus(sats.build());
	}

	private void startActivity(Intent intent) throws Exception
	{
		if (intent.getComponent() == null)
		{
			log("system", "opens " + intent);
			opened.add(intent);
			return;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity top = foreground();
		if (top != null && top.isResumed())
		{
			activities.get(activities.size() - 1).pause().stop();
		}
		if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0)
		{
			for (ActivityController<? extends Activity> c : activities)
			{
				if (c.get().getClass() == cls && !c.get().isFinishing())
				{
					activities.remove(c);
					activities.add(c);
					c.newIntent(intent);
					return;
				}
			}
		}
		activities.add(Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().visible());
	}

	/** The DownloadManager's part: fetches each enqueued request into its destination, then tells the app. */
	private void download() throws Exception
	{
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request;
		while ((request = shadowOf(dm).getRequest(downloads + 1)) != null)
		{
			downloads++;
			File to = new File(shadowOf(request).getDestination().getPath());
			to.getParentFile().mkdirs();
			try
			{
				InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
				log("system", "downloaded " + shadowOf(request).getUri() + " to " + to);
			}
			catch (IOException e)
			{
				shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
				log("system", "download failed: " + e);
			}
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads));
		}
	}

	private void destroy(String name)
	{
		ServiceController<? extends Service> c = services.remove(name);
		if (c != null)
		{
			c.destroy();
		}
	}

	/** Pumps until the condition gives something other than null or false, or the time is up. */
	public <T> T waitFor(Callable<T> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			pump();
			T result = condition.call();
			if ((result != null && !Boolean.FALSE.equals(result)) || System.currentTimeMillis() > end)
			{
				return result;
			}
			Thread.sleep(20);
		}
	}

	public void run(long millis) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return false;
			}
		}, millis);
	}

	/** Destroys every activity and service, as when the process ends. */
	public void shutdown() throws Exception
	{
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> c = activities.get(i);
			if (c.get().isResumed())
			{
				c.pause();
			}
			c.stop().destroy();
		}
		activities.clear();
		for (String name : new ArrayList<String>(services.keySet()))
		{
			destroy(name);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the screen shows: the front activity, its dialog, toasts and the notifications. */
	private void show()
	{
		Activity top = foreground();
		StringBuilder sb = new StringBuilder();
		if (top != null)
		{
			sb.append(top.getClass().getSimpleName()).append(" \"").append(top.getTitle()).append('"');
			ActionBar bar = top.getActionBar();
			for (int i = 0; bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && i < bar.getTabCount(); i++)
			{
				sb.append(i == 0 ? " | tabs " : ", ").append(bar.getTabAt(i).getText()).append(bar.getTabAt(i) == bar.getSelectedTab() ? " (selected)" : "");
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			sb.append(" | dialog");
			if (dialog instanceof AlertDialog)
			{
				sb.append(" \"").append(shadowOf((AlertDialog) dialog).getTitle()).append("\": ").append(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		if (!sb.toString().equals(screen))
		{
			screen = sb.toString();
			log("screen", screen);
		}
		for (List<Toast> shownToasts = shadowOf(app).getShownToasts(); toasts < shownToasts.size(); toasts++)
		{
			log("toast", ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
		}
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		sb = new StringBuilder();
		for (Notification n : shown)
		{
			sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		if (!sb.toString().equals(notifications))
		{
			notifications = sb.toString();
			for (String n : notifications.split("\n"))
			{
				log("notification", n.isEmpty() ? "none" : n);
			}
		}
		long[] pattern = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
		if (pattern != vibration)
		{
			vibration = pattern;
			log("device", "vibrates " + Arrays.toString(pattern));
		}
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		boolean first = volumes == null;
		volumes = first ? new int[STREAMS.length] : volumes;
		for (int stream = 0; stream < STREAMS.length; stream++)
		{
			int volume = audio.getStreamVolume(stream);
			if (!first && volume != volumes[stream])
			{
				log("device", STREAMS[stream] + " volume " + volume);
			}
			volumes[stream] = volume;
		}
	}

	/** Taps the notification whose title or text holds the given text, as the user does. */
	public boolean tap(String text) throws Exception
	{
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (shown.contains(text))
			{
				log("user", "taps " + shown);
				n.contentIntent.send();
				return true;
			}
		}
		return false;
	}

	public void log(String who, String what)
	{
		if (print)
		{
			System.out.println("[" + who + "] " + what);
		}
	}
}
