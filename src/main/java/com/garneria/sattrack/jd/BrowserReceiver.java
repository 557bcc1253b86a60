/*
 * Logs which of two broadcast actions arrived, then interrupts the sync controller so that it
 * syncs now.
 */
package com.garneria.sattrack.jd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garneria.gentest.Hooks;
import com.garneria.sync.SyncController;

/**
 * Broadcast receiver that wakes the sync controller on new-job and browser refresh broadcasts
 */
public class BrowserReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context appContext, Intent intent) {

        if (intent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_NEW_JOB") == 0) {
            Hooks.getInstance().i("New jobs available - starting sync");
        } else if (intent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_REFRESH_BROWSER") == 0) {
            Hooks.getInstance().i("Refresh requested - starting sync");
        }
        // The interrupt runs for any action delivered here, not only the two logged ones, and is
        // skipped when no controller exists.
        if (SyncController.getInstance() != null)
            SyncController.getInstance().interrupt();
    }
}
