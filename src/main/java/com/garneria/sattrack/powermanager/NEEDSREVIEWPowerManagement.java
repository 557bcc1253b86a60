/*
 * Starts or stops the app's services and its activity on broadcasts, and wakes the screen. These
 * actions run only when Config.usePowerManager is set. A power-connected action, real or test,
 * launches the services and SatTrackActivity only if no activity instance exists. A
 * power-disconnected action logs out of the HUD if logged in, broadcasts the shutdown action and
 * finishes the activity. A message-received action wakes the screen and raises the activity. The
 * sleep-alert action is checked whatever that flag says, and turnScreenOnForUI holds the shared
 * wake-and-raise steps.
 */
package com.garneria.sattrack.powermanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garneria.generic.ServiceLauncher;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.activities.SatTrackActivity;
import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.util.Config;

/**
 * PowerManagement monitors power status and turns services on or off based on those events
 * 
 */
public class NEEDSREVIEWPowerManagement extends BroadcastReceiver {
	private static final String POWER_ON = Intent.ACTION_POWER_CONNECTED;
	private static final String POWER_ON_TEST = "com.garneria.sattrack.powermanager.ACTION_POWER_CONNECTED_TEST";
	private static final String POWER_OFF = Intent.ACTION_POWER_DISCONNECTED;
	private static final String POWER_OFF_TEST = "com.garneria.sattrack.powermanager.ACTION_POWER_DISCONNECTED_TEST";
	
	private static final String INTENT_SHUTDOWN = "com.garneria.SatTrackActivity.userexit";
	private static final String TAG = "POWERRECEIVER";
	
	/**
	 * 1000 ms * 60 * 5 = 300000 ms; it is used as the wake lock timeout, so the lock releases
	 * itself after five minutes without an explicit release.
	 */
	private static final long SCREEN_ON_TIME = 1000 * 60 * 5; // 5 minutes
	
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if(Config.usePowerManager)
        {
        	// The platform action is matched ignoring case, while the test action needs an exact
        	// match; either one leads to the same handling.
        	if( (action.compareToIgnoreCase(POWER_ON)==0) || (action.compareTo(POWER_ON_TEST)==0) )
        	{	
        		// A non-null SatTrackActivity.instance means the activity is already running, so a
        		// repeated power-connected event launches neither the services nor a second
        		// activity.
        		if (SatTrackActivity.instance == null)
        		{
					Hooks.getInstance().i("Starting services due to power event");
			    			
			    	ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackSyncService");
			    	ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackDuressService");
			    	ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackTrackingService");
			    	ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackUpdateService");
			    	
			    	// The Bluetooth and messaging services are launched only when
			    	// Config.enableAccessPoint is set; the four above are launched on every pass
			    	// through this branch.
			    	if (Config.enableAccessPoint)
			    	{
				    	ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackBluetoothService");
				    	ServiceLauncher.launchService(context, TAG, "com.garneria.sattrack", "SatTrackMessagingService");	
			    	}

					Intent fajax = new Intent(context, SatTrackActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is needed because the receiver's Context is not an
					// activity, so it cannot start an activity into an existing task.
					fajax.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(fajax);
        		}
			}
        	else if( (action.compareToIgnoreCase(POWER_OFF)==0) || (action.compareTo(POWER_OFF_TEST)==0) )
        	{
				Hooks.getInstance().i("Stopping services due to power event");
            	
				// The logout uses the stored PIN only while a HUD login is active, and it runs
				// before the shutdown broadcast goes out.
				if(TrackingCore.hudLoggedIn)
				{
					//log out
					TrackingService.hudLogin(TrackingCore.hudPin, false);
				}
						
				//send shutdown intent to all components
            	Intent i = new Intent(INTENT_SHUTDOWN);
	    		// The shutdown action goes to any receivers registered for it; the activity, if
	    		// running, is then finished directly.
	    		context.sendBroadcast(i);
	    			
	    		//if Track itself was running, close it
	    		if(SatTrackActivity.instance!=null)
					SatTrackActivity.instance.finish();
			}
			else if(action.compareToIgnoreCase("com.garneria.messaging.ACTION_MSG_RECEIVED")==0)
			{
				// Delegates to turnScreenOnForUI, which wakes the screen only when it is off and
				// then raises the activity.
				turnScreenOnForUI(context);
			}
			else if(action.compareToIgnoreCase("com.garneria.messaging.ACTION_MSG_RECEIVED")==0)
			{
				//don't turn the screen on if you don't have to
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if(pm.isScreenOn()==false)
					pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG).acquire(SCREEN_ON_TIME);

				//start the activity
				Intent fajax = new Intent(context, SatTrackActivity.class);
				
				if(SatTrackActivity.instance!=null)
				{
					//Bring the activity to the front (don't start new instance)
					Hooks.getInstance().i("Bring activity to the front as a result of a message being received");
					fajax.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					SatTrackActivity.instance.startActivity(fajax);
				}
				else
				{
					//Start new activity
					Hooks.getInstance().i("Starting activity as a result of a message being received");
					fajax.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(fajax);
				}	
			}
        }

        // This is a separate if, outside the usePowerManager test, so a sleep alert wakes the
        // screen and raises the UI even when power management is disabled.
        if(action.compareToIgnoreCase("com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT")==0)
        {
        	turnScreenOnForUI(context);
        }
	}
    
    
    /**
     * Takes a full wake lock that forces the screen on for SCREEN_ON_TIME, but only when the
     * screen is off, then starts SatTrackActivity; it is synchronized on this receiver instance.
     */
    private synchronized void turnScreenOnForUI(Context context)
    {
    	//don't turn the screen on if you don't have to
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// When the screen is already on, no wake lock is taken, so the screen's normal timeout
		// still applies.
		if(pm.isScreenOn()==false)
		{
			pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG).acquire(SCREEN_ON_TIME);
		}

		//bring ui to front
    	Intent fajax = new Intent(context, SatTrackActivity.class);
    	if(SatTrackActivity.instance!=null)
    	{
    		// With a live instance, REORDER_TO_FRONT moves that activity to the front instead of
    		// creating another, and the start goes through the activity itself.
    		fajax.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		SatTrackActivity.instance.startActivity(fajax);
    	}
    	else
    	{
    		// Without an instance, only the receiver Context is available, and it needs NEW_TASK
    		// to start an activity.
    		fajax.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(fajax);
    	}	
    }
}
