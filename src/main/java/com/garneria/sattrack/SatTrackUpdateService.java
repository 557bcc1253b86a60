package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garneria.autoupdate.UpdateController;
import com.garneria.autoupdate.UpdateService;

/***************************************************************************
 * Implements SatTrackActivity specific auto update service
 * 
 **************************************************************************/
public class SatTrackUpdateService extends UpdateService
{
	private ShutdownReciever receiver;

    @Override
    protected String getUpdateServiceId()
    {
        return "SatTrackSyncService";
    }

    public void onCreate()
	{
		super.onCreate();

        // The controller is built only once; one already set keeps its device id and parameters.
        if (controller == null)
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
            String phoneId = tm.getDeviceId();

            // A missing (no telephony) or all-zero device id is replaced by a fixed one
            if (phoneId == null || phoneId.compareTo("000000000000000") == 0)
            {
                phoneId = "123456783648138";
            }

            // The id passed here comes from getUpdateServiceId, so changing that return value
            // changes the id the controller uses.
            controller = new UpdateController(getApplicationContext(), getUpdateServiceId(), phoneId,
                    "reachgps", "2_0_7");
        }

		receiver = new ShutdownReciever();
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(receiver, new IntentFilter("com.garneria.SatTrackActivity.userexit"));
	}

	public void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// On shutdown when user chooses to exit app, stop service
	private class ShutdownReciever extends BroadcastReceiver
	{
		public void onReceive(Context ctx, Intent intent)
		{
			if (intent.getAction().compareTo("com.garneria.SatTrackActivity.userexit") == 0)
			{
				// Stops only while instance is set and serviceState is RUNNING.
				if (instance != null && serviceState == SERVICESTATE_RUNNING)
				{					
					Log.i("UPDATESERVICE", "User exit");
					stopSelf();
				}
			}
		}
	}
}
