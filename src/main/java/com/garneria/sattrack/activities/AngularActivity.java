/*
 * Hosts a full-screen WebView for a page served by a local web server the activity owns, and gives
 * that page a small JavaScript bridge named "reachgps". onCreate picks the start URL, starts the
 * server, sets up the WebView and starts three background services. The lifecycle methods hand off
 * to each other: onPause saves the current URL and stops the server, onResume restarts the server
 * if needed and reloads that URL, and onStop blanks the page. checkDevice runs on create, pause
 * and resume. It asks a remote host about this device on a worker thread and can replace the whole
 * task with DeviceRegistrationAlert.
 */
package com.garneria.sattrack.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garneria.generic.ServiceLauncher;
import com.garneria.generic.ui.BrowserClient;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.SatTrackEula;
import com.garneria.sattrack.ws.WebServer;
import com.garneria.trackingcore.tracking.DataTransfer;
import com.garneria.trackingcore.util.Config;

import java.io.IOException;

public class AngularActivity extends Activity {
    /**
     * Static, so every instance shares it. checkDevice's worker thread writes it through
     * setDeviceName, and its UI-thread runnable reads it.
     */
    private static String deviceName;
    /**
     * The URL loaded on every resume. onCreate sets it to the launch URL, and each onPause
     * replaces it with whatever the WebView is showing.
     */
    private String onResumeUrl;
    private WebView browser;
    /**
     * Only the page's reachgps.disable() sets this. It makes onPause broadcast a user exit, and
     * onResume clears it so a later ordinary pause does not broadcast.
     */
    private boolean disableOnPause = false;
    private WebServer ws;

    /**
     * Finishes the activity when sleep begins. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver sleepShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        runOnUiThread(new Runnable() {
            public void run() {
                new SatTrackEula(AngularActivity.this).display();
            }
        });

        String loadUrl;

        if (getIntent().hasExtra("HomePage")) {
            loadUrl = getIntent().getStringExtra("HomePage");
        }
        else {
            loadUrl = "http://localhost:23513/duress/index.html";
        }
        // Because of the permission argument, only senders holding that permission can deliver
        // this broadcast.
        registerReceiver(sleepShutdownReceiver, new IntentFilter("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN"), "com.garneria.sattrack.permission.APP_BROADCAST", null);

        ws = new WebServer(this, WebServer.WEBSERVER_DURESSAPP_PORT);
        try {
            // A failed start is only logged and the activity carries on. onResume tries again
            // whenever the server is not alive.
            ws.start();
        } catch (IOException e) {
            Hooks.instance.e("Failed to launch WebServer when creating activity", e);
        }

        // Must come before setContentView, or Android rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        browser = new WebView(this);
        setContentView(browser);

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAppCacheEnabled(true);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so it points into the app's own data
        // directory.
        browser.getSettings().setDatabasePath("/data/data/" + browser.getContext().getPackageName() + "/databases/");
        browser.getSettings().setLightTouchEnabled(true);

        browser.setWebViewClient(new BrowserClient());

        // helps to debug
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage cm)
            {
                Hooks.getInstance().uiDebug("AngularActivity JS console: "+cm.message());
                return super.onConsoleMessage(cm);
            }
        });

        // api exposed to the page as "reachgps":
        // reachgps.init() -- enables native updates in the angular app
        // reachgps.disable() -- finishes this activity and signals a user exit on pause
        browser.addJavascriptInterface(new Object()
        {
            // Called by the page over the bridge, off the UI thread. It sets BrowserClient's
            // shared static loaded flag, then runs a script on the UI thread that turns on the
            // page's nativeUpdates service.
            public void init()
            {
                if (!BrowserClient.browserLoaded) {
                    BrowserClient.browserLoaded = true;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        browser.loadUrl("javascript:angular.element(document.body).injector().get('nativeUpdates').enableUpdates()");
                    }
                });
            }


            // The flag is set before finish() is queued, so the onPause that finishing triggers
            // sends the user-exit broadcast.
            public void disable()
            {
                disableOnPause = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }, "reachgps");


        // A HomePage extra that holds null leaves onResumeUrl null, and then onResume loads
        // nothing.
        if (loadUrl != null) {
            onResumeUrl = loadUrl;
        }

        super.onCreate( savedInstanceState );

        // The three services are launched again on every creation, with "SatTrackActivity" passed
        // as the caller name.
        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack",
                "SatTrackSyncService");
        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack",
                "SatTrackTrackingService");
        ServiceLauncher.launchService(this, "SatTrackActivity", "com.garneria.sattrack",
                "SatTrackDuressService");
        checkDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();

        checkDevice();

        // Saved here because onStop next replaces the page with about:blank. Since onPause runs
        // first, the real page URL is what gets kept.
        if (browser.getUrl() != null) {
            this.onResumeUrl = browser.getUrl();
        }

        // The server is stopped while the activity is paused and restarted in onResume.
        ws.stop();

        if (disableOnPause) {
            sendBroadcast(new Intent("com.garneria.SatTrackActivity.userexit"));
        }
    }

    @Override
    protected void onStop() {
        Hooks.getInstance().i("TESTING: Activity stopped");
        browser.loadUrl("about:blank");
        super.onStop();
    }

    @Override
    protected void onResume() {
        checkDevice();
        disableOnPause = false;

        // Right after onCreate the server is still alive, so the first resume does not start it a
        // second time.
        if (!ws.isAlive()) {
            try {
                ws.start();
            } catch (IOException e) {
                Hooks.instance.e("Failed to launch WebServer when resuming activity", e);
            }
        }

        if (onResumeUrl != null) {
            browser.loadUrl(onResumeUrl);
        }

        super.onResume();
    }

    public WebView getBrowser() {
        return browser;
    }

    @Override
    protected void onDestroy() {
        browser.setWebViewClient(null);

        unregisterReceiver(sleepShutdownReceiver);
        super.onDestroy();
    }


    /**
     * The request carries the telephony device id. If the GET throws, deviceName keeps its earlier
     * value, which is null on the first check, so no redirect happens unless an earlier reply was
     * "nf" or "ERROR".
     */
    private void checkDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        final String request = Config.host + "/d.php?id="+tm.getDeviceId()+"&n=1";
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {
                    setDeviceName(DataTransfer.doHttpGet(request));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The answer is acted on from the UI thread, which does not wait for it
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only these two replies act. Any other reply, or null, leaves the
                        // activity as it is.
                        if("nf".equals(deviceName) || "ERROR".equals(deviceName)) {
                            Intent intentone = new Intent(AngularActivity.this,DeviceRegistrationAlert.class);
                            intentone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intentone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentone);
                            finish();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Public and static, so any code can set the value the next check compares.
     */
    public static void setDeviceName(String name) {
        deviceName = name;
    }

}
