package com.garneria.sattrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.AngularActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SatTrackEulaTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	private AlertDialog open() throws Exception
	{
		host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.pump();
		host.pump();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void eulaIsShownOnceAndAcceptIsStored() throws Exception
	{
		AlertDialog eula = open();
		assertTrue(eula.isShowing());
		assertEquals("End user licence agreement 1.0", shadowOf(eula).getTitle().toString());
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("SatTrack licence agreement\n\nBy accepting"));
		host.press("Accept");
		host.pump();
		assertFalse(eula.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("eula_1.0-1", false));

		host.foreground().finish();
		host.pump();
		open();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void refuseStopsTheServicesAndFinishes() throws Exception
	{
		open();
		assertFalse(host.services.isEmpty());
		host.press("Refuse");
		host.pump();
		assertTrue(host.services.isEmpty());
		assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNull(host.foreground());
	}
}
