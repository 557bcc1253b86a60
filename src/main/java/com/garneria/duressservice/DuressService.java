/*
 * Runs an Android service that keeps one ongoing notification showing the duress state and relays
 * duress broadcasts to TrackingService. onCreate registers a DuressEventReceiver and posts the
 * idle notification. An incoming DURESS_IDLE broadcast triggers TrackingService.duress(), polling
 * every 500 ms until that service is running, and DURESS_ACTIVE resets it. The sattrack reset and
 * triggered broadcasts change duressNoteState, and DuressNotifier.update() redraws the
 * notification from it. State lives in static fields, so other code reads it without a service
 * reference.
 */
package com.garneria.duressservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.test.TestHooks;

import java.util.Timer;
import java.util.TimerTask;

public class DuressService extends Service {
	
	/**
	 * Set to RUNNING in onCreate, then SHUTTINGDOWN and SHUTDOWN in onDestroy; onDestroy tears
	 * down only when RUNNING, so a repeated call does nothing.
	 */
	public static int serviceState = DuressService.SERVICESTATE_SHUTDOWN;

	public static DuressService instance;
	
	public static final int SERVICESTATE_RUNNING     = 0;
	public static final int SERVICESTATE_SHUTTINGDOWN = 1;
	public static final int SERVICESTATE_SHUTDOWN         = 2;
	
	/**
	 * Chooses the notification content: ACTIVE shows the sent text and icon, IDLE shows the ready
	 * text and icon.
	 */
	public static int duressNoteState = DuressService.DURESS_OFF;
	public static int duressState = DuressService.DURESS_OFF;

	public static final int DURESS_OFF  = 0;
	public static final int DURESS_IDLE = 1;
	public static final int DURESS_ACTIVE = 2;
	/**
	 * Used as drawable resource ids, both as the small icon and decoded as the large icon.
	 */
	protected static int gfDuressOff;
	protected static int gfDuressReady;
	protected static int gfDuressActive;
	
	public static TestHooks hooks;
	
	public static String BROADCAST_DURESS_OFF = "com.garneria.duressservice.DURESS_OFF";
	public static String BROADCAST_DURESS_IDLE = "com.garneria.duressservice.DURESS_IDLE";
	public static String BROADCAST_DURESS_ACTIVE = "com.garneria.duressservice.DURESS_ACTIVE";
	public static String BROADCAST_OPEN_APP = "com.garneria.duressservice.OPEN_APP";
	
	private static final String STRING_DURESS_ACTIVE = "Duress Sent";
	private static final String STRING_DURESS_INACTIVE = "Tap to open Reach Duress";
	
	protected DuressNotifier duressNotifier;
	
	protected IntentFilter duressEventIntent;
	protected BroadcastReceiver duressEventReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		serviceState = SERVICESTATE_RUNNING;
		Log.i("DURESS SERVICE", "Started up");
		instance = this;
		
		// The notifier must exist before update() below and before any broadcast reaches the
		// receiver, which calls it.
		duressNotifier = this.new DuressNotifier(this);
		updateIntentFilter(false);
		duressNoteState = DURESS_IDLE;
		duressNotifier.update();

		super.onCreate();
	}
	
	/**
	 * Unregisters any earlier receiver before registering a new one, so at most one
	 * DuressEventReceiver is registered at a time.
	 */
	protected void updateIntentFilter(boolean withSticky) {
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
		registerReceiver(duressEventReceiver, duressEventIntent);
	}
	
	/**
	 * With no hooks set, returns a fresh no-op TestHooks on each call, so callers never need a
	 * null check.
	 */
	public static TestHooks getHooks() {
		return (hooks != null ? hooks : new TestHooks() {});
	}
	
	public void onDestroy()  {
		if (serviceState == SERVICESTATE_RUNNING) {
			serviceState = SERVICESTATE_SHUTTINGDOWN;			

			// Must match the registration made in onCreate; unregistering a receiver that is not
			// registered throws.
			unregisterReceiver(duressEventReceiver);
			if (hooks != null)
				hooks.shutdown();
			hooks = null;
			instance=null;
			
			serviceState = SERVICESTATE_SHUTDOWN;
			duressNoteState = DURESS_OFF;
			super.onDestroy();
			Log.i("DURESS SERVICE", "Destroyed");
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i("DURESS SERVICE", "Start command");
    	if (hooks != null)
    		hooks.gotStartCommand();
    	// Asks the system to recreate the service after it is killed.
    	return START_STICKY;
    }
	
    private class StartupDuressTask extends TimerTask {
    	// Polls until the tracking service is running, then sends the duress
    	// signal and stops.
		@Override
		public void run() {
			// Runs first after 500 ms and then every 500 ms; cancel() removes only this task from
			// its timer.
			if (TrackingService.serviceState == TrackingService.SERVICESTATE_RUNNING) {
				TrackingService.duress();
				cancel();
			}
		}
    
    }
    
	protected class DuressEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Each action string must also be added in updateIntentFilter, or its broadcast never
			// arrives here.
			if (action.equals(BROADCAST_DURESS_ACTIVE)) {
				TrackingService.resetDuress();
			}
			else if (action.equals(BROADCAST_DURESS_IDLE)) {
				if (TrackingService.serviceState == TrackingService.SERVICESTATE_RUNNING) 
					TrackingService.duress();
				else {
					// Each such broadcast creates its own timer and task.
					Timer startupDuressTimer = new Timer("StartupDuressTimer");
					startupDuressTimer.schedule(new StartupDuressTask(), 500, 500);
				}
			}
			else if (action.equals("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET")) {
				// These two actions only change and redraw the notification; they do not call
				// TrackingService.
				duressNoteState = DURESS_IDLE;
				duressNotifier.update();
			}
			else if (action.equals("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED")) {
				duressNoteState = DURESS_ACTIVE;
				duressNotifier.update();
			}
			else if (action.equals(BROADCAST_OPEN_APP)) {
				// Not handled
			}
				
		}
		
		
	}
	
	protected class DuressNotifier {

		Context context;
		Resources res;
		NotificationManager manager;
		
		public DuressNotifier(Context context) {
			this.context = context;
			this.res = context.getResources();
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		public void update() {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setContentTitle("Reach Duress");
			
			// For DURESS_OFF neither branch runs, so no text or icon is set.
			if (duressNoteState == DURESS_ACTIVE) {
				builder.setContentText(STRING_DURESS_ACTIVE);
				builder.setTicker(STRING_DURESS_ACTIVE);
				builder.setSmallIcon(gfDuressActive);
				builder.setLargeIcon(BitmapFactory.decodeResource(res, gfDuressActive));
			}
			else if (duressNoteState == DURESS_IDLE) {
				builder.setContentText(STRING_DURESS_INACTIVE);
				builder.setTicker(STRING_DURESS_INACTIVE);
				builder.setSmallIcon(gfDuressReady);
				builder.setLargeIcon(BitmapFactory.decodeResource(res, gfDuressReady));
			}
			
			// Tapping the notification sends BROADCAST_OPEN_APP, which the receiver registers for
			// but takes no action on.
			Intent notificationIntent = new Intent(BROADCAST_OPEN_APP);
		    PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
		    builder.setContentIntent(contentIntent);
			// Ongoing, so the user cannot swipe the notification away.
			builder.setOngoing(true);
			
			Notification note = builder.build();
		    // The fixed id 100 makes each update replace the same notification instead of adding
		    // another.
		    manager.notify(100, note);
		}
	}
	
}
