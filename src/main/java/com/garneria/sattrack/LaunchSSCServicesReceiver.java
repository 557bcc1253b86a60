package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garneria.generic.ServiceLauncher;

public class LaunchSSCServicesReceiver extends BroadcastReceiver {

	private static final String TAG = "LAUNCHSSCSERVICES";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		Log.i(TAG, "LaunchSSCServices receiver invoked");
		Log.i(TAG, "Received action: " + intent.getAction());
		
		// Only boot completion and the sleep-woken broadcast start services; any other action is
		// just logged. A null action would throw here.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
			intent.getAction().equals("com.garneria.sattrack.broadcasts.ACTION_SLEEP_WOKEN"))
		{
			// The sync, duress and tracking services are started in this order.
			ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackSyncService"); // This is the package name for the main SSC APK
			ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackDuressService"); // This is the package name for the main SSC APK
			ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackTrackingService"); // This is the package name for the main SSC APK
		}
		else
		{
			Log.i(TAG, "Not the expected intent action");
		}

		
	}
}
