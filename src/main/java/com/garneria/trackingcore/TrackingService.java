/*
 * Android service that owns the tracking thread and offers static entry points other code uses to
 * raise or clear duress and record HUD login state. onCreate marks the service running, holds a
 * wake lock, clears leftover duress stickies, publishes itself through static fields and starts a
 * fresh TrackingCore thread. onDestroy reverses this by signalling shutdown, waking and joining
 * the thread, then clearing the static state. The static methods act only while serviceState is
 * RUNNING, updating TrackingCore's shared flags, swapping sticky broadcasts through Broadcaster
 * and waking the thread so it reacts.
 */
package com.garneria.trackingcore;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.test.TestHooks;
import com.garneria.trackingcore.tracking.DataTransfer;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.util.Device;

public class TrackingService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; Broadcaster and resetDuress reach the Context
     * through it.
     */
    public static TrackingService instance;

    public static TestHooks hooks;

    public static TrackingCore tracking;

    public final static int SERVICESTATE_RUNNING = 0;
    public final static int SERVICESTATE_SHUTTINGDOWN = 1;
    public final static int SERVICESTATE_SHUTDOWN = 2;

    /**
     * Starts at SHUTDOWN so the first onCreate is not reported as an overlapping start.
     */
    public static int serviceState = SERVICESTATE_SHUTDOWN;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so clients cannot bind; the service only runs through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        // Any other state means an earlier onDestroy did not finish; the start still goes ahead.
        if (SERVICESTATE_SHUTDOWN != serviceState) {
            Log.e("SatTrackService", "Started service while in the process of shutting down");
        }
        serviceState = SERVICESTATE_RUNNING;
        Log.i("TRACKINGSERVICE", "Started up");
        Device.acquireWakeLock(this);
        // Clear any leftover duress broadcasts on start
        removeStickyBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED"));
        removeStickyBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT"));
        instance = this;
        hooks = TestHooks.init();
        TrackingCore.init(); // Reinitialize the tracking state before starting a new tracking thread
		tracking = new TrackingCore();
		tracking.start();

		super.onCreate();
    }

    public static TestHooks getHooks() {
        if (null != hooks) {
            return hooks;
        }
        Log.w("TRACKINGSERVICE", "Attempted to get the test hooks before they have been initialized");
        // The fallback is a new empty TestHooks on every call and is not stored, so callers can
        // use the result without a null check.
        return new TestHooks() { };
    }


    @Override
    public void onDestroy() {
        // Runs only during a running period; a repeated onDestroy finds another state and does
        // nothing.
        if (SERVICESTATE_RUNNING == serviceState) {
            TrackingCore.shuttingDown = true;
            serviceState = SERVICESTATE_SHUTTINGDOWN;
            // wakeup lets the thread notice shuttingDown, and join waits for it to end, so the
            // static reset below follows the thread's exit unless the join is interrupted.
            if (tracking.isAlive()) {
                tracking.wakeup();
                try {
                    tracking.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hooks != null) {
                hooks.shutdown();
            }
            hooks = null;
            TrackingCore.init();
            instance = null;
            serviceState = SERVICESTATE_SHUTDOWN;
            super.onDestroy();
            Device.releaseWakeLock();
            Log.i("TRACKINGSERVICE", "Destroyed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TRACKINGSERVICE", "Start command");
        // Notify the test hooks (if they exist) that a start command was received
        if (null != hooks) {
            hooks.gotStartCommand();
        }

        // Return 1 to indicate that we want to keep running if the service gets killed
        return START_STICKY;
	}

	public static void duress() {
		duress(false);
	}

	public static void duress(boolean tst) {
        if (SERVICESTATE_RUNNING == serviceState) {
            // A repeat trigger while already in duress is ignored, keeping the testDuress value
            // and stickies from the first one.
            if (!TrackingCore.inDuress) {
                TrackingCore.testDuress = tst;
                Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET");
                Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
                Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
                TrackingCore.inDuress = true;
                TrackingCore.sentDuress = false;
                // Waking the thread lets it act on the new duress flags without waiting out its
                // current sleep.
                tracking.wakeup();
            }
        }
	}

	/**
	 * Runs whether or not duress is active, re-sending the reset sticky and clearing all three
	 * duress flags each time.
	 */
	public static void resetDuress() {
        if (SERVICESTATE_RUNNING == serviceState) {
			Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
			Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
			Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET");
			TrackingCore.inDuress = false;
			TrackingCore.sentDuress = false;
			TrackingCore.testDuress = false;
			tracking.wakeup();
			Intent clear = new Intent();
			clear.setAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_RECORD_INACTIVE");
			// The extra broadcast is skipped if no service instance is set.
			if (null != instance)
			{
				instance.sendBroadcast(clear);
			}
		}
	}

	public static void hudLogin(String pin, boolean login) {
        if (SERVICESTATE_RUNNING == serviceState) {
			// Login and logout each remove the opposite sticky before sending their own, so only
			// the current HUD state stays sticky.
			if (login) {
				// send intent
				Bundle b = new Bundle();
				b.putString("pin", pin);
				Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_HUD_LOGGEDOUT");
				Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_HUD_LOGGEDIN", b);
				TrackingCore.hudLoggedIn = true;
				TrackingCore.hudPin = pin;
				DataTransfer.sendHudLogin(pin, true);
			} else {
				Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_HUD_LOGGEDIN");
				Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_HUD_LOGGEDOUT");
				// The stored pin is reported before hudPin is nulled, so the logout carries the
				// pin given at login.
				DataTransfer.sendHudLogin(TrackingCore.hudPin, false);
				TrackingCore.hudLoggedIn = false;
				TrackingCore.hudPin = null;
			}
		}
	}
}
