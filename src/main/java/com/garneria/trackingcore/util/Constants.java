package com.garneria.trackingcore.util;

/**
 * Shared names for report query fragments, broadcast actions, bundle keys, status codes and stored
 * file names. Senders and receivers match these by exact value, so changing a value breaks every
 * party that still uses the old one.
 */
public final class Constants
{
    public static final String TAG = "SatTrackService";
    /**
     * Report fragments start with "&" because they are appended to a query string that already has
     * parameters.
     */
    public static final String exitReport = "&type=x";
    public static final String sleepReport = "&type=sleep";
    public static final String duressAlarm = "&type=alarm";
    public static final String duressTestAlarm = "&type=alarmtest";
    /**
     * Ends with "=" so the timestamp value is appended directly after it.
     */
    public static final String reportTimeStamp = "&time=";
    public static final String BuildVersion = "2_0_7";
    public static final String BuildID = "reachgps";

    public static final String RESP_NOTFOUND = "nf";
    public static final String RESP_ERROR = "ERROR";
    public static final String RESP_FAIL = "FAIL";
    public static final String RESP_NEWMESSAGE = "M";
    public static final String RESP_NEWJOBS = "J";
    public static final String RESP_REFRESH = "REFRESH";
    public static final String RESP_CONFIG = "CONFIG";

    /**
     * Status levels run from 0 to 3 in this order. Keep them distinct if adding a level.
     */
    public static final int STATUS_INIT = 0;

    public static final int STATUS_ERROR = 1;

    public static final int STATUS_WARNING = 2;

    public static final int STATUS_OK = 3;

    public static final int NOTE_DURESS = 100;
    public static final int NOTE_DURESS_SHOW = 101;

    public static final int NOTE_SLEEP = 102;

    public static final String STATUS_SUCCESS_TXT = "OK";
    public static final String STATUS_INACURATE_TXT = "Inaccurate...";
    public static final String STATUS_ACQUIRING_TXT = "Aquiring...";

    public static final String STATUS_OUT_OF_SERVICE_TXT = "Out of service";

    public static final String STATUS_FAILED_TXT = "Failed";

    public static final String STATUS_GPS_DISABLED = "GPS disabled";

    /**
     * Consecutive keys from 0 to 8 for the kinds of status update. They must stay distinct from
     * each other and from NEW_MESSAGE and NEW_JOB.
     */
    public static final int GPS_STATUS = 0;

    public static final int GPS_MODE = 1;

    public static final int NETWORK_STATUS = 2;

    public static final int NEXT_REPORT = 3;

    public static final int LAST_REPORT = 4;

    public static final int GPS_SATS = 5;

    public static final int ID = 6;

    public static final int NAME = 7;

    public static final int GPS_DETAILED = 8;

    public static final int NEW_MESSAGE = 198;
    public static final int NEW_JOB = 199;

    /**
     * The values do not follow the declaration order: SLEEP is 0, STOPPED is 1 and DEFAULT is 2.
     * Compare by constant, not by ordering.
     */
    public static final int TRACKING_STATE_SLEEP = 0;
    public static final int TRACKING_STATE_DEFAULT = 2;
    public static final int TRACKING_STATE_STOPPED = 1;

    /**
     * -1 sits outside the 0 and 1 used by the real shutdown kinds.
     */
    public static final int SHUTDOWN_NULL = -1;
    public static final int SHUTDOWN_BYUSER = 0;
    public static final int SHUTDOWN_SLEEP = 1;

    public static final int SLEEP_WAKE_UP_REQUEST_CODE = 27153;
    /**
     * Pin Bundle Keys
     */
    public static final String BUNDLEKEY_PIN_NUMBER = "PI_PIN";
    public static final String BUNDLEKEY_PIN_TIME = "PI_TIME";
    public static final String BUNDLEKEY_PIN_STATE = "PI_STATE";
    /**
     * HUD Bundle Keys
     */
    public static final String BUNDLEKEY_LOCATION = "location";
    public static final String BUNDLEKEY_TIMESTAMP = "timestamp";
    public static final String BUNDLEKEY_EXCEPTIONMSG = "exceptionmsg";
    public static final String BUNDLEKEY_EXCEPTIONTYPE = "exceptiontype";
    public static final String BUNDLEKEY_HUD_PIN = "pin";
    public static final String BUNDLE_ALERTCOUNT = "alertcount";
    public static final String ACTION_TRACKING_SERVICE_START = "com.garneria.sattrack.broadcasts.ACTION_TRACKING_SERVICE_START";
    public static final String ACTION_TRACKING_SERVICE_STOP = "com.garneria.sattrack.broadcasts.ACTION_TRACKING_SERVICE_STOP";
    public static final String ACTION_LAST_REPORT = "com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT";
    public static final String ACTION_NEXT_REPORT = "com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT";
    public static final String ACTION_GPS_SATS = "com.garneria.sattrack.broadcasts.ACTION_GPS_SATS";
    public static final String ACTION_GPS_STATUS = "com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS";
    public static final String ACTION_GPS_STATUS_DETAILED = "com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS_DETAILED";
    public static final String ACTION_GPSMODE_STATUS = "com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS";
    public static final String ACTION_NETWORK_STATUS = "com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS";
    public static final String ACTION_ID = "com.garneria.sattrack.broadcasts.ACTION_ID";
    public static final String ACTION_NAME = "com.garneria.sattrack.broadcasts.ACTION_NAME";
    public static final String ACTION_CONFIG_UPDATED = "com.garneria.sattrack.broadcasts.ACTION_CONFIG_UPDATED";
    public static final String ACTION_NEW_MESSAGE = "com.garneria.sattrack.broadcasts.ACTION_NEW_MESSAGE";
    public static final String ACTION_NEW_JOB = "com.garneria.sattrack.broadcasts.ACTION_NEW_JOB";
    public static final String ACTION_SLEEP_BEGIN = "com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN";
    public static final String ACTION_SLEEP_WOKEN = "com.garneria.sattrack.broadcasts.ACTION_SLEEP_WOKEN";
    public static final String ACTION_SLEEP_ALERT = "com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT";

    /**
     * A string split with "+" is still a single compile-time constant, equal to the full literal.
     */
    public static final String ACTION_DURESS_TRIGGERED = "com.garneria.sattrack.broadcasts" +
            ".ACTION_DURESS_TRIGGERED";
    public static final String ACTION_DURESS_RECORD_ACTIVE =
            "com.garneria.sattrack.broadcasts.ACTION_DURESS_RECORD_ACTIVE";
    public static final String ACTION_DURESS_RECORD_INACTIVE = "com.garneria.sattrack.broadcasts" +
            ".ACTION_DURESS_RECORD_INACTIVE";
    public static final String ACTION_DURESS_TESTFAILED = "com.garneria.sattrack.broadcasts" +
            ".ACTION_DURESS_TESTFAILED";
    public static final String ACTION_DURESS_SENT = "com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT";
    public static final String ACTION_DURESS_RESET = "com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET";
    public static final String ACTION_HUD_LOGGEDIN = "com.garneria.sattrack.broadcasts.ACTION_HUD_LOGGEDIN";
    public static final String ACTION_HUD_LOGGEDOUT = "com.garneria.sattrack.broadcasts.ACTION_HUD_LOGGEDOUT";
    public static final String ACTION_TOGGLE_DURESS = "com.garneria.sattrack.broadcasts.ACTION_TOGGLE_DURESS";
    /**
     * The value ends in "EXIT_APPLICATION", not "EXIT_APP". Receivers match the value, not the
     * constant name.
     */
    public static final String ACTION_EXIT_APP = "com.garneria.sattrack.broadcasts.ACTION_EXIT_APPLICATION";
    public static final String ACTION_DURESS_SERVICE_START = "com.garneria.sattrack.broadcasts" +
            ".ACTION_DURESS_SERVICE_START";
    public static final String ACTION_DURESS_SERVICE_STOP = "com.garneria.sattrack.broadcasts" +
            ".ACTION_DURESS_SERVICE_STOP";
    public static final String BUNDLEKEY_LEVEL = "level";
    public static final String BUNDLEKEY_TYPE = "type";
    public static final String BUNDLEKEY_ERROR = "error";
    public static final String BUNDLEKEY_SHORTDESC = "shortdesc";

    // Messaging terminal intent actions.
    public static final String ACTION_TERMINAL_CONNECTED = "com.garneria.messaging.ACTION_CON_CONNECTED";
    public static final String ACTION_TERMINAL_CONNECTING = "com.garneria.messaging.ACTION_CON_CONNECTING";
    public static final String ACTION_TERMINAL_DISCONNECTING = "com.garneria.messaging.ACTION_CON_DISCONNECTING";
    public static final String ACTION_TERMINAL_DISCONNECTED = "com.garneria.messaging.ACTION_CON_DISCONNECTED";

    public static final String ACTION_TERMINAL_LOCATION_UPDATE = "com.garneria.messaging.ACTION_LOCATION_UPDATE";
    public static final String ACTION_PI_IO_CHANGED = "com.garneria.messaging.rpi.ACTION_PIN_CHANGED";
    public static final String EVENT_SLEEP_BEGIN = "com.garneria.sattrack.broadcasts.EVENT_SLEEP_BEGIN";
    /**
     * The value ends in "EVENT_SLEEP_CANCEL", not "CANCELLED".
     */
    public static final String EVENT_SLEEP_CANCELLED = "com.garneria.sattrack.broadcasts.EVENT_SLEEP_CANCEL";
    public static final String ACTION_SLEEP_CANCEL = "com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL";
    /**
     * Stored file names. Renaming one means data saved under the old name is no longer found.
     */
    public static final String TRACKINGSTATE_FILE = "ststate.dat";
    public static final String GPSSTATE_FILE = "gpsstate.dat";
    public static final String JOB_DISPATCH_HTML = "stjd.dat";
    public static final String MESSAGES_TO_SEND_FILE = "stmsgs.dat";
    public static final String FILEUPLOAD_DATAFILE = "stups.dat";
    /**
     * Type tags for file uploads. SIG and IMAGE must stay distinct.
     */
    public static final int FILEUPLOAD_SIG = 0;
    public static final int FILEUPLOAD_IMAGE = 1;
    public static final String ACTION_REFRESH_BROWSER = "com.garneria.sattrack.broadcasts.ACTION_REFRESH_BROWSER";
    public static final String DEVICE_NAME = "ISREGISTERED";
}
