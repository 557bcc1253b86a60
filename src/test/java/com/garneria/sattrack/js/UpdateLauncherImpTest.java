package com.garneria.sattrack.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import com.garneria.autoupdate.UpdateLauncher;
import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpdateLauncherImpTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void pageChecksForAnUpdateAndItsOkLaunchesTheInstaller() throws Exception
	{
		host = new Host();
		SatTrackPage page = new SatTrackPage(host);
		UpdateLauncher update = (UpdateLauncher) page.bridge("UpdateLauncher");
		update.updateCheck();
		// the stand-in holds a newer build: it is downloaded and announced
		assertTrue(host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.foreground().getSystemService(NotificationManager.class).getActiveNotifications().length > 1;
			}
		}, 10000));

		// the update popup's OK opens the installer, as the notification does
		update.startUpdate();
		Intent installer = host.waitFor(new Callable<Intent>()
		{
			public Intent call()
			{
				return host.opened.isEmpty() ? null : host.opened.get(0);
			}
		}, 10000);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
	}
}
