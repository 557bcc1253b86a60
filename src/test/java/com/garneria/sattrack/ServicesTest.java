package com.garneria.sattrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackActivity;
import com.garneria.trackingcore.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.Callable;

/** J2 to J4: what starts and stops the services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		Config.usePowerManager = false;
		if (host != null)
		{
			host.shutdown();
		}
	}

	private boolean running(String... names)
	{
		for (String name : names)
		{
			if (host.service("com.garneria.sattrack." + name) == null)
			{
				return false;
			}
		}
		return true;
	}

	@Test
	public void bootAndWakeStartSyncDuressAndTracking() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, "com.garneria.sattrack.broadcasts.ACTION_SLEEP_WOKEN" })
		{
			while (shadowOf(app).getNextStartedService() != null)
			{
				// the app's own start
			}
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			List<String> started = new ArrayList<String>();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				started.add(intent.getComponent().getShortClassName());
			}
			assertEquals("[.SatTrackSyncService, .SatTrackDuressService, .SatTrackTrackingService]", started.toString());
		}
	}

	@Test
	public void powerStartsTheAppAndItsLossLogsOutAndExits() throws Exception
	{
		host = new Host();
		Config.usePowerManager = true;
		host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		host.pump();
		assertTrue(running("SatTrackSyncService", "SatTrackDuressService", "SatTrackTrackingService", "SatTrackUpdateService"));
		assertTrue(host.foreground() instanceof SatTrackActivity);
		// A sleep alert while the screen is off turns the screen on
		shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		host.app.sendBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT"));
		host.pump();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.service("com.garneria.sattrack.SatTrackSyncService") == null && host.foreground() == null;
			}
		}, 10000);
		assertTrue(host.service("com.garneria.sattrack.SatTrackSyncService") == null);
		assertTrue(host.foreground() == null);
	}

	@Test
	public void userExitStopsServicesAndSendsTheExitReport() throws Exception
	{
		host = new Host();
		host.launch();
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Host.tracking.reports.size() > 0;
			}
		}, 20000);
		host.app.sendBroadcast(new Intent("com.garneria.SatTrackActivity.userexit"));
		String exit = host.waitFor(new Callable<String>()
		{
			public String call()
			{
				for (String report : Host.tracking.reports)
				{
					if (report.endsWith("&type=x"))
					{
						return report;
					}
				}
				return null;
			}
		}, 20000);
		assertTrue(exit != null);
		assertTrue(!running("SatTrackSyncService") && !running("SatTrackUpdateService"));
	}
}
