/*
 * Connects update actions from the web UI to the auto-updater. A popup confirmation starts
 * UpdateLauncherService, and a web-UI check request is forwarded to UpdateController. Both do
 * nothing while no controller instance exists.
 */
package com.garneria.sattrack.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garneria.autoupdate.UpdateController;
import com.garneria.autoupdate.UpdateLauncher;
import com.garneria.js.JavascriptInterface;
import com.garneria.sattrack.UpdateLauncherService;

public class UpdateLauncherImp extends UpdateLauncher implements JavascriptInterface {

    /**
     * Used to start the launcher service.
     */
    private Context appContext;

    public UpdateLauncherImp(Context app) {
        appContext = app;
    }

    /**
     * The browser lifecycle callbacks are empty because this bridge registers nothing that needs
     * releasing.
     */
    @Override
    public void onRegisteredWithBrowser() {
    }

    @Override
    public void onClose() {
    }

    /**
     * Triggered from the popup's ok button
     */
    @Override
    public void startUpdate() {
        Log.i("AutoUpdater", "Updater Popup Confirmed");
        if (UpdateController.getInstance() != null) {
            appContext.startService(new Intent(appContext, UpdateLauncherService.class));
        }
    }

    /**
     * Triggered from the WebUI
     */
    @Override
    public void updateCheck() {
        Log.i("AutoUpdater", "WebUI Initiated Update Check");
        if (UpdateController.getInstance() != null) {
            UpdateController.getInstance().UpdateCheck();
        }
    }
}
