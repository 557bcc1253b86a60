/*
 * Extends the shared DuressService with this app's icons, broadcast handling and a hardware-button
 * trigger. On create it registers receivers for duress state, job and browser, vibration feedback,
 * iKey setting and screen on/off broadcasts. It then claims audio focus so that, when the iKey is
 * enabled, media-button presses go to ButtonDuressTrigger. Duress broadcasts drive
 * TrackingService: an idle broadcast sends duress, retrying on a timer until tracking is running,
 * and an active broadcast resets it. onDestroy undoes each registration.
 */
package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.garneria.duressservice.DuressService;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.activities.AngularActivity;
import com.garneria.sattrack.jd.BrowserReceiver;
import com.garneria.trackingcore.TrackingService;

import java.util.Timer;
import java.util.TimerTask;

public class SatTrackDuressService extends DuressService implements AudioManager.OnAudioFocusChangeListener
{
	public static final String ikeySettingUpdatedIntent = "com.garneria.sattrack.IKEYSETTINGUPDATED";

	@Override
    public void onCreate()
    {		
        // These are set before super.onCreate so the icons are already in place while the base
        // class's onCreate runs.
        gfDuressReady = R.drawable.duress_ready;
        gfDuressActive = R.drawable.duress_active;
        gfDuressOff = R.drawable.duress_off;

        super.onCreate();
        
        receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garneria.SatTrackActivity.userexit");
        intentFilter.addAction(BROADCAST_DURESS_IDLE);
        intentFilter.addAction(BROADCAST_DURESS_ACTIVE);        
        registerAppReceiver(receiver, intentFilter);
        
        RegisterBrowserReceiver();

        IntentFilter vibrateOnDuressIF = new IntentFilter();
        vibrateOnDuressIF.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
        vibrateOnDuressIF.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
        registerAppReceiver(vibrateOnDuressReceiver, vibrateOnDuressIF);
        
        // The flag is loaded before audio focus is requested at the end of onCreate, since
        // requestAudioFocus claims focus only when the flag is true.
        loadiKeyEnabled();
        
        registerAppReceiver(ikeySettingUpdatedReceiver, new IntentFilter(ikeySettingUpdatedIntent));
                

        // Create an intent filter for the button duress trigger
        IntentFilter powerButtonIF = new IntentFilter();
        powerButtonIF.addAction(Intent.ACTION_SCREEN_OFF);
        powerButtonIF.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(powerButtonReceiver, powerButtonIF);

        // This must be set before the requestAudioFocus call below, which uses it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus
        requestAudioFocus();
    }
	
	private void registerAppReceiver(BroadcastReceiver appReceiver, IntentFilter filter)
	{
		// From Android 13 a receiver can be marked not exported so that only this app's own
		// broadcasts reach it; older versions lack the flag and use the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(appReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(appReceiver, filter);
	}

	private void loadiKeyEnabled()
	{
		// A missing setting reads as false, so the media-button trigger stays off until the
		// preference is written.
		ikeyEnabled = getSharedPreferences(SatTrackApp.duressAppPrefs, Context.MODE_PRIVATE).getBoolean("iKeyEnabled", false);
	}
	
	private BroadcastReceiver ikeySettingUpdatedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().compareTo(ikeySettingUpdatedIntent) == 0)
			{
				// The setting is reloaded first so requestAudioFocus sees the new value; turning
				// the setting off releases focus and the button receiver.
				loadiKeyEnabled();
				requestAudioFocus();
			}
		}
	};
	
	private BroadcastReceiver vibrateOnDuressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SharedPreferences prefs = context.getSharedPreferences(SatTrackApp.duressAppPrefs, Context.MODE_PRIVATE);			
			// Vibration defaults to on when the setting was never saved.
			boolean vibEnabled = prefs.getBoolean("vibrateOnDuress", true);
			if(vibEnabled)
			{
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);				
				// The pattern is delay, on, off, on in milliseconds. Triggered gives 0, 100, 50,
				// 100 and sent gives 0, 500, 250, 500, so a sent duress buzzes longer. A repeat
				// index of -1 plays it once.
				long[] pattern = new long[4];
				
				pattern[0] = 0;
				if(intent.getAction().compareToIgnoreCase("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED") == 0)
				{					
					pattern[1] = 100;
					pattern[2] = 50;
					pattern[3] = 100;
				}
				else if(intent.getAction().compareToIgnoreCase("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT") == 0)
				{
					pattern[1] = 500;
					pattern[2] = 250;
					pattern[3] = 500;
				}
				
				vibrator.vibrate(pattern, -1);
			}
		}
	};

	/**
	 * Runs on the timer until TrackingService.serviceState reads RUNNING, then sends duress once and
	 * cancels itself.
	 */
	private class StartupDuressTask extends TimerTask
	{
		public void run()
		{			
			// Polled every 500 ms. The first pass that sees tracking running sends duress once and
			// cancels the task so it cannot send again.
			if(TrackingService.serviceState == TrackingService.SERVICESTATE_RUNNING)
			{
				TrackingService.duress();
				cancel();
			}
		}
	}
    
	private BrowserReceiver browserReceiver;
	
    private void RegisterBrowserReceiver()
    {
		// The null check keeps the receiver from being registered twice, and unregistering resets
		// it so it can be registered again.
		if(browserReceiver == null)
		{
			browserReceiver = new BrowserReceiver();

			IntentFilter jobsFilter = new IntentFilter();
            jobsFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_NEW_JOB");
            jobsFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_REFRESH_BROWSER");
			// Only broadcasters holding the app broadcast permission can deliver to this receiver.
			registerReceiver(browserReceiver, jobsFilter, "com.garneria.sattrack.permission.APP_BROADCAST", null);
		}
    }
    
	private void UnregisterBrowserReceiver()
    {
		if(browserReceiver != null)
		{
			unregisterReceiver(browserReceiver);
			browserReceiver = null;
		}
    }
    
	@Override
    public void onDestroy()
	{
		UnregisterBrowserReceiver();
		unregisterReceiver(receiver);
		unregisterReceiver(ikeySettingUpdatedReceiver);
		unregisterReceiver(vibrateOnDuressReceiver);
        unregisterReceiver(powerButtonReceiver);

        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), ButtonDuressTrigger.class.getName()));
        audioManager.abandonAudioFocus(this);

		super.onDestroy();
	}    
    
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().compareTo("com.garneria.SatTrackActivity.userexit") == 0)
				Log.i("DURESS SERVICE", "User exit");
			else if (intent.getAction().compareTo(BROADCAST_DURESS_IDLE) == 0)
			{
				showApp();
			}
			else if (intent.getAction().compareTo(BROADCAST_DURESS_ACTIVE) == 0)
				showApp();
		}
		
        private void showApp()
        {
        	// Don't launch the app if it's in the foreground
        	SatTrackApp app = (SatTrackApp) SatTrackDuressService.this.getApplication();
        	// getForegroundActivity is null between one activity's pause and another's resume, so
        	// the app is opened only when none of its screens is in front.
        	if (app.getForegroundActivity() == null)
        	{
        		Intent iShowActivity = new Intent(getApplicationContext(), AngularActivity.class);
        		// Starting an activity from a service needs NEW_TASK; SINGLE_TOP reuses the
        		// activity if it is already on top.
        		iShowActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                iShowActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                SatTrackDuressService.this.startActivity(iShowActivity);
        	}
        }
        
	}

	private Receiver receiver;
	private ButtonDuressTrigger powerButtonReceiver = new ButtonDuressTrigger();
	private AudioManager audioManager;   // Audio Manager instance
    private boolean ikeyEnabled = false;
	
    @Override
	public void onAudioFocusChange(int focusChange)
	{
    	Hooks.getInstance().d("DuressButton: onAudioFocusChange");
    	
		// Any loss of focus, brief or permanent, triggers a new request so media-button presses
		// keep reaching the duress trigger.
		if (focusChange != AudioManager.AUDIOFOCUS_GAIN)
		{
			requestAudioFocus();
		}
	}

	private void requestAudioFocus()
	{
        // Each call first drops the button receiver and focus, so a disabled iKey leaves neither
        // held and an enabled one re-registers from a clean state.
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), ButtonDuressTrigger.class.getName()));
        audioManager.abandonAudioFocus(this);
                
		if(ikeyEnabled)
		{
			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			switch(result)
			{
				case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
			    	Hooks.getInstance().d("DuressButton: AudioManager.AUDIOFOCUS_REQUEST_FAILED");
			    	break;
				case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
			    	Hooks.getInstance().d("DuressButton: AudioManager.AUDIOFOCUS_REQUEST_GRANTED");
			        // The button receiver is registered only when focus is granted; on failure
			        // nothing is registered until requestAudioFocus runs again.
			        audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), ButtonDuressTrigger.class.getName()));
			        break;
                default:
                    break;
			}
		}
	}
    @Override
    protected void updateIntentFilter(boolean withSticky)
    {
        // The previous receiver is unregistered before it is replaced, so repeated calls leave
        // just one registered.
        if (duressEventReceiver != null) {
            unregisterReceiver(duressEventReceiver);
        }

        duressEventReceiver = new DuressEventReceiver();
        duressEventIntent = new IntentFilter();
        duressEventIntent.addAction(BROADCAST_DURESS_IDLE);
        duressEventIntent.addAction(BROADCAST_DURESS_ACTIVE);
        duressEventIntent.addAction(BROADCAST_OPEN_APP);
        duressEventIntent.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET");
        duressEventIntent.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
        registerAppReceiver(duressEventReceiver, duressEventIntent);
    }

	protected class DuressEventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			// An active broadcast resets duress in the tracking service, while an idle one sends
			// it.
			if (action.equals(DuressService.BROADCAST_DURESS_ACTIVE))
			{
                TrackingService.resetDuress();
			}
			else if (action.equals(DuressService.BROADCAST_DURESS_IDLE))
			{
				// Only send duress if the tracking service is actually running
				if (TrackingService.serviceState == TrackingService.SERVICESTATE_RUNNING)
					TrackingService.duress();
				else
				{
					// Tracking is not running yet, so a timer retries every 500 ms, after a 500 ms
					// delay, until StartupDuressTask can send.
					Timer startupDuressTimer = new Timer("StartupDuressTimer");
					startupDuressTimer.schedule(new StartupDuressTask(), 500, 500);
				}
			}
			else if(action.equals("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET"))
			{
				duressNoteState = DURESS_IDLE;
				duressNotifier.update();
			}
			else if(action.equals("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED"))
			{
				duressNoteState = DURESS_ACTIVE;
				duressNotifier.update();
			}
            else if (action.equals(DuressService.BROADCAST_OPEN_APP))
            {
                Intent showActivity = new Intent(context, AngularActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing AngularActivity to the front and
                // drops anything above it instead of stacking a new copy.
                showActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(showActivity);
            }
        }
    }
}
