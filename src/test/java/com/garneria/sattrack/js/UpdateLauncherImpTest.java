package com.garneria.sattrack.js;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garneria.autoupdate.UpdateLauncher;
import com.garneria.host.Host;
import com.garneria.sattrack.activities.AlertActivity;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
		boolean checked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AutoUpdater"))
		{
			checked |= item.msg.startsWith("Already running latest build: ") || item.msg.startsWith("New Build Available: ");
		}
		assertTrue(checked);

		// With no update downloaded, the installer's launcher says so
		update.startUpdate();
		assertTrue(host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Activity shown = host.foreground();
				return shown instanceof AlertActivity;
			}
		}, 10000));
	}
}
