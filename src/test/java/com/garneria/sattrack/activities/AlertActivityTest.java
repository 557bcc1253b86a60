package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garneria.autoupdate.UpdateController;
import com.garneria.autoupdate.UpdateItem;
import com.garneria.host.Host;
import com.garneria.sattrack.UpdateLauncherService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void installingAnUpdateWhoseFileIsGoneShowsTheAlert() throws Exception
	{
		host = new Host();
		host.pump();
		UpdateItem item = new UpdateItem();
		item.DownloadedFileName = new File(host.app.getExternalCacheDir(), "reachgps-2_0_8.apk").getPath();
		UpdateController.getInstance().SaveStatus(item);
		// as the update notification does when touched
		host.app.startService(new Intent(host.app, UpdateLauncherService.class));
		AlertActivity alert = HomeActivityTest.waitForScreen(host, AlertActivity.class);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Update", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(alert.isFinishing());
	}
}
