/*
 * Logs a fixed info line under the ROBIN tag whenever this receiver gets a broadcast, reading
 * nothing from the context or intent.
 */
package com.garneria.trackingcore.smsreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		Log.i("ROBIN", "SMS RECEIVED");
	}
}
