package com.garneria.trackingcore.test.imp;

import com.garneria.gentest.Hooks;
import com.garneria.trackingcore.test.TestHooks;

/**
 * The tracking hooks that TestHooks loads by name: the tracking core's debug, tracking, upload and
 * HTTP messages and its movement events go to the log through Hooks.
 */
public class LoggingTestHooks extends TestHooks {

	@Override
	public void detailedDebugMessage(String str) {
		Hooks.getInstance().d("Tracking: " + str);
	}

	@Override
	public void detailedTrackingMessage(String str) {
		Hooks.getInstance().d("Tracking GPS: " + str);
	}

	@Override
	public void fileUploadMessage(String str) {
		Hooks.getInstance().d("Tracking upload: " + str);
	}

	@Override
	public void httpSend(String sendUrl, Object data) throws Exception {
		Hooks.getInstance().i("Tracking " + sendUrl + ": " + data);
	}

	@Override
	public void stoppedMoving() {
		Hooks.getInstance().i("Tracking: stopped moving");
	}

	@Override
	public void startedMoving() {
		Hooks.getInstance().i("Tracking: started moving");
	}

	@Override
	public void highPerformanceTriggered() {
		Hooks.getInstance().i("Tracking: distance report due");
	}
}
