/*
 * Declares a broadcast receiver whose constructor and onReceive callback do nothing with a
 * delivered intent.
 */
package com.garneria.messaging.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResendReceiver extends BroadcastReceiver {

	public ResendReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
