/*
 * Keeps an application-wide record of which activities exist and which one is in the foreground,
 * and starts four named services through ServiceLauncher when the process starts. The record is
 * fed by the activity lifecycle callbacks that the app registers on itself. The list and the
 * foreground field are static and guarded by the list's lock, so any service in the process can
 * ask whether a screen is showing or finish every open screen.
 */
package com.garneria.sattrack;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garneria.generic.ServiceLauncher;
import com.garneria.gentest.Hooks;

import java.util.Iterator;
import java.util.Vector;

public class SatTrackApp extends Application implements Application.ActivityLifecycleCallbacks
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		ServiceLauncher.launchService(this, "SatTrackApplication", "com.garneria.sattrack", "SatTrackSyncService");
		ServiceLauncher.launchService(this, "SatTrackApplication", "com.garneria.sattrack", "SatTrackTrackingService");
		ServiceLauncher.launchService(this, "SatTrackApplication", "com.garneria.sattrack", "SatTrackDuressService");
		ServiceLauncher.launchService(this, "SatTrackApplication", "com.garneria.sattrack", "SatTrackUpdateService");
	}
	
	@Override
	public void onTerminate()
	{
		unregisterActivityLifecycleCallbacks(this);
		// The callbacks are unregistered first so that finishing activities does not feed destroy
		// callbacks back into the list while it is being walked and cleared.
		finishAllActivities();
		super.onTerminate();
	}
		
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		// The check keeps one entry per activity even if the callback fires twice for the same
		// instance.
		if(!aliveActivities.contains(activity))
		{
			aliveActivities.add(activity);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		if(aliveActivities.contains(activity))
		{
			aliveActivities.remove(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		synchronized(aliveActivities)
		{
			// The field is cleared only when the paused activity is the one recorded, so a late
			// pause from an older activity cannot wipe a newer foreground entry.
			if(activity == foregroundActivity)
			{
				Hooks.getInstance().uiDebug(activity.getComponentName() + " is no longer the foreground activity");				
				foregroundActivity = null;
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		synchronized(aliveActivities)
		{
			if(activity != foregroundActivity)
			{
				Hooks.getInstance().uiDebug("Setting forground activity to " + activity.getComponentName());
				foregroundActivity = activity;
			}
		}
	}

	@Override
	public void onActivityStarted(Activity activity)
	{}

	@Override
	public void onActivityStopped(Activity activity)
	{}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{}	
	
	private static Vector<Activity> aliveActivities = new Vector<Activity>();  
	private static Activity foregroundActivity = null;
	
	public void finishAllActivities()
	{
		Iterator<Activity> i = aliveActivities.iterator();
		
		while(i.hasNext())
		{
			Activity alive = i.next();
			alive.finish();
		}
		
		aliveActivities.removeAllElements();
	}	
	
	public Activity getForegroundActivity() 
	{
		synchronized(aliveActivities)
		{
			return foregroundActivity;
		}
	}

	public int getRegisteredActivityCount()
    {
		synchronized(aliveActivities)
		{
			return aliveActivities.size();
		}
	}

    /**
     * Name of the SharedPreferences file from which the duress service reads its iKeyEnabled and
     * vibrateOnDuress settings.
     */
    public static final String duressAppPrefs = "duressapp-prefs";
}
