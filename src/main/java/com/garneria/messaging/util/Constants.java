/*
 * Holds the shared constants for messaging: broadcast action names, keys for extras, folder names
 * and integer codes for statuses, preferences and states. There is no behaviour or instance state.
 * Every field except NOTIFICATION_SOUND is a compile-time constant, so Java copies its value into
 * each class that uses it, and changing one means recompiling those classes.
 */
package com.garneria.messaging.util;

public class Constants {
	
	public static final String MSG_PACKAGE = "com.garneria.messaging";
	
	/**
	 * Built as MSG_PACKAGE followed by a suffix, like every ACTION_ constant here, so changing
	 * MSG_PACKAGE renames all of them at once.
	 */
	public static final String ACTION_MSG_SENT = MSG_PACKAGE + ".ACTION_MSG_SENT";
	
	public static final String ACTION_MSG_RECEIVED = MSG_PACKAGE + ".ACTION_MSG_RECEIVED";
	
	public static final String ACTION_LOCATION_UPDATE = MSG_PACKAGE + ".ACTION_LOCATION_UPDATE";
	public static final String ACTION_LOCATION_SATS_UPDATE = MSG_PACKAGE + ".ACTION_LOCATION_SATS_UPDATE";
	
	public static final String ACTION_LAST_REPORT_INFO = MSG_PACKAGE + ".ACTION_LAST_REPORT_INFO";
	public static final String ACTION_UNSET_PREFERENCES = MSG_PACKAGE + ".ACTION_UNSET_PREFERENCES" ;

	public static final int LOCATION_DESC_VALID = 1;
	public static final int LOCATION_DESC_LAT = 3;
	public static final int LOCATION_DESC_LON = 5;
	public static final int LOCATION_DESC_FIXSEEN = 7;
		
	public static final String ACTION_CON_CONNECTED = MSG_PACKAGE + ".ACTION_CON_CONNECTED";
	public static final String ACTION_CON_CONNECTING = MSG_PACKAGE + ".ACTION_CON_CONNECTING";
	public static final String ACTION_CON_DISCONNECTING = MSG_PACKAGE + ".ACTION_CON_DISCONNECTING";
	public static final String ACTION_CON_DISCONNECTED = MSG_PACKAGE + ".ACTION_CON_DISCONNECTED";
	public static final String ACTION_CON_ERROR = MSG_PACKAGE + ".ACTION_CON_ERROR";
	public static final String ACTION_CON_WARNING = MSG_PACKAGE +  ".ACTION_CON_WARNING";
	
	public static final String ACTION_MSG_FOLDEREVENT = MSG_PACKAGE + ".ACTION_MSG_FOLDEREVENT";
	public static final String ACTION_MSG_REMOVED = MSG_PACKAGE + ".ACTION_MSG_REMOVED";
	
	public static final String ACTION_START_TERMINAL_SERVICE = MSG_PACKAGE + ".ACTION_START_TERMINAL_SERVICE";
	
	public static final String ACTION_SEND_SHORT_MSG = MSG_PACKAGE + ".ACTION_SEND_SHORT_MSG";
	public static final String ACTION_SEND_LONG_MSG = MSG_PACKAGE + ".ACTION_SEND_LONG_MSG";
	
	public static final String ACTION_STATUS_UPDATED = MSG_PACKAGE +".ACTION_STATUS_UPDATED";
	
	public static final String ACTION_MESSAGE_CHANGED = MSG_PACKAGE + ".ACTION_MESSAGE_CHANGED";
	
	/**
	 * BUNDLEKEY_TYPE ("messageType") and BUNDLEKEY_MESSAGE_TYPE ("MessageType") differ only in
	 * letter case; Bundle keys are case-sensitive, so they are two separate extras.
	 */
	public static final String BUNDLEKEY_MESSAGE = "message";
	public static final String BUNDLEKEY_TYPE = "messageType";
	public static final String BUNDLEKEY_DESCRIPTION = "shorttext";
	public static final String BUNDLEKEY_FOLDER = "folder";
	public static final String BUNDLEKEY_STATUSTYPE = "statusitem";
	public static final String BUNDLEKEY_STATUS_LEVEL = "statLevel";

	public static final String BUNDLEKEY_MESSAGE_ID = "MessageID";
	public static final String BUNDLEKEY_MESSAGE_READ = "MessageRead";
	public static final String BUNDLEKEY_MESSAGE_ERROR = "MessageError";
	public static final String BUNDLEKEY_MESSAGE_HEADING = "MessageHeader"; 
	public static final String BUNDLEKEY_MESSAGE_BODY = "MessageBody";
	public static final String BUNDLEKEY_MESSAGE_FOLDER = "FolderName";
	public static final String BUNDLEKEY_MESSAGE_TYPE = "MessageType";
	public static final String BUNDLEKEY_MESSAGE_COMPLETED = "Completed";
	public static final String BUNDLEKEY_MESSAGE_CREATEDTIME = "CreatedTime";
	public static final String BUNDLEKEY_MESSAGE_STATUS = "MessageStatus";
	public static final String BUNDLEKEY_MESSAGE_STATE = "MessageState";
	public static final String BUNDLEKEY_MESSAGE_RESEND = "messageResend";
	public static final String BUNDLEKEY_UNSET_PREFERENCES = "unsetMessageValue";

	public static final String FOLDER_INBOX = "Inbox";
	public static final String FOLDER_OUTGOING = "Outgoing";
	public static final String FOLDER_SENT = "Sent";

	/**
	 * RETRY_MAXTIME is 60 times RETRY_BASELINE (60 × 5000 = 300000); the unit is set by the code
	 * that reads them.
	 */
	public static final int RETRY_BASELINE = 5000;
	public static final int RETRY_MAXTIME = 300000;

	public static final int PREFERENCE_BT_NAME = 0;
	public static final int PREFERENCE_TCP_HOST = 1;
	public static final int PREFERENCE_TCP_PORT = 2;
	public static final int PREFERENCE_TCP_BOTH = 3;
	public static final int PREFERENCE_WS_ADAPTER = 4;
	
	/**
	 * Two code families share values: OK and CONNECTED are both 1, WARNING and DISCONNECTING 2,
	 * ERROR and DISCONNECTED 3, CONNECTING and INIT 0, so a bare int only has meaning in its
	 * context.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_DISCONNECTING = 2;
	public static final int STATUS_DISCONNECTED = 3;
	public static final int	STATUS_INIT = 0;
	
	/**
	 * Shorts numbered 0 to 5 without gaps, in the order declared.
	 */
	public static final short STATE_SOH = 0;
	public static final short STATE_PREFIX = 1;
	public static final short STATE_LEN = 2;
	public static final short STATE_DATA = 3;
	public static final short STATE_CHECKSUM = 4;
	public static final short STATE_EOT = 5;
	
	/**
	 * Not final, so any code can reassign it at runtime, and readers see the current value rather
	 * than an inlined copy.
	 */
	public static String NOTIFICATION_SOUND = "";
	
}
