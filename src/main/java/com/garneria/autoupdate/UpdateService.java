/*
 * Android service that keeps static handles to itself and to an UpdateController and tracks its
 * lifecycle in a static state value. onCreate marks it running. onDestroy moves through shutting
 * down to shutdown while closing the controller, which is not assigned here and so must be set
 * before destruction.
 */
package com.garneria.autoupdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdateService extends Service {

	public static UpdateController controller;
	public static UpdateService instance = null;
	/**
	 * Read from a system property with a default. Every request URL appends directly to it, so it
	 * must end with "/".
	 */
	public static final String URL_PREFIX = System.getProperty("sattrack.updates", "http://updates.example/update/index.php/");
	public static final String TAG = "AutoUpdater";
	public static final int SERVICESTATE_RUNNING = 0;
	public static final int SERVICESTATE_SHUTTINGDOWN = 1;
	public static final int SERVICESTATE_SHUTDOWN = 2;
	public static int serviceState = SERVICESTATE_SHUTDOWN;

	public static UpdateController getUpdateController() {
		return controller;
	}

	protected String getUpdateServiceId() {
		return "SSCUpdateService";
	}
	
	public void onCreate() {
		instance = this;
		serviceState = SERVICESTATE_RUNNING;
	}

	public void onDestroy() {
		serviceState = SERVICESTATE_SHUTTINGDOWN;
		controller.close();
		serviceState = SERVICESTATE_SHUTDOWN;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients cannot bind to it.
		return null;
	}

	/**
	 * START_STICKY asks Android to recreate the service after the system kills it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
