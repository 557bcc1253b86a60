/*
 * Launches the installer for a downloaded update. onHandleIntent runs launch(), which loads the
 * UpdateItem status from the UpdateController singleton. If the recorded file exists, it opens the
 * file as an Android package. Otherwise it shows AlertActivity. Any exception is logged and not
 * rethrown.
 */
package com.garneria.sattrack;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garneria.autoupdate.UpdateController;
import com.garneria.autoupdate.UpdateItem;
import com.garneria.sattrack.activities.AlertActivity;

import java.io.File;

public class UpdateLauncherService extends IntentService {

    public UpdateLauncherService() {
        // The string passed to super names the IntentService's worker thread.
        super("Auto update");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        launch();
    }

    private void launch()
    {
        try
        {
            Log.i("AutoUpdater", "Launched Installer started");

            UpdateItem updateitem = UpdateController.getInstance().LoadStatus();
            Log.i("AutoUpdater", "Launching : " + updateitem.DownloadedFileName);

            File file = new File(updateitem.DownloadedFileName);

            // If the file is gone, the user is sent to AlertActivity instead of the installer.
            if (file.exists())
            {
                Intent incall = new Intent(Intent.ACTION_VIEW);
                // The package-archive MIME type routes the file URI to the system package
                // installer.
                incall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // A service has no activity task, so NEW_TASK is required to start an activity
                // from it.
                incall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(incall);
                Log.i("AutoUpdater","Launched Installer Completed");
            }
            else
            {
                Log.i("AutoUpdater","File not found, user deleted");
                Intent intent = new Intent(this, AlertActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            // Any failure from loading the status through to starting the activity ends here. It
            // is only logged, and the service returns normally.
            Log.e("AutoUpdater", "Failed Launching Updater",ex );
        }
    }
}
