/*
 * Listens for broadcasts and, on either test ignition action or a pin-change event for pin 11,
 * logs the web front end out and returns it to the pin view by running two script calls through
 * the shared JavascriptInterfaceBundle. Every pin-change event is logged with its pin number,
 * state and time, whatever the pin.
 */
package com.garneria.trackingcore.IOReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garneria.js.JavascriptInterfaceBundle;

public class IOReceiver extends BroadcastReceiver {
	
	private static final String TAG="IORECEIVER";
	
	/**
	 * Both scripts run in this order: log out first, then slide to the pin view.
	 */
	private static final String LOG_OUT_JS = "main.pin.logout();";
	private static final String SLIDE_TO_PIN_JS = "main.slideTo('pin');";

	public static final String TEST_IGNITION_OFF= "com.garneria.trackingcore.IOReceiver.TEST_IGNITION_OFF";
	public static final String TEST_IGNITION_ON= "com.garneria.trackingcore.IOReceiver.TEST_IGNITION_ON";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// get the action of the intent
		final String action = intent.getAction();
		
		if (action.compareTo(TEST_IGNITION_OFF)==0 || action.compareTo(TEST_IGNITION_ON)==0) {
			// With no JavascriptInterfaceBundle instance yet the event is simply dropped; nothing
			// keeps it for later.
			if (JavascriptInterfaceBundle.getInstance() != null) {
				JavascriptInterfaceBundle.getInstance().invokeJavascript(LOG_OUT_JS);
				JavascriptInterfaceBundle.getInstance().invokeJavascript(SLIDE_TO_PIN_JS);
			}
		}
		
		if (action.compareTo("com.garneria.messaging.rpi.ACTION_PIN_CHANGED")==0) {
			// we have received pin change info;
			// a change on pin 11 logs out of the front end.
			
			// get the extras
			Bundle extras = intent.getExtras();
			
			// unbundle the details
			int pin_number = extras.getInt("PI_PIN");
			String pin_time = extras.getString("PI_TIME");
			boolean pin_state = extras.getBoolean("PI_STATE");
			
			String message = "IOReceiver GPIO - Received an update for "+pin_number
					+" its state is "+pin_state+" at "+pin_time;
                Log.i(TAG, message);
			
			// Only pin 11 acts, and on any state, so both a rise and a fall log out; other pins
			// are only logged.
			switch (pin_number) {
			case 11:
				doLogout();
				break;
			}
		}
	}
	
	/**
	 * Synchronized on the receiver instance so two overlapping calls on it run their script pairs
	 * one after the other.
	 */
	private synchronized void doLogout() {
		Log.d(TAG, "Logging out due to IO Change");
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance().invokeJavascript(LOG_OUT_JS);
			JavascriptInterfaceBundle.getInstance().invokeJavascript(SLIDE_TO_PIN_JS);
		}
	}
}
