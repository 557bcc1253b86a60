package com.garneria.trackingcore.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.tracking.DataTransfer;
import com.garneria.trackingcore.tracking.TrackingCore;

/**
 * Process-wide static device state, shared by every caller.
 */
public final class Device {

    public static String deviceId;
    private static String deviceName;
    private static int batteryLevel;
    private static PowerManager.WakeLock wakeLock;
    private static BroadcastReceiver batteryLevelReceiver;

    /**
     * Acquires a partial wake lock that keeps the CPU awake until released.
     *
     * @param context context used to reach the power service
     */
    public static void acquireWakeLock(Context context) {
        // The null check makes repeated calls no-ops, so at most one lock is held. A single
        // release frees it.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.TAG);
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Cleared so the next acquire creates and takes a fresh lock.
            wakeLock = null;
        }
    }

    /**
     * Blocks until an IMEI and a first battery reading are available. Requires
     * TrackingService.instance to be set. Must not run on the main thread, because the battery
     * receiver is delivered there and could never wake the wait.
     */
    public static void init() {
        ResetDeviceName();

        // Use the IMEI as device id, retrying until it is available.
        while (deviceId == null) {
            TelephonyManager telephonyManager = (TelephonyManager)TrackingService.instance.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = null;
                try {
                    // Polls once a second. An interrupt is swallowed, so the loop continues until
                    // an id is found.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (deviceId.compareTo("000000000000000") == 0)
            deviceId = "123456783648138";

        // Broadcast only after deviceId holds its final value.
        Broadcaster.broadcastID();

        // Battery level: wait until the first battery broadcast has arrived
        batteryLevel = -1;
        batteryLevelReceiver = new BatteryLevelReceiver();
        // The monitor is held from registering until wait() releases it. This means the receiver's
        // notify cannot run before the wait begins.
        synchronized (batteryLevelReceiver) {
            TrackingService.instance.registerReceiver(batteryLevelReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            try {
                batteryLevelReceiver.wait();
            } catch (Exception e) {
            }
        }
    }

    public static void Destroy() {
        // Requires init() to have registered the receiver first.
        TrackingService.instance.unregisterReceiver(batteryLevelReceiver);

        // Back to -1, so the next init() waits for a fresh reading.
        batteryLevel = -1;
        batteryLevelReceiver = null;
        deviceId = null;

        ResetDeviceName();
    }

    public final static synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    public final static synchronized void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    private final static class BatteryLevelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = -1;
            try {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                if (rawlevel >= 0 && scale > 0) {
                    // Converts to a percentage, for example level 45 with scale 50 gives 90.
                    // Missing or invalid extras leave -1.
                    level = (rawlevel * 100) / scale;
                }
            } catch (NullPointerException npe) {
            }
            // Only the first usable reading wakes init(). Later broadcasts just update the level.
            if (getBatteryLevel() == -1) {
                synchronized (batteryLevelReceiver) {
                    batteryLevelReceiver.notify();
                }
            }
            setBatteryLevel(level);
        }
    }

    /**
     * Load device name from DB identified by its unique id
     */
    public static void LoadDeviceName() {
        // Fetched at most once until reset. It is skipped until config has arrived and while in
        // duress.
        if ((deviceName == null) && TrackingCore.gotConfig && !TrackingCore.inDuress) {
            final String getUrl = Config.host + "/d.php?id=" + Device.deviceId + "&n=1";
            try {
                deviceName = DataTransfer.doHttpGet(getUrl);
            } catch (Exception e) {
                // Left null on failure, so the next call retries.
                deviceName = null;
            } finally {
                // Broadcast whether or not the fetch succeeded, so receivers can get null.
                Broadcaster.broadcastDeviceName(deviceName);
            }
        }
    }

    public static void ResetDeviceName() {
        deviceName = null;
    }
}
