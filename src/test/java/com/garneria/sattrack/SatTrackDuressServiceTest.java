package com.garneria.sattrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import com.garneria.duressservice.DuressService;
import com.garneria.host.Host;
import com.garneria.sattrack.activities.AngularActivity;
import com.garneria.sattrack.activities.AngularActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SatTrackDuressServiceTest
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

	private Notification notification(final String text) throws Exception
	{
		return host.waitFor(new Callable<Notification>()
		{
			public Notification call()
			{
				for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
				{
					if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
					{
						return n;
					}
				}
				return null;
			}
		}, 20000);
	}

	private int angularActivities()
	{
		int count = 0;
		for (int i = 0; i < host.activities.size(); i++)
		{
			count += host.activities.get(i).get() instanceof AngularActivity ? 1 : 0;
		}
		return count;
	}

	@Test
	public void duressTurnsTheNotificationActiveVibratesAndShowsTheApp() throws Exception
	{
		assertEquals(R.drawable.duress_ready, notification("Tap to open Reach Duress").getSmallIcon().getResId());

		final int reports = Host.tracking.reports.size();
		host.app.sendBroadcast(new Intent(DuressService.BROADCAST_DURESS_IDLE));
		assertEquals(R.drawable.duress_active, notification("Duress Sent").getSmallIcon().getResId());
		final Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Host.tracking.reports.subList(reports, Host.tracking.reports.size()).toString().contains("type=alarm") && shadowOf(vibrator).getPattern() != null && shadowOf(vibrator).getPattern()[1] == 500;
			}
		}, 20000);
		assertArrayEquals(new long[] { 0, 500, 250, 500 }, shadowOf(vibrator).getPattern());
		assertEquals(1, angularActivities());
	}

	@Test
	public void appInFrontIsNotShownAgainAndActiveResets() throws Exception
	{
		host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		notification("Tap to open Reach Duress");
		host.app.sendBroadcast(new Intent(DuressService.BROADCAST_DURESS_IDLE));
		notification("Duress Sent");
		host.app.sendBroadcast(new Intent(DuressService.BROADCAST_DURESS_ACTIVE));
		notification("Tap to open Reach Duress");
		assertEquals(1, angularActivities());
	}

	@Test
	public void iKeyHoldsAudioFocusAndCountsMediaButtonPresses() throws Exception
	{
		host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		notification("Tap to open Reach Duress");
		final AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		AngularActivityTest.get("/settings/save?fajax=true&settingName=iKeyEnabled&settingValue=true");
		ShadowAudioManager.AudioFocusRequest focus = host.waitFor(new Callable<ShadowAudioManager.AudioFocusRequest>()
		{
			public ShadowAudioManager.AudioFocusRequest call()
			{
				return shadowOf(audio).getLastAudioFocusRequest();
			}
		}, 20000);
		assertSame(host.service(SatTrackDuressService.class.getName()), focus.listener);

		for (int press = 0; press < 4; press++)
		{
			host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
			host.pump();
		}
		List<String> counts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.startsWith("DuressButton: duressCounter - "))
			{
				counts.add(item.msg.substring(item.msg.length() - 1));
			}
		}
		assertEquals("[1, 2, 3, 1]", counts.toString());
	}
}
