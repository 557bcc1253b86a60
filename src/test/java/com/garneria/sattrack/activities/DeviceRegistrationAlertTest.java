package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.garneria.host.Host;
import com.garneria.trackingcore.util.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationAlertTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
		Device.deviceId = null;
	}

	@Test
	public void deviceTheServerDoesNotKnowStopsTheServicesAndShowsTheAlert() throws Exception
	{
		Device.deviceId = null;
		host = new Host();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		DeviceRegistrationAlert alert = HomeActivityTest.waitForScreen(host, DeviceRegistrationAlert.class);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Device not registered", shadowOf(dialog).getTitle());
		assertNull(host.service("com.garneria.sattrack.SatTrackTrackingService"));
		assertNull(host.service("com.garneria.sattrack.SatTrackDuressService"));
		assertNull(host.service("com.garneria.sattrack.SatTrackUpdateService"));
		assertNotNull(host.service("com.garneria.sattrack.SatTrackSyncService"));

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertTrue(alert.isFinishing());
	}
}
