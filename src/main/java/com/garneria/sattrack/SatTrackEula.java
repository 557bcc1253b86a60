/*
 * Shows a license dialog once for each app version. The key is built from the package's
 * versionName and versionCode, and acceptance is stored as a boolean under that key in the default
 * shared preferences. Accepting the dialog records the key. Refusing it stops four named services
 * through ServiceLauncher, cancels all of the app's notifications and finishes the host activity.
 * The dialog text is read line by line from the "EULA" asset.
 */
package com.garneria.sattrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.garneria.generic.ServiceLauncher;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class SatTrackEula
{
    /**
     * Prefix of the preference key. The rest of the key is the version name and code, so each
     * release gets its own acceptance flag.
     */
    private String EULA_PREFIX = "eula_";

    private Activity mActivity;

    public SatTrackEula(Activity context)
    {
        mActivity = context;
    }

    /**
     * Looks up this package's PackageInfo. On NameNotFoundException the stack trace is printed and
     * null is returned.
     */
    private PackageInfo getPackageInfo()
    {
        PackageInfo pi = null;
        try
        {
            pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return pi;
    }

    public void display()
    {
        PackageInfo versionNo = getPackageInfo();
        // For example, versionName "1.2" with versionCode 5 gives "eula_1.2-5". A new version
        // yields a key that has not been stored yet, so the dialog appears again.
        final String eulaKey = EULA_PREFIX + versionNo.versionName + "-" + versionNo.versionCode;

        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The default of false means that a fresh install, or any version not yet accepted, shows
        // the dialog.
        final boolean hasShown = preference.getBoolean(eulaKey, false);

        if (!hasShown)
        {
            // Because setCancelable(false) is set, back or an outside touch cannot dismiss the
            // dialog, so the user must pick accept or refuse.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getText(R.string.eula_title) + " " + versionNo.versionName)
                    .setMessage(readEula(mActivity))
                    .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            // Storing true under this version's key makes later display() calls
                            // for the same version skip the dialog. apply() writes asynchronously.
                            SharedPreferences.Editor editor = preference.edit();
                            editor.putBoolean(eulaKey, true);
                            editor.apply();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // On refusal, the duress, tracking, sync and update services are
                            // stopped one by one before notifications are cleared and the activity
                            // closes.
                            ServiceLauncher.killService(mActivity, "SatTrackActivity",
                                    "com.garneria.sattrack", "SatTrackDuressService");

                            ServiceLauncher.killService(mActivity, "SatTrackActivity",
                                    "com.garneria.sattrack", "SatTrackTrackingService");

                            ServiceLauncher.killService(mActivity, "SatTrackActivity",
                                    "com.garneria.sattrack", "SatTrackSyncService");

                            ServiceLauncher.killService(mActivity, "SatTrackActivity",
                                    "com.garneria.sattrack", "SatTrackUpdateService");

                            NotificationManager notificationManager = (NotificationManager) mActivity
                                    .getSystemService(mActivity.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();

                            mActivity.finish();
                        }
                    }).setCancelable(false);

            builder.create().show();
        }
    }

    /**
     * Appends each line followed by '\n', including after the last line. On IOException it returns
     * whatever was read so far, which is empty if the open failed. The reader is closed in finally
     * on both paths.
     */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        StringBuilder buffer = new StringBuilder();
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
            String line;
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return buffer;
        } finally {
            closeStream(in);
        }
    }

    /**
     * Does nothing for a null stream, and ignores errors raised by close.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    private static final String ASSET_EULA = "EULA";
}
