/*
 * Main screen of the app: a browser-based activity that opens an optional "HomePage" URL, starts
 * four background services and exposes native bridges to the page's JavaScript. Two broadcast
 * receivers are kept in static fields. onResume registers them if they are absent, and onDestroy
 * unregisters and clears them. A static instance pointer lets the sleep receiver finish the live
 * activity. exit() marks a user exit so that onDestroy broadcasts it.
 */
package com.garneria.sattrack.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garneria.generic.ServiceLauncher;
import com.garneria.generic.ui.BrowserActivity;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.js.functionality.NativeUtils;
import com.garneria.js.functionality.legacy.LegacySyncBridgeImp;
import com.garneria.messaging.ui.MessagingEventsBridge;
import com.garneria.messaging.ui.MessagingStatusBridge;
import com.garneria.sattrack.jd.BrowserReceiver;
import com.garneria.sattrack.js.UpdateLauncherImp;
import com.garneria.sattrack.js.legacy.TrackingStatusImp;
import com.garneria.sync.SyncController;
import com.garneria.trackingcore.ui.LbsJavascriptBridge;

public class SatTrackActivity extends BrowserActivity {


	/**
	 * Set in onCreate and cleared in onDestroy; null means no live activity.
	 */
	public static SatTrackActivity instance;
	private static BroadcastReceiver browserReceiver;
	private static SleepReceiver sleepReceiver;


    /**
     * True only after exit(); onDestroy reads it to decide whether to broadcast the user-exit
     * intent.
     */
    private boolean wasUserExit;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The extra overrides loadUrl before super.onCreate runs.
        if(getIntent().hasExtra("HomePage"))
            loadUrl = getIntent().getStringExtra("HomePage");


        super.onCreate(savedInstanceState);

        wasUserExit = false;
		instance = this;

        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack", "SatTrackSyncService");
        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack", "SatTrackTrackingService");
        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack", "SatTrackDuressService");
        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack", "SatTrackUpdateService");



    }


    /**
     * Left empty, so the back button does nothing here.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Each bridge is registered under the name the page's scripts use to reach it.
     */
    @Override public void addCustomJavascript(JavascriptInterfaceBundle jsBundle)  {

		jsBundle.registerInterface("SyncBridge", new LegacySyncBridgeImp(this));
		jsBundle.registerInterface("TrackingStatus", new TrackingStatusImp(getApplicationContext()));
		jsBundle.registerInterface("MessagingEventsBridge", new MessagingEventsBridge(getApplicationContext()));
		jsBundle.registerInterface("MessagingStatusBridge", new MessagingStatusBridge(getApplicationContext()));
		jsBundle.registerInterface("UpdateLauncher", new UpdateLauncherImp(getApplicationContext()));
        jsBundle.registerInterface("LBS", new LbsJavascriptBridge(getApplicationContext()));


    }

	@Override public void exit(){
		super.exit();
		// The flag is set before finish() is requested, so the onDestroy that follows sees it.
		wasUserExit = true;
		runOnUiThread(new Runnable() {
			@Override public void run() {
				finish();	
			}
		});
		
	
	}
   
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receivers are static, so they are nulled after unregistering; otherwise the next
		// onResume would skip re-registering them.
		if (browserReceiver != null) {
			unregisterReceiver(browserReceiver);
			browserReceiver = null;
		}
		if (sleepReceiver != null) {
			unregisterReceiver(sleepReceiver);
			sleepReceiver = null;
		}

		instance = null;

		if(wasUserExit){
			sendBroadcast(new Intent("com.garneria.SatTrackActivity.userexit"));
		}


	}

	@Override protected void onPause() {

        // While the PIN slide is showing, pausing immediately relaunches this activity to bring it
        // back to the front.
        if(NativeUtils.current_slide.compareTo("pin") == 0){
            try
            {
                Intent restartIntent = new Intent(this, SatTrackActivity.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                PendingIntent mPend = PendingIntent.getActivity(this, 0, restartIntent, 0);
                mPend.send();
            }
            catch(PendingIntent.CanceledException ex)
            {
                ex.printStackTrace();
            }
        }

	    super.onPause();
	}

    @Override protected void onResume() {


		//Make sure job receivers are registered
		if (browserReceiver == null) {
			browserReceiver = new BrowserReceiver();
			IntentFilter jobsFilter = new IntentFilter();
			jobsFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_NEW_JOB");
			jobsFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_REFRESH_BROWSER");
			// Registering with this permission limits delivery to senders that hold it.
			registerReceiver(browserReceiver, jobsFilter, "com.garneria.sattrack.permission.APP_BROADCAST", null);
		}
		if (sleepReceiver == null) {
			sleepReceiver = new SleepReceiver();
			IntentFilter sleepFilter = new IntentFilter();
			sleepFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN");
			registerReceiver(sleepReceiver, sleepFilter, "com.garneria.sattrack.permission.APP_BROADCAST", null);
		}
        // Interrupts the sync controller on every resume, if one exists.
        if (SyncController.getInstance() != null) {
            SyncController.getInstance().interrupt();
        }
		super.onResume();
	}

	/**
	 * Finishes the activity through the static pointer; the null check covers a broadcast that
	 * arrives after onDestroy has cleared it.
	 */
	private class SleepReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//Finish the activity asap
			if(instance != null){
				instance.finish();
			}
		}
	}
}
