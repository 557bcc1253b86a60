/*
 * Hooks the messaging service to the app-wide user-exit broadcast. A receiver is registered in
 * onCreate and unregistered in onDestroy, and it calls stopSelf when the broadcast arrives.
 */
package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garneria.messaging.MessagingService;

public class SatTrackMessagingService extends MessagingService
{
	private ShutdownReciever receiver;

	public void onCreate()
	{
		super.onCreate();
		receiver = new ShutdownReciever();
		// The same receiver object is unregistered in onDestroy, so it must be created here before
		// any teardown.
		registerReceiver(receiver, new IntentFilter("com.garneria.SatTrackActivity.userexit"));
	}

	public void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class ShutdownReciever extends BroadcastReceiver
	{
		public void onReceive(Context ctx, Intent intent)
		{
			// compareTo returning 0 means the action string matches exactly.
			if (intent.getAction().compareTo("com.garneria.SatTrackActivity.userexit") == 0)
			{
				// Stops only while instance is set and serviceState is RUNNING; in any other state the
				// broadcast is ignored.
				if (instance != null && serviceState == SERVICESTATE_RUNNING)
				{					
					Log.i("MESSAGINGSERVICE", "User exit");
					stopSelf();
				}
			}
		}
	}
}
