/*
 * Publishes the tracking service's status to other components as Android broadcasts sent through
 * the running TrackingService. Status items are sticky broadcasts, one per action, recorded in the
 * broadcasts map so each new value first removes the previous sticky and destroy can remove them
 * all; alerts and detailed GPS fixes are plain one-off broadcasts. init must run first: it sets
 * broadcasterActive, which the status, alert and send methods check, and seeds each status item
 * with STATUS_INIT. Most status methods skip sending when the stored extras already hold the same
 * value.
 */
package com.garneria.trackingcore.broadcasts;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.tracking.location.GpsPositionManager;
import com.garneria.trackingcore.util.Config;
import com.garneria.trackingcore.util.Constants;
import com.garneria.trackingcore.util.Device;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public final class Broadcaster {
	/**
	 * Variable for keeping a list of the sticky broadcasts currently in effect
	 */
	public static HashMap<String, Intent> broadcasts;
	
	/**
	 * Set by init and cleared by destroy; while false the status, alert, clear and send methods
	 * return without effect, but broadcastStartupStatus still sends.
	 */
	private static boolean broadcasterActive;
	public synchronized static void init() {
		broadcasterActive=true;

		// The map exists before resetStatusItems runs, which fills it with one entry per status
		// action.
		broadcasts = new HashMap<String, Intent>();

		resetStatusItems();

		detailedGpsEnabled = false;
		lastReceivedLocation = null;
	}
	
	public synchronized static void destroy() {
		broadcasterActive=false;
		
		detailedGpsEnabled = false;
		lastReceivedLocation = null;
		
		// Only intents recorded in the map are removed; the start and stop stickies from
		// broadcastStartupStatus are not in it.
		for (Intent oldIntent : broadcasts.values()) {
			TrackingService.instance.removeStickyBroadcast(oldIntent);
		}
		broadcasts = null;
	}
	
	/**
	 * Each item starts at STATUS_INIT with no shortdesc until its first real value replaces it.
	 */
	private synchronized static void resetStatusItems() {
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS", initBundle(Constants.GPS_STATUS,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS", initBundle(Constants.GPS_MODE,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS", initBundle(Constants.NETWORK_STATUS,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT", initBundle(Constants.NEXT_REPORT,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT", initBundle(Constants.LAST_REPORT,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS", initBundle(Constants.GPS_SATS,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_ID", initBundle(Constants.ID,Constants.STATUS_INIT));
		doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_NAME", initBundle(Constants.NAME,Constants.STATUS_INIT));
	}
	
	public static void broadcastStartupStatus(boolean started) {
		Intent intent;
		Intent intent2;

		intent = new Intent();
		intent.setAction("com.garneria.sattrack.broadcasts.ACTION_TRACKING_SERVICE_START");
		intent2 = new Intent();
		intent2.setAction("com.garneria.sattrack.broadcasts.ACTION_TRACKING_SERVICE_STOP");
		// Removing the opposite sticky first means receivers see only the current start or stop
		// state.
		if (started) {
			TrackingService.instance.removeStickyBroadcast(intent2);
			TrackingService.instance.sendStickyBroadcast(intent);
		} else {
			TrackingService.instance.removeStickyBroadcast(intent);
			TrackingService.instance.sendStickyBroadcast(intent2);
		}
	}
	
	public synchronized static void broadcastNextReport() {
		if (broadcasterActive) {			
			Bundle b = initBundle(Constants.NEXT_REPORT,Constants.STATUS_OK);
			long nextReport;
			// Example: with Config.primaryReport at 15 and no duress, the shown time is now plus
			// 15 × 60000 = 900000 ms; Config.primaryDuress replaces it while TrackingCore.inDuress
			// is set.
			nextReport=System.currentTimeMillis();
			if (TrackingCore.inDuress) {
				nextReport+=Config.primaryDuress*60000L;
			} else {
				nextReport+=Config.primaryReport*60000L;
			}
			Date nD = new Date(nextReport);			
			b.putString("shortdesc",nD.toLocaleString());
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT",b);
		}
	}
	
	
	public synchronized static void broadcastLastReport(boolean success) {
		if (broadcasterActive) {
			Bundle b;
			if (success) {
				b = initBundle(Constants.LAST_REPORT,Constants.STATUS_OK);
				String details;
				long lastReport;
				lastReport=System.currentTimeMillis();
				Date lR=new Date(lastReport);
				details = lR.toLocaleString();
				b.putString("shortdesc", details);
			} else {
				// After an earlier success, a failure reuses the stored extras, so shortdesc and
				// timestamp keep the last successful report while level becomes STATUS_ERROR; with
				// no earlier success it reads "None sent".
				if (broadcasts.containsKey("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT")
						&& broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT").getExtras().getInt("level")==Constants.STATUS_OK) {
					b = broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT").getExtras();
					b.putInt("level", Constants.STATUS_ERROR);
				} else {
					b = initBundle(Constants.LAST_REPORT,Constants.STATUS_ERROR);
					b.putString("shortdesc", "None sent");
				}
			}
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT",b);
		}
	}
	
	public synchronized static void broadcastNetworkStatus(Exception e) {
		if (broadcasterActive) {
			Bundle b;
			
			if (e==null) {
				// A success is sent only when the stored level is not already OK, so repeated
				// successes send nothing; every failure is sent with the exception's class name
				// and message.
				if (broadcasts.containsKey("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS") && 
						(broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS").getExtras().getInt("level")==Constants.STATUS_OK)) {
					return;
				}
				b=initBundle(Constants.NETWORK_STATUS,Constants.STATUS_OK);
				b.putString("shortdesc", "OK");
			} else {
				b=initBundle(Constants.NETWORK_STATUS,Constants.STATUS_ERROR);
				b.putString("shortdesc", "Failed");
				b.putString("exceptiontype", e.getClass().getName());
				b.putString("exceptionmsg", e.getMessage());
			}
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS",b);
		}
	}
	
	public synchronized static void broadcastID() {
		if (broadcasterActive) {
			Bundle b=initBundle(Constants.ID,Constants.STATUS_OK);
			b.putString("shortdesc", Device.deviceId);
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_ID",b);
		}
	}
	public synchronized static void broadcastGpsModeStatus(int type) {
		if (broadcasterActive) {
			// Skips when the mode string equals the stored shortdesc; the level is always
			// STATUS_OK.
			if (broadcasts.containsKey("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS")) {
				String newState = GpsPositionManager.gpsModeToString(type);
				String oldOne = broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS").getExtras().getString("shortdesc");
				if (newState.equals(oldOne)) {
					return;
				}
			}
			Bundle b = initBundle(Constants.GPS_MODE,Constants.STATUS_OK);
			b.putString("shortdesc", GpsPositionManager.gpsModeToString(type));
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS",b);
		}
	}
	
	public synchronized static void broadcastGpsStatus(String str, int level) {
		if (broadcasterActive) {
			if (broadcasts.containsKey("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS")) {
				Bundle prevExtras = broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS").getExtras();
				String shortDesc = prevExtras.getString("shortdesc");
				int prevLevel = prevExtras.getInt("level");			
				// Re-sent only when the level or the text differs from the stored status.
				if (prevLevel == level && shortDesc.compareTo(str)==0) {
					// no changes... this is the status as we know it, so return
					return;
				}
			}
			
			Bundle b=initBundle(Constants.GPS_STATUS,level);
			b.putString("shortdesc", str);
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS",b);
		}
	}
	
	public synchronized static void broadcastGpsSats(int count) {
		if (broadcasterActive) {
			String num = Integer.toString(count);
			boolean sendNew=true;
			// Only the count text is compared, so an unchanged count is never re-sent.
			if (broadcasts.containsKey("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS")) { 
				if (num.equals(broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS").getExtras().getString("shortdesc"))) {
					sendNew=false;
				}
			}
			if (sendNew) {
				int level;
				// Example: 4 satellites gives STATUS_OK, and 3 or fewer gives STATUS_WARNING.
				if (count>3) {
					level=Constants.STATUS_OK;
				} else {
					level=Constants.STATUS_WARNING;
				}
				Bundle b=initBundle(Constants.GPS_SATS,level);
				b.putString("shortdesc", num);
				doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS",b);
			}
		}
	}
	
	private static boolean detailedGpsEnabled;
	private static Location lastReceivedLocation;
	/**
	 * Callers that asked for detailed fixes; detailed broadcasts flow while at least one is
	 * registered. init and destroy do not reset this list.
	 */
	private static Vector<Object> detailedGpsListeners=new Vector<Object>();
	public synchronized static void enableDetailedGpsUpdates(boolean enable, Object caller) {
		
		if (enable) {
			// An already registered caller is not added twice, and removing an unregistered caller
			// changes nothing.
			if (!detailedGpsListeners.contains(caller)) {
				detailedGpsListeners.add(caller);
				detailedGpsEnabled=true;
			}
		} else {
			if (detailedGpsListeners.contains(caller)) {
				detailedGpsListeners.remove(caller);
				if (detailedGpsListeners.size()==0) {
					detailedGpsEnabled=false;
				}
			}			
		}
		
		// A caller that enables updates gets the last cached fix at once, sent while holding
		// TrackingCore.position's monitor.
		if (detailedGpsEnabled && TrackingCore.position!=null && lastReceivedLocation!=null) {
			synchronized(TrackingCore.position) {
				broadcastDetailedGps(lastReceivedLocation);
			}
		}
	}
	
	public synchronized static void broadcastDetailedGps(Location loc) {
		if (broadcasterActive) {
			// The fix is cached even while detailed updates are off, so enabling later can replay
			// it.
			lastReceivedLocation=loc;
			if (detailedGpsEnabled && lastReceivedLocation!=null) {
				// Level and shortdesc are copied from the stored GPS status sticky, so the
				// detailed broadcast matches the summary; it is sent non-sticky and not recorded.
				Bundle b=initBundle(Constants.GPS_DETAILED,broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS").getExtras().getInt("level"));
				b.putString("shortdesc", broadcasts.get("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS").getExtras().getString("shortdesc"));				
				b.putParcelable("location", lastReceivedLocation);
				doBroadcast("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS_DETAILED",b);
			}
		}
	}
	
	public synchronized static void broadcastDeviceName(String name) {
		if (broadcasterActive) {
			Bundle tempBundle;
			int level;
			String message;
			
			// null, "ERROR" and "nf" each become STATUS_ERROR with a readable message; any other
			// name is shown as is with STATUS_OK.
			if (null == name){
				message = "Unable to lookup device name";
				level = Constants.STATUS_ERROR;
			} else if (name.compareTo("ERROR") == 0){
				message = "A network error occurred looking up the device name";
				level = Constants.STATUS_ERROR;
			} else if (name.compareTo("nf") == 0){
				message = "Not found";
				level = Constants.STATUS_ERROR;
			} else {
				level = Constants.STATUS_OK;
				message = name;
			}

            // Any failed lookup tells the application to exit
            if(level == Constants.STATUS_ERROR || message.equals("Not found")) {
                // The exit broadcast goes out before the name sticky is stored.
                doBroadcast("com.garneria.sattrack.broadcasts.ACTION_EXIT_APPLICATION");
            }

			tempBundle = initBundle(Constants.NAME, level);
			tempBundle.putString("shortdesc", message);
			doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_NAME", tempBundle);
		}
	}
	
	
	/**
	 * Alerts are non-sticky, so receivers registered after the send do not get them.
	 */
	public synchronized static void alertNewJobs(int numberOfJobs) {
		if (broadcasterActive) {
			Bundle b = new Bundle();
			b.putInt("alertcount", numberOfJobs);
			doBroadcast("com.garneria.sattrack.broadcasts.ACTION_NEW_JOB", b);
		}
	}
	
	public synchronized static void alertNewMessage(int unread) {
		if (broadcasterActive) {
			Bundle b = new Bundle();
			b.putInt("alertcount", unread);
			doBroadcast("com.garneria.sattrack.broadcasts.ACTION_NEW_MESSAGE", b);
		}
	}
	
	
	/**
	 * Common extras for every status item: type, level and the current time in milliseconds as
	 * timestamp.
	 */
	private synchronized static Bundle initBundle(int type, int level) {
		Bundle b= new Bundle();
		b.putInt("type", type);
		b.putInt("level", level);
		long out= System.currentTimeMillis();
		b.putLong("timestamp", out);
		return b;
	}
	
	public synchronized static void clearBroadcast(String action) {
		if (broadcasterActive) {
			// Only actions recorded in the map are removed; unknown actions are ignored.
			if (broadcasts.containsKey(action)) {
				TrackingService.instance.removeStickyBroadcast(broadcasts.get(action));
				broadcasts.remove(action);
			}
		}
	}
	
	public synchronized static void doStickyBroadcast(String action) {
		doStickyBroadcast(action, null);
	}
	
	public synchronized static void doStickyBroadcast(String action, Bundle data) {
		if (broadcasterActive) {
			// Creates the map if it is missing, so an active send always has a map to record into.
			if (broadcasts==null) {
				broadcasts=new HashMap<String, Intent>();
			}
			Intent intent;
			intent = new Intent();
			intent.setAction(action);
			if (data != null) {
				intent.putExtras(data);
			}
			// The old sticky for the same action is removed first so only the latest value stays,
			// and the map then points at the new intent.
			if (broadcasts.containsKey(action)) {
				Intent oldIntent=broadcasts.get(action);
				TrackingService.instance.removeStickyBroadcast(oldIntent);
			}
			broadcasts.put(action, intent);
			TrackingService.instance.sendStickyBroadcast(intent);
		}
	}
	
	public synchronized static void doBroadcast(String action, Bundle data) {
		if (broadcasterActive) {
			Intent intent;
			intent = new Intent();
			intent.setAction(action);
			if (data != null) {
				intent.putExtras(data);
			}
			// A plain broadcast that is not recorded in the map, so clearBroadcast and destroy
			// never touch it.
			TrackingService.instance.sendBroadcast(intent);			
		}
	}
	
	public synchronized static void doBroadcast(String action) {
		doBroadcast(action,null);
	}
	
}
