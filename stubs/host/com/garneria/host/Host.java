package com.garneria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part of a device, for the app running in Robolectric: plays the Android system (starts
 * the services and activities the app asks for, destroys stopped ones, delivers broadcasts and
 * posts by idling the main looper) and the device (IMEI, battery, external storage, permissions),
 * and prints what the screen shows when it changes. Used by the start and by the tests.
 */
public class Host
{
	public static final String IMEI = System.getProperty("sattrack.imei", "353490069873368");
	public static final File DATA = new File("stubs/host/data");

	/** The stand-ins, started once in this process by the first host. */
	public static SyncProxy proxy;
	public static TrackingServer tracking;
	public static SatelliteTerminal terminal;
	public static RaspberryPi pi;

	public final Application app;
	public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public boolean print = true;
	private String screen = "";
	private int notifications;
	private long nextBattery;

	public Host() throws Exception
	{
		if (proxy == null)
		{
			proxy = new SyncProxy(new File(DATA, "sync"), SyncProxy.PORT);
			tracking = new TrackingServer(new File(DATA, "tracking.properties"), TrackingServer.PORT);
		}
		if (terminal == null)
		{
			terminal = new SatelliteTerminal(new File(DATA, "terminal-track.txt"), SatelliteTerminal.PORT);
			pi = new RaspberryPi(RaspberryPi.PORT);
		}
		// the device plays any sound file it is given, for a second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Starts the launcher activity named by the manifest, as the home screen does. */
	public Activity launch() throws Exception
	{
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pump();
		return foreground();
	}

	public Activity foreground()
	{
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	public Service service(String shortName)
	{
		ServiceController<? extends Service> c = services.get(shortName);
		return c == null ? null : c.get();
	}

	/** One round of the system: posts, broadcasts, services, activities, then the screen. */
	public void pump() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		if (System.currentTimeMillis() > nextBattery)
		{
			nextBattery = System.currentTimeMillis() + 1000;
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
					.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		}
		Intent intent;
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
		shadowOf(Looper.getMainLooper()).idle();
		show();
	}

	private void startActivity(Intent intent) throws Exception
	{
		if (intent.getComponent() == null)
		{
			log("system", "opens " + intent);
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

	/** What the screen shows: the front activity, its dialog and the notifications. */
	private void show()
	{
		Activity top = foreground();
		StringBuilder sb = new StringBuilder();
		if (top != null)
		{
			sb.append(top.getClass().getSimpleName()).append(" \"").append(top.getTitle()).append('"');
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
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		if (shown.size() != notifications)
		{
			notifications = shown.size();
			for (Notification n : shown)
			{
				log("notification", n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}

	public void log(String who, String what)
	{
		if (print)
		{
			System.out.println("[" + who + "] " + what);
		}
	}
}
