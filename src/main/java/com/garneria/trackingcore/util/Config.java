/*
 * Holds the tracker's settings as mutable static fields that other code reads directly. init
 * assigns defaults for most of them. applyAppConfig then overwrites fields from a comma-separated
 * server string, where each field's position picks the setting, and applyGPSConfig does the same
 * for four GPS values and asks the GpsPositionManager to reload when one of three of them changed.
 * Fields without an initializer that neither init nor a config string sets keep Java's defaults of
 * false, zero or null.
 */
package com.garneria.trackingcore.util;

import android.util.Log;

import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.tracking.location.GpsPositionManager;

public class Config {
	public static int capturedImageQuality = 70;

	public static boolean allowCamera;
	public static boolean allowTestDuress;

	/**
	 * Read once when the class loads; init builds networkTestUrl from it, so a later change to
	 * host leaves that URL as it was until init runs again.
	 */
	public static String host = System.getProperty("sattrack.host", "http://tracking-server.example");		// URL of the tracking server
	
	public static boolean enableDuressTrigger;

	public static String configId;

	public static int batteryMin;

	public static String duressCallNumber = "";
	public static float hpDistanceTrigger;

	public static long recordingTime;

	public static boolean reportStops;
	public static float stopTime;
	public static boolean duressRecord;

	//---------------------------------------------------------------------------------
	// Report frequency parameters
	//---------------------------------------------------------------------------------
	public static long primaryReport;
	public static long primaryDuress;
	public static long secondaryReport;
	public static long secondaryDuress;
	/**
	 * secondaryStart and secondaryEnd keep the raw field text from the server; init sets both to
	 * "0000".
	 */
	public static String secondaryStart;
	public static String secondaryEnd;

	public static boolean duressAllowed;						// Are we allowing duress reports to be sent ?

	public static boolean smsBackup;						// Are we allowing SMS backup messages to be sent ?
	public static boolean hpAllowed;						// Are we allowing to send out HP reports?

	public static boolean sendLogViaSms;						// Are we allowing extended logging via SMS?
	public static boolean debugAllowed;

	//---------------------------------------------------------------------------------
	// Location Parameters
	//---------------------------------------------------------------------------------
	public static float horizontalAccuracy;
	public static float verticalAccuracy;
	public static int gpsMinRefreshDistance;
	public static long gpsMinRefreshTime;

	//---------------------------------------------------------------------------------
	// SMS Backup Parameters
	//---------------------------------------------------------------------------------
	public static String smsNumber;
	public static int pixelMovementSize = 20;

	public static boolean useJobDispatch;
	public static String networkTestUrl;
	public static boolean keepTrackingWhenSleepShutdownDlgIgnored;
	public static boolean flashLED;
	
	public static boolean disableIcons;
	public static boolean twoWayVoiceChannel = true;
	public static boolean enableAccessPoint = false;
	public static boolean enableSounds;
	
	public static boolean usePowerManager = false;
	
	/**
	 * Overwrites every field it assigns, so it must run before applyAppConfig or it discards the
	 * server values.
	 */
	public static void init() {
		primaryReport = 2;
		primaryDuress = 1;

		secondaryReport = 2;
		secondaryDuress = 1;

		hpDistanceTrigger = 300;

		secondaryEnd = "0000";
		secondaryStart = "0000";

		smsNumber = "+61400000000";
		configId = "";
		reportStops = true;
		stopTime = 3;
		smsBackup = false;
		hpAllowed = true;
		duressAllowed = true;
		sendLogViaSms = false;
		debugAllowed = false;
		horizontalAccuracy = 10;
		verticalAccuracy = 10;
		useJobDispatch = false;
		networkTestUrl = host + "/networktest.png";
		gpsMinRefreshTime = 120000;

		gpsMinRefreshDistance = 300;
		keepTrackingWhenSleepShutdownDlgIgnored = false;
	}

	/**
	 * Reads up to four comma-terminated fields: minimum refresh distance, minimum refresh time,
	 * heartbeat wait and horizontal accuracy. Empty text or "-" changes nothing, and every path
	 * returns true.
	 */
	public static boolean applyGPSConfig(String entity) {
		if (entity.length() > 0 && entity.compareTo("-") != 0) {
			int index = 0;
			int end = 0;
			int i = 0;
			boolean resetGPS = false;

			// A field is read only if a comma follows it. Reaching text without a comma returns at
			// once and skips the reload below even if an earlier field changed, so "300,120000"
			// can apply the distance without a reload while "300,120000," reaches the reload when
			// a value changed.
			while (index < entity.length()) {

				end = entity.indexOf(',', index);
				if (end == -1)
					return true; // Detecting no word

				String p = entity.substring(index, end++);
				index = end;

				switch (i) {
				case 0: {
					// A non-numeric field throws NumberFormatException out of this method, leaving
					// the fields before it applied.
					int newGPSMinRefreshDistance = new Integer(p).intValue(); 
					if(newGPSMinRefreshDistance != Config.gpsMinRefreshDistance) {
						Config.gpsMinRefreshDistance = newGPSMinRefreshDistance;
						resetGPS = true;
					}
					break;
				}
					
				case 1: {
					int newGPSMinRefreshTime = new Integer(p).intValue(); 
					if(newGPSMinRefreshTime != Config.gpsMinRefreshTime) {
						Config.gpsMinRefreshTime = new Integer(p).intValue();
						resetGPS = true;
					}
					break;
				}
					
				// The heartbeat is assigned on every call and never triggers the reload by itself.
				case 2: {
					int newDefaultHeartbeat = new Integer(p).intValue(); 
					GpsPositionManager.DEFAULT_GPS_HEARTBEAT_WAIT = newDefaultHeartbeat;
					break;
				}
				
				case 3: { // Horizontal Accuracy
					int newHorizontalAccuracy = new Integer(p).intValue(); 
					if(newHorizontalAccuracy != Config.horizontalAccuracy) {
						Config.horizontalAccuracy = new Integer(p).intValue();
						resetGPS = true;
					}
					break;
				}					
				}
				i++;
			}			
			if(resetGPS) {
				// TrackingCore.position must be a GpsPositionManager here, or the cast throws
				// ClassCastException.
				GpsPositionManager localGPS = (GpsPositionManager)TrackingCore.position;
				localGPS.GPSConfigUpdated();
			}
			return true;
		}
		else return true;
	}	
	
	// Applies the application-wide configuration
	public static void applyAppConfig(String entity, boolean applySleepConfigs) {
		int index = 0;
		int end = 0;
		int i = 0;

		// Field numbers start at 0; numbers without a case (0, 15, 26 to 28 and above 31) are read
		// and skipped. Only comma-terminated fields are read, and the loop stops at the first
		// field lacking one. For "id,5,1," primaryReport becomes 5 and primaryDuress 1.
		while (index < entity.length()) {

			end = entity.indexOf(',', index);
			if (end == -1)
				break; // Detecting no word

			// end++ steps past the comma, so the next field starts right after it; two adjacent
			// commas yield an empty field.
			String p = entity.substring(index, end++);
			index = end;

			switch (i) {
			case 1:
				// Numeric fields are parsed through Integer, Float or Long, so an empty or
				// non-numeric value throws NumberFormatException and leaves the rest of the string
				// unapplied.
				Config.primaryReport = new Integer(p).intValue();
				break;

			case 2:
				Config.primaryDuress = new Integer(p).intValue();
				break;

			case 3:
				// Secondary report rate, start and end are taken only when applySleepConfigs is
				// true; secondaryDuress in field 4 is always taken.
				if(applySleepConfigs) {
					Config.secondaryReport = new Integer(p).intValue();
				}
				break;

			case 4:
				Config.secondaryDuress = new Integer(p).intValue();
				break;

			case 5:
				if(applySleepConfigs) {
					Config.secondaryStart = p;
				}
				break;

			case 6:
				if(applySleepConfigs) {
					Config.secondaryEnd = p;
				}
				break;
			case 7: // smsBackup
				// Only the value 1 turns the flag on; any other number turns it off.
				if(new Integer(p).intValue() == 1)
					smsBackup = true;
				else
					smsBackup = false;
				break;
			
			case 8: // High Power
				if(new Integer(p).intValue() == 1)
					hpAllowed = true;
				else
					hpAllowed = false;
				break;
			case 9: // smsNumber
				smsNumber = p;
				break;
			case 10:
				horizontalAccuracy = 50.0f;
				break;
			case 11:
				verticalAccuracy =  new Float(p).floatValue();
				break;
			case 12:
				configId = p;
				break;
			case 13:
				// Unlike the other flags, any nonzero value enables job dispatch.
				if(new Integer(p).intValue() != 0)
					useJobDispatch = true;
				else
					useJobDispatch = false;
				break;
			case 14: // Duress Allowed
				if(new Integer(p).intValue() == 1)
					duressAllowed = true;
				else
					duressAllowed = false;
				break;
			case 16: 
				hpDistanceTrigger = (new Float(p)).floatValue();
				break;
			case 17: // Send Log Message via SMS
				if(new Integer(p).intValue() == 1)
					sendLogViaSms = true;
				else
					sendLogViaSms = false;
				// falls through
			case 18: // Debugging allowed (true/false integer)
				// Because field 17 falls into this case, it also sets debugAllowed from its own
				// value; field 18 then sets debugAllowed again when present.
				if(new Integer(p).intValue() == 1)
					debugAllowed = true;
				else
					debugAllowed = false;
				break;
			case 19:
				batteryMin = new Integer(p).intValue();
				break;
			case 20:  // Reporting Stops
				if(new Integer(p).intValue() == 1)
					reportStops = true;
				else
					reportStops = false;
				// falls through
			case 21: // Report Stop Times
				// Field 20 also falls into this case and parses its own value as stopTime, e.g. 1
				// gives 1.0 until field 21 replaces it.
				stopTime = new Float(p).floatValue();
				break;
			case 22: // allowTestDuress
				if(new Integer(p).intValue() == 1)
					allowTestDuress = true;
				else
					allowTestDuress = false;
				break;
			case 23: // Camera Allowed
				if(new Integer(p).intValue() == 1)
					allowCamera = true;
				else
					allowCamera = false;
				break;
			case 24:
			case 25: {
				applyGPSConfig(p);
				break;
			}
			case 29:
				// Only the exact text 1 enables it; unlike the numeric fields, other text never
				// throws.
				Config.keepTrackingWhenSleepShutdownDlgIgnored = p.equals("1");
				break;
				
			case 30:
				// Trimmed before storing, so a field of spaces counts as empty and leaves
				// duressRecord as it was.
				p = p.trim();
				Config.duressCallNumber = p;
				Log.i("DEV", "Setting duressCallNumber to: " + p);
				if (Config.duressCallNumber.length() > 0) Config.duressRecord = true;
				break;
			case 31:
				Log.i("DEV", "Setting recordingTime to: " + p);
				Config.recordingTime = new Long(p).longValue();
				// This method only ever sets duressRecord to true; zero or a positive time enables
				// it, and a negative time leaves it as it was.
				if (Config.recordingTime >= 0) Config.duressRecord = true;
				break;
			}
			i++;
		}
	}
}
