/*
 * Android service that owns one process-wide SyncController and publishes it, and itself, through
 * static fields, so that other classes such as the browser client can reach it without binding.
 * onCreate moves serviceState from SHUTDOWN to RUNNING and creates the controller. onDestroy
 * closes the controller and moves the state through SHUTTINGDOWN back to SHUTDOWN. onStartCommand
 * asks the system to restart the service if it is killed, and onBind offers no binding.
 */
package com.garneria.generic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garneria.sync.SyncController;

public class SyncService extends Service {

    public static final int SERVICESTATE_RUNNING = 0;
    public static final int SERVICESTATE_SHUTTINGDOWN = 1;
    public static final int SERVICESTATE_SHUTDOWN = 2;

    /**
     * Static, so it outlives any one instance; it reads SHUTDOWN until onCreate has run.
     */
    public static int serviceState = SERVICESTATE_SHUTDOWN;
    private static SyncController controller;
    public static SyncService instance = null;

    /**
     * Returns null before onCreate has built the controller and again after onDestroy;
     * BrowserClient polls this until it is non-null.
     */
    public static SyncController getSyncController() {
        return controller;
    }

    // Every application must override this to provide
    // its own application id
    protected String getSyncServiceId() {
        return "SSCSyncService";
    }

    @Override
    public void onCreate() {
        instance = this;
        serviceState = SERVICESTATE_RUNNING;

        // A controller still held in the static field is kept, so a second onCreate does not start
        // a second one.
        if (controller == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            // A null or all-zero device id is replaced by a fixed id, so the controller always
            // receives a non-null value.
            if (deviceId == null || deviceId.compareTo("000000000000000") == 0) deviceId = "123456783648138";
            controller = new SyncController(this, getSyncServiceId(), deviceId);
            controller.start();
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Only a service in the RUNNING state tears down, so a repeated onDestroy leaves the state
        // and the controller untouched.
        if (serviceState == SERVICESTATE_RUNNING) {
            serviceState = SERVICESTATE_SHUTTINGDOWN;

            if (controller != null) {
                controller.close();
                controller = null;
            }
            serviceState = SERVICESTATE_SHUTDOWN;

            super.onDestroy();
            Log.i("SYNCSERVICE", "Destroyed");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
