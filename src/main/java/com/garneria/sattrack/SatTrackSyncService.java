/*
 * Sync service for this app. It stops itself on the user-exit broadcast. While it is alive it
 * posts a sticky SERVICE_ACTIVE broadcast, so receivers registered later can still see that it is
 * running. onCreate registers the receiver and posts the sticky broadcast, and onDestroy undoes
 * both before the base teardown.
 */
package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garneria.generic.SyncService;

public class SatTrackSyncService extends SyncService
{
    /**
     * Same action string as the one the messaging, tracking and update services listen for, so one
     * broadcast shuts them all down.
     */
    public static final String SHUTDOWN_BROADCAST = "com.garneria.SatTrackActivity.userexit";
    public static final String SYNCSERVICE_ACTIVE = "com.garneria.sattrack.SatTrackSyncService.SERVICE_ACTIVE";
    private ShutdownReciever receiver;
    private Intent serviceActiveIntent;


    @Override
    protected String getSyncServiceId()
    {
        // Identifier the SyncService base class asks for through this override.
        return "SatTrackSyncService";
    }


    public void onCreate()
    {
        super.onCreate();

        receiver = new ShutdownReciever();
        registerReceiver(receiver, new IntentFilter(SHUTDOWN_BROADCAST));

        // The null check means at most one sticky broadcast is posted for each service instance.
        if (serviceActiveIntent == null)
        {
            serviceActiveIntent = new Intent(SYNCSERVICE_ACTIVE);
            sendStickyBroadcast(serviceActiveIntent);
        }
    }

    public void onDestroy()
    {
        unregisterReceiver(receiver);

        if (serviceActiveIntent != null)
        {
            // Removing the sticky broadcast stops later registrants from seeing the service as
            // active. Clearing the field lets a later onCreate post it again.
            removeStickyBroadcast(serviceActiveIntent);
            serviceActiveIntent = null;
        }

        super.onDestroy();
    }

    private class ShutdownReciever extends BroadcastReceiver
    {
        public void onReceive(Context ctx, Intent intent)
        {
            if (intent.getAction().compareTo(SHUTDOWN_BROADCAST) == 0)
            {
                // Stops only while instance is set and serviceState is RUNNING.
                if (instance != null && serviceState == SERVICESTATE_RUNNING)
                {
                    Log.i("SYNCSERVICE", "User exit");
                    stopSelf();
                }
            }
        }
    }
}
