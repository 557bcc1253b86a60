/*
 * Offers callbacks for tracking events, each empty here, so an implementation overrides only what
 * it needs. init picks an implementation by reflection: a logging class first, then a logcat
 * class. If neither loads, it uses an anonymous subclass that keeps every callback empty.
 */
package com.garneria.trackingcore.test;

import android.location.Location;

public abstract class TestHooks {
	/**
	 * Renames the calling thread to "Logging". A missing class, a failed construction or a failed
	 * cast is caught and moves on to the next choice, so a returned value is never null.
	 */
	public static final TestHooks init() {
		Thread.currentThread().setName("Logging");
		TestHooks result = null;
		try {
			Class<?> hooksClass = Class
					.forName("com.garneria.trackingcore.test.imp.LoggingTestHooks");
			result = (TestHooks) hooksClass.newInstance();
		} catch (Exception e) {
			// fall back to logcat hooks, then to the no-op hooks
			e.printStackTrace();
			try {
				Class<?> hooksClass = Class
						.forName("com.garneria.trackingcore.test.imp.LogCatTestHooks");
				result = (TestHooks) hooksClass.newInstance();
			} catch (Exception logcat) {
				logcat.printStackTrace();
				result = new TestHooks() {
				};
			}
		}
		return result;
	}

	public void gotStartCommand() {
	}

	public void shutdown() {
	}

	public void gpsLocationReceived(Location loc) {
	}

	public void nmeaString(String line) {
	}

	public void satMessage(String str) {
	}

	public void highPerformanceTriggered() {
	}

	public void stoppedMoving() {
	}

	public void startedMoving() {
	}

	public void detailedDebugMessage(String str) {
	}

	public void detailedTrackingMessage(String str) {
	}

	public void reportTimerRun() {
	}

	public void duress() {
	}

	public void gotConfig(String urlString) {
	}

	public void httpSend(String sendUrl, Object data) throws Exception {
	}

	public void fileUploadMessage(String str) {
	}

	public void userExit() {

	}
}
