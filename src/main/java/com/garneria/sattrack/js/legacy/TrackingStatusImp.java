package com.garneria.sattrack.js.legacy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garneria.generic.ServiceLauncher;
import com.garneria.js.JavascriptInterface;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.js.functionality.NativeUtils;
import com.garneria.js.functionality.legacy.LegacyTrackingStatus;
import com.garneria.messaging.MessagingService;
import com.garneria.sattrack.SatTrackBluetoothService;
import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.tripstatus.TripStatus;
import com.garneria.trackingcore.util.Config;

/**
 * Tracking status screen
 * <p/>
 * Gets various status updates to the browser using the status bar
 */
public class TrackingStatusImp extends LegacyTrackingStatus implements JavascriptInterface {

    private Context appContext;
    private DetailedGPSReceiver detailedGpsReceiver;
    private StatusReceiver statusReceiver;
    private SleepEventReceiver sleepReceiver;
    private DuressReceiver duressReceiver;

    private TelephonyManager telManager;
    private PhoneStateListener phoneStateListener;

    public TrackingStatusImp(Context c) {
        appContext = c;
    }

    public enum ST_FEATURES {
        MESSAGING,
        POWER_MONITOR,
        BLUETOOTH_SPEAKERS
    }

    /**
     * Last detailed location update from the GPS
     */
    private Location lastLocation;

    /**
     * Last number of satellites in use
     */
    private String satCount = "0";

    /**
     * Receiver for advanced GPS info
     */
    private class DetailedGPSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle b = intent.getExtras();

            if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS_DETAILED") == 0) {
                Log.v("GPS Detailed", intent.getStringExtra("shortdesc"));

                int level = b.getInt("level");
                String statusText = intent.getStringExtra("shortdesc");
                lastLocation = intent.getParcelableExtra("location");

                detailedGpsUpdate(level, statusText);
            }
        }
    }

    /**
     * Handles various status updates
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle b = intent.getExtras();
            if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS") == 0) {
                int level = b.getInt("level");
                String statusText = intent.getStringExtra("shortdesc");
                if (lastLocation != null) {
                    detailedGpsUpdate(level, statusText);
                } else {
                    setGpsStatus(level, statusText);
                }
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS") == 0) {
                int level = b.getInt("level");
                satCount = b.getString("shortdesc");
                setGpsSats(level, satCount);
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS") == 0) {
                String mode = intent.getStringExtra("shortdesc");
                setGpsMode(mode);
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS") == 0) {

                // so that we can use the android notification for GSM connection type
                hideStatusItem("gsm-connection-type");

                int level = b.getInt("level");
                setGsmStatus(level, intent.getStringExtra("shortdesc"));
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_NAME") == 0) {
                int level = b.getInt("level");
                setDeviceNameStatus(level, intent.getStringExtra("shortdesc"));
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_ID") == 0) {
                int level = b.getInt("level");
                setDeviceIdStatus(level, intent.getStringExtra("shortdesc"));
            } else if (action.compareTo(Intent.ACTION_BATTERY_CHANGED) == 0) {
                //get the current battery level
                int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                //get the threshold for when the battery should close
                int threshold = Config.batteryMin;
                setBatteryStatus(level, threshold);
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT") == 0) {

                int level = b.getInt("level");
                setLastReportStatus(level, intent.getStringExtra("shortdesc"));

            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT") == 0) {

                int level = b.getInt("level");
                setNextReportStatus(level, intent.getStringExtra("shortdesc"));
            }
        }
    }

    /**
     * Combines the GPS level/description with sats and location
     *
     * @param level Level of GPS
     * @param shortdesc Short description of GPS status
     */
    private void detailedGpsUpdate(int level, String shortdesc) {
        double lat = lastLocation.getLatitude();
        double lon = lastLocation.getLongitude();
        double alt = lastLocation.getAltitude();
        float bearing = lastLocation.getBearing();
        float accuracy = lastLocation.getAccuracy();
        float speed = lastLocation.getSpeed();
        setGpsDetailedStatus(level, shortdesc, satCount, lat, lon, alt, bearing, accuracy, speed);
    }

    /**
     * Handles duress events
     */
    private class DuressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED") == 0) {
                setSlideId("duress");
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT") == 0) {
                if (isInitialStickyBroadcast()) {
                    // ignore
                } else {
                    setDuressSuccess();
                }
            } else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET") == 0) {
                // tell webui that the duress event is cancelled
                if (JavascriptInterfaceBundle.getInstance() != null) {
                    JavascriptInterfaceBundle.getInstance().invokeJavascript("main.duressMode = false");
                }
                setSlideId("home");
            }
        }
    }

    static private boolean registeredDuress = false;

    /**
     * This is called by any class that implements JSM to notify of browser registration.
     */
    public void onRegisteredWithBrowser() {
        statusReceiver = new StatusReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_ID");
        iFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_NAME");
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        appContext.registerReceiver(statusReceiver, iFilter);


        sleepReceiver = new SleepEventReceiver();
        IntentFilter sFilter = new IntentFilter();
        sFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT");
        sFilter.addAction("com.garneria.sattrack.broadcasts.EVENT_SLEEP_BEGIN");
        sFilter.addAction("com.garneria.sattrack.broadcasts.EVENT_SLEEP_CANCEL");
        appContext.registerReceiver(sleepReceiver, sFilter);

        // this is static, since we dont want to register this on refresh;
        // it stays registered until the page closes
        if (registeredDuress == false) {
            duressReceiver = new DuressReceiver();
            IntentFilter dFilter = new IntentFilter();
            dFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
            dFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
            dFilter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET");
            appContext.registerReceiver(duressReceiver, dFilter);

            registeredDuress = true;
        }

    }

    /**
     * This is called by any class that implements JSM to notify of browser's exit.
     * <p/>
     * It is required so that we can unregister the receiver.
     */
    public void onClose() {
        if (duressReceiver != null) {
            appContext.unregisterReceiver(duressReceiver);
            duressReceiver = null;
            registeredDuress = false;
        }
        if (detailedGpsReceiver != null) {
            appContext.unregisterReceiver(detailedGpsReceiver);
            detailedGpsReceiver = null;
        }
        if (statusReceiver != null) {
            appContext.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        if (sleepReceiver != null) {
            appContext.unregisterReceiver(sleepReceiver);
            sleepReceiver = null;
        }
        if (phoneStateListener != null && telManager != null) {
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            telManager = null;
        }
    }

    /**
     * This is called any time the status bar needs to be refreshed
     */
    public void refresh() {

        // stop the receiving all events
        resetReceivers();

        // initialize all the receivers again
        // this will trigger the current values to flow into the browser
        onRegisteredWithBrowser();

    }

    /**
     * This is called when the duress event is activated from the WebUI
     */
    public void startDuress() {
        TrackingService.duress();
    }

    /**
     * this function will handle the Duress reset event
     */
    public void resetDuress() {
        TrackingService.resetDuress();
        setSlideId("home");
    }

    /**
     * Detailed GPS status is requested when the status tab is active,
     * and turned off as soon as the status tab is no longer visible
     */
    public void detailedStatus() {

        Log.v("current_slide", NativeUtils.current_slide);

        // See if they are watching status tab
        if (NativeUtils.current_slide.compareTo("status") == 0) {

            // Register a status receiver
            if (detailedGpsReceiver == null) {
                detailedGpsReceiver = new DetailedGPSReceiver();
                appContext.registerReceiver(detailedGpsReceiver,
                        new IntentFilter("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS_DETAILED"));
            }

            // Start sending them events
            Broadcaster.enableDetailedGpsUpdates(true, this);
            registerSignalReceiver();
        } else {

            // Stop receiving detailed events
            if (detailedGpsReceiver != null) {
                appContext.unregisterReceiver(detailedGpsReceiver);
                detailedGpsReceiver = null;
            }

            Broadcaster.enableDetailedGpsUpdates(false, this);

            // Stop monitoring signal
            if (phoneStateListener != null) {
                telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
                telManager = null;
            }
        }
    }

    private void registerSignalReceiver() {
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    int sig = signalStrength.getGsmSignalStrength();
                    double perc = 0;
                    if (signalStrength.isGsm()) {
                        // No conversion needed
                    } else {
                        // No conversion needed
                    }
                    // 99 means unknown signal strength
                    if (sig == 99) {
                        sig = 0;
                    }
                    perc = ((double) sig / 32.0) * 100.0;
                    sig = (int) Math.round(perc);
                    setGsmSignalStatus(sig);
                }
            };
            telManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Resets all the receivers
     * <p/>
     * Used for manually refreshing the status bar
     */
    public void resetReceivers() {
        if (detailedGpsReceiver != null) {
            appContext.unregisterReceiver(detailedGpsReceiver);
            detailedGpsReceiver = null;
        }
        if (statusReceiver != null) {
            appContext.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        if (sleepReceiver != null) {
            appContext.unregisterReceiver(sleepReceiver);
            sleepReceiver = null;
        }

    }

    /**
     * Receives sleep and sleep-alert broadcasts
     */
    private class SleepEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT") == 0) {

                showSleepAlertPrompt();

            } else if (action.compareTo("com.garneria.sattrack.broadcasts.EVENT_SLEEP_BEGIN") == 0) {

                shuttingDownForSleep();

            } else if (action.compareTo("com.garneria.sattrack.broadcasts.EVENT_SLEEP_CANCEL") == 0) {

                handleSleepCancelled();
            }

        }
    }

    /**
     * The user has confirmed that they want the app to shut down.
     * Send the sleep broadcast.
     */
    public void confirmSleep() {
        Intent i = new Intent();
        i.setAction("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN");
        appContext.sendBroadcast(i);
    }

    /**
     * User has cancelled 'sleep' shutdown.
     */
    public void cancelSleep() {
        Intent i = new Intent();
        i.setAction("com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL");
        appContext.sendBroadcast(i);
    }

    /**
     * Flashes the device LED through a lights-only notification.
     */
    protected void doFlashLED() {

        NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(154); // 154 identifies the notification so it can be replaced

        Notification notification = new Notification();
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLACK;
        notification.ledOffMS = 10000;
        notification.ledOnMS = 300;

        // and finally.... start the notification
        mNotificationManager.notify(154, notification);
    }

    /**
     * This function is overridden so that we can access the keepTrackingWhenSleepShutdownDlgIgnored
     * config option.
     */
    protected boolean trackWhenSleepDlgIgnored() {

        return Config.keepTrackingWhenSleepShutdownDlgIgnored;
    }

    public void confirmRadioCheck() {
        // Not used
    }

    /**
     * Start TrackingService for HUD mode
     *
     * @param pin      User pin
     * @param pinLogin login flag passed on to TrackingService
     */
    public void doHudLogin(String pin, boolean pinLogin) {
        TrackingService.hudLogin(pin, pinLogin);

        // restart the trip
        if (TripStatus.instance != null) {
            TripStatus.restartTrip();
        }
    }

    public void enableFeature(String feature) {

        if (feature == null) {
            TrackingService.getHooks().detailedDebugMessage("TrackingStatus null feature received");
        } else {

            TrackingService.getHooks().detailedDebugMessage("TrackingStatus enabling feature:  " + feature);

            ST_FEATURES st;
            try {
                st = ST_FEATURES.valueOf(feature);
            } catch (IllegalArgumentException e) {
                TrackingService.getHooks().detailedDebugMessage("TrackingStatus enableFeature - " + feature + " not found");
                return;
            }

            switch (st) {
                case MESSAGING:
                    if (MessagingService.serviceState != MessagingService.SERVICESTATE_RUNNING) {
                        ServiceLauncher.launchService(TrackingService.instance, "SatTrackActivity", "com.garneria.sattrack", "SatTrackMessagingService");
                    }
                    break;
                case POWER_MONITOR:
                    Config.usePowerManager = true;
                    break;
                case BLUETOOTH_SPEAKERS:
                    if (SatTrackBluetoothService.serviceState != SatTrackBluetoothService.SERVICESTATE_RUNNING) {
                        ServiceLauncher.launchService(TrackingService.instance, "SatTrackActivity", "com.garneria.sattrack", "SatTrackBluetoothService");
                    }
                    break;
                default:
                    TrackingService.getHooks().detailedDebugMessage("TrackingStatus enableFeature - using default switch:  " + feature + " not found");
                    break;
            }
        }
    }
}
