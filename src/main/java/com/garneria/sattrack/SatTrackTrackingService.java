package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garneria.trackingcore.TrackingService;

/***************************************************************************
 * Implements SatTrackActivity specific tracking service
 * 
 **************************************************************************/
public class SatTrackTrackingService extends TrackingService
{
	private ShutdownReceiver receiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		receiver = new ShutdownReceiver();
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(receiver, new IntentFilter("com.garneria.SatTrackActivity.userexit"));
	}

	@Override
	public void onDestroy()
	{
		// Unregistered before super.onDestroy, so no exit broadcast reaches a half-destroyed
		// service.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// On shutdown when user chooses to exit app, stop service - shutdown tracking correctly
	private class ShutdownReceiver extends BroadcastReceiver
	{
		public void onReceive(Context ctx, Intent intent)
		{
			if (intent.getAction().compareTo("com.garneria.SatTrackActivity.userexit") == 0)
			{
				// Unlike the other services this does not call stopSelf; it calls
				// tracking.shutdown(0), and only when tracking exists and serviceState is RUNNING.
				if (instance != null && tracking != null && serviceState == SERVICESTATE_RUNNING)
				{
					Log.i("TRACKINGSERVICE", "User exit");
					tracking.shutdown(0);
				}
			}
		}
	}
}
