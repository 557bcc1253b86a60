package com.garneria.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.garneria.host.Host;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.js.JavascriptInterfaceBundleImp;
import com.garneria.sattrack.SatTrackUpdateService;
import com.garneria.sattrack.UpdateLauncherService;
import com.garneria.sattrack.activities.AlertActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest
{
	@Rule
	public TemporaryFolder builds = new TemporaryFolder();
	private Host host;
	private UpdateController controller;
	private DownloadManager dm;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// Only the update service here: the app's other start requests are dropped.
		while (shadowOf(host.app).getNextStartedService() != null);
		UpdateService.controller = null;
		Robolectric.buildService(SatTrackUpdateService.class).create();
		controller = UpdateService.controller;
		dm = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
		Host.updates.builds = new File(Host.DATA, "update");
	}

	@Test
	public void theServiceStartsOnADeviceWithoutTelephony() throws Exception
	{
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		UpdateService.controller = null;
		Robolectric.buildService(SatTrackUpdateService.class).create();
		assertNotNull(UpdateService.controller);
	}

	@Test
	public void aNewerBuildIsDownloadedCheckedAndItsNotificationOpensTheInstaller() throws Exception
	{
		controller.UpdateCheck();
		assertTrue(host.waitFor(() -> host.tap("install"), 5000));
		Intent installer = host.waitFor(() -> host.opened.isEmpty() ? null : host.opened.get(0), 5000);
		UpdateItem saved = controller.LoadStatus();
		assertEquals("2_0_8", saved.BuildVersion);
		assertEquals(Uri.fromFile(new File(saved.DownloadedFileName)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void theRunningBuildIsNotDownloadedAndEachNewerBuildIsDownloadedOnce() throws Exception
	{
		Host.updates.builds = builds.getRoot();
		builds.newFile("reachgps-2_0_7.apk");
		controller.UpdateCheck();
		host.run(500);
		assertNull(shadowOf(dm).getRequest(0));
		for (String version : new String[] { "2_0_8", "2_0_9" })
		{
			Files.write(builds.newFile("reachgps-" + version + ".apk").toPath(), version.getBytes());
			controller.UpdateCheck();
			assertTrue(host.waitFor(() -> !controller.LoadStatus().DownloadedFileName.isEmpty() && version.equals(controller.LoadStatus().BuildVersion), 5000));
		}
		// the receiver of the first download is gone: the second is neither checked again nor fetched anew,
		// and the page (whose bridge makes the check) shows its popup
		JavascriptInterfaceBundle page = new JavascriptInterfaceBundleImp(null);
		controller.UpdateCheck();
		host.run(500);
		page.close();
		assertNull(shadowOf(dm).getRequest(2));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Pushing main.confirmAutoUpdate(); onto execQueue")));
	}

	@Test
	public void withoutItsFileTheTapShowsTheAlertAndTheNextCheckDownloadsItAgain() throws Exception
	{
		UpdateItem saved = new UpdateItem();
		saved.BuildVersion = "2_0_8";
		saved.DownloadedFileName = new File(builds.getRoot(), "deleted.apk").getPath();
		controller.SaveStatus(saved);
		host.app.startService(new Intent(host.app, UpdateLauncherService.class));
		assertTrue(host.waitFor(() -> host.foreground() instanceof AlertActivity, 5000));
		controller.UpdateCheck();
		assertEquals("reachgps-2_0_8.apk", shadowOf(shadowOf(dm).getRequest(0)).getDestination().getLastPathSegment());
	}

	@Test
	public void aDownloadThatFailsItsChecksumIsNotInstalled() throws Exception
	{
		Host.updates.builds = builds.getRoot();
		File build = builds.newFile("reachgps-2_0_9.apk");
		controller.UpdateCheck();
		// the build changes between the check and the download
		Files.write(build.toPath(), "changed".getBytes());
		host.waitFor(() -> shadowOf(dm).getRequest(1), 5000);
		// the bad download is removed before the next one
		assertNull(shadowOf(dm).getRequest(0));
		assertEquals("", controller.LoadStatus().DownloadedFileName);
		assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
