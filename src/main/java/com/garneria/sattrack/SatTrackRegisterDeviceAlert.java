/*
 * Whenever it receives a broadcast, stops the duress, tracking and update services through
 * ServiceLauncher, then opens the DeviceRegistrationAlert activity. The sync service is left
 * running.
 */
package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garneria.generic.ServiceLauncher;
import com.garneria.sattrack.activities.DeviceRegistrationAlert;

public class SatTrackRegisterDeviceAlert extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ServiceLauncher.killService(context, "SatTrackActivity", "com.garneria.sattrack", "SatTrackDuressService");
		ServiceLauncher.killService(context, "SatTrackActivity", "com.garneria.sattrack", "SatTrackTrackingService");
		ServiceLauncher.killService(context, "SatTrackActivity", "com.garneria.sattrack", "SatTrackUpdateService");
	
		Intent intentone = new Intent (context.getApplicationContext(),DeviceRegistrationAlert.class);
		// NEW_TASK is needed because the activity is started from a receiver's context, not from
		// an activity.
		intentone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		context.startActivity(intentone); 	
	}
}
