/*
 * Serves the "/monitor" endpoint as a long poll that sends the UI only the kinds of status that
 * changed since the last reply. Broadcast receivers, a location listener and a signal-strength
 * listener each write a section ("coords", "status" or "duress") into one pending table while
 * holding this object's monitor, then call pushResponse to wake a blocked request. getJsonResponse
 * returns and clears the pending table, waiting up to 60 s when it is empty. Every listener is
 * registered in the constructor, and close must be called to unregister them all and release a
 * waiting request.
 */
package com.garneria.sattrack.ws.fajax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.garneria.event.EventDispatcher;
import com.garneria.gentest.Hooks;
import com.garneria.json.JSONException;
import com.garneria.sync.events.LocationEvents;
import com.garneria.util.JSONConverter;

import fi.iki.elonen.NanoHTTPD;

import java.util.Hashtable;

public class UiUpdateMonitor implements Fajaxer {

	private Context context;
	private boolean haveWaitingRequest = false;
	/**
	 * Pending sections keyed "coords", "status" or "duress"; a later update of the same kind
	 * replaces the earlier one, so one reply carries only the newest of each.
	 */
	private Hashtable waitingResponse = new Hashtable();
	/**
	 * Full status snapshot; it is put into waitingResponse by reference, so any field changed
	 * before the reply is serialized is included.
	 */
	private Hashtable<String, String> appStatus = new Hashtable<String, String>();

	public UiUpdateMonitor(Context context) {
		this.context = context;
		
		// Text fields start empty and numeric ones at "0", so the first status reply has every
		// key.
		appStatus.put("name", "");
		appStatus.put("id", "");
		appStatus.put("lastReport", "");
		appStatus.put("nextReport", "");
		appStatus.put("gpsStatus", "");
		appStatus.put("gpsMode", "");
		appStatus.put("gpsSats", "");
		appStatus.put("signal", "0");
		appStatus.put("networkStatus", "");
		appStatus.put("batteryLevel", "0");

		IntentFilter statusIntents = new IntentFilter();
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_ID");
		statusIntents.addAction("com.garneria.sattrack.broadcasts.ACTION_NAME");
		statusIntents.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Field initializers run before the constructor body whatever their place in the source,
		// so statusReceiver and the other listeners are already set here. Battery changes are a
		// sticky broadcast, so the current level is delivered soon after this registration.
		context.registerReceiver(statusReceiver, statusIntents);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET");
		filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
		filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
		context.registerReceiver(duressReceiver, filter);

		EventDispatcher.getInstance().registerEventListener(locListener);

		TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Signal updates arrive through the telephony service rather than a broadcast; close turns
		// them off with LISTEN_NONE.
		teleMan.listen(signal, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	public String getPath() {
		return "/monitor";
	}

	@Override
	public synchronized String getJsonResponse(NanoHTTPD.IHTTPSession session)
			throws JSONException {
		String json;
		// Something is pending, so reply at once and clear it for the next batch.
		if (!waitingResponse.isEmpty()) {
			json = JSONConverter.toJSONString(waitingResponse);
			waitingResponse.clear();
		} else {
			haveWaitingRequest = true;
			try {
				// wait() releases the monitor so the listeners can add sections; they call notify
				// through pushResponse.
				wait(60000);
			} catch (InterruptedException ex) {
			}
			haveWaitingRequest = false;

			// After a timeout or cancel the table may still be empty, and the empty table is
			// serialized and sent.
			json = JSONConverter.toJSONString(waitingResponse);
			waitingResponse.clear();
		}
		return json;
	}

	@Override
	public synchronized void cancel() {
		if (haveWaitingRequest)
			notify();
	}
	
	@Override
	public synchronized void close() {
		// Listeners are removed before waking a waiter so nothing new is queued after close; the
		// monitor is reentrant, so calling the synchronized cancel from here does not block.
		EventDispatcher.getInstance().deregisterEventLister(locListener);
		context.unregisterReceiver(statusReceiver);
		context.unregisterReceiver(duressReceiver);

		TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		teleMan.listen(signal, PhoneStateListener.LISTEN_NONE);

		cancel();
	}

	/**************************************************************************
	 * Location listener / event dispatch stuff.
	 **************************************************************************/
	private LocationEvents.Listener locListener = new LocationEvents.Listener() {
		@Override
		public void onGpsStartup() {
		}
		
		@Override
		public void onGpsShutdown() {
		}
		
		@Override
		public void onStartedMoving() {
		}

		@Override
		public void onStoppedMoving() {
		}

		@Override
		public String getListenerName() {
			return "UiUpdateMonitor-LocationListener";
		}

		@Override
		public void onLocationUpdated(
			double lat, double lon, long timestamp, float speedKmHr, float heading, double altitudeM) {
			// Locks the same monitor getJsonResponse waits on, so the reply never sees a
			// half-written update.
			synchronized (UiUpdateMonitor.this) {
				// A new table for each fix, so a coords table already queued is replaced rather
				// than changed.
				Hashtable coords = new Hashtable();
				coords.put("lat", Double.toString(lat));
				coords.put("lon", Double.toString(lon));

				waitingResponse.put("coords", coords);
				Hooks.getInstance().uiDebug("Pushing lat/lon update to UI");
				pushResponse();
			}
		}
	};

	/**************************************************************************
	 * Misc. status monitoring receiver and supporting code.
	 **************************************************************************/
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			synchronized (UiUpdateMonitor.this) {
				if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_STATUS") == 0) {
					String stat = intent.getStringExtra("shortdesc");
					if (stat != null) {
						Hooks.getInstance().uiDebug("Pushing gpsStatus update to UI");
						appStatus.put("gpsStatus", intent.getStringExtra("shortdesc"));
					}
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS") == 0) {
					String stat = intent.getExtras().getString("shortdesc");
					// Unlike the other fields, a missing satellite value is published as "0"
					// rather than ignored.
					if (stat == null)
						stat = "0";
					Hooks.getInstance().uiDebug("Pushing gpsSats update to UI");
					appStatus.put("gpsSats", stat);
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_GPSMODE_STATUS") == 0) {
					String stat = intent.getStringExtra("shortdesc");
					if (stat != null) {
						Hooks.getInstance().uiDebug("Pushing gpsMode update to UI");
						appStatus.put("gpsMode", stat);
					}
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_NETWORK_STATUS") == 0) {
					String stat = intent.getStringExtra("shortdesc");
					if (stat != null) {
						Hooks.getInstance().uiDebug("Pushing networkStatus update to UI");
						appStatus.put("networkStatus", stat);
					}
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_NAME") == 0) {
					String name = intent.getStringExtra("shortdesc");
					if (name != null) {
						Hooks.getInstance().uiDebug("Pushing name update to UI");
						appStatus.put("name", intent.getStringExtra("shortdesc"));
					}
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_ID") == 0) {
					String id = intent.getStringExtra("shortdesc");
					if (id != null) {
						Hooks.getInstance().uiDebug("Pushing id update to UI");
						appStatus.put("id", id);
					}
				} else if (action.compareTo(Intent.ACTION_BATTERY_CHANGED) == 0) {
					int rawlevel = intent.getIntExtra("level", -1) ;
					int scale = intent.getIntExtra("scale", -1);
					int level = -1;
					// Percent of scale, with integer division rounding down: level 45 with scale
					// 50 gives 4500 / 50 = 90. A missing level or a non-positive scale reports -1.
					if (rawlevel >= 0 && scale > 0)
					  level = (rawlevel * 100) / scale;
					Hooks.getInstance().uiDebug("Pushing batteryLevel update to UI: " + level);
					appStatus.put("batteryLevel", Integer.toString(level));
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_LAST_REPORT") == 0) {
					String lastRep = intent.getStringExtra("shortdesc");
					if (lastRep != null) {
						Hooks.getInstance().uiDebug("Pushing lastReport update to UI");
						appStatus.put("lastReport", lastRep);
					}
				} else if (action.compareTo("com.garneria.sattrack.broadcasts.ACTION_NEXT_REPORT") == 0) {
					String nextRep = intent.getStringExtra("shortdesc");
					if (nextRep != null) {
						Hooks.getInstance().uiDebug("Pushing nextReport update to UI");
						appStatus.put("nextReport", intent.getStringExtra("shortdesc"));
					}
				}
				// Every received intent queues the whole status table, even when its field was
				// null and left unchanged.
				waitingResponse.put("status", appStatus);
				pushResponse();
			}
		}
	};

	/**************************************************************************
	 * Signal strength stuff
	 **************************************************************************/
	private PhoneStateListener signal = new PhoneStateListener() {
		// Last published percentage; starting at -1 makes the first reading differ from it, so
		// that reading is pushed.
		private int lastSig = -1;

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			int sig = signalStrength.getGsmSignalStrength();
			// (gsm), where 0: -113dBm or less, 31:
			// -51dBm or greater, 99: unknow
			if (sig == 99)
				sig = 0;
			// Maps the 0 to 31 GSM scale onto a percentage: 31 gives 31 / 32 * 100 = 96.875,
			// rounded to 97; 16 gives 50.
			double perc = (double) sig / 32 * 100;
			sig = (int) Math.round(perc);
			// Only a changed percentage is queued, so small fluctuations that round to the same
			// value do not wake the client.
			if (sig != lastSig) {
				lastSig = sig;
				synchronized (UiUpdateMonitor.this) {
					Hooks.getInstance().uiDebug("Pushing signal update to UI: " + sig);
					appStatus.put("signal", Integer.toString(sig));
					waitingResponse.put("status", appStatus);
					pushResponse();
				}
			}
		}
	};

	/**************************************************************************
	 * Duress status stuff
	 **************************************************************************/
	private BroadcastReceiver duressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Maps each duress broadcast to the state string the UI receives: reset, sending or
			// sent.
			if ("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET".equals(intent.getAction())) {
				updateDuressState("reset");
			} else if ("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED".equals(intent.getAction())) {
				updateDuressState("sending");
			} else if ("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT".equals(intent.getAction())) {
				updateDuressState("sent");
			}
		}

		// Each state goes in a new table under "duress", so a later state replaces an unsent
		// earlier one.
		private void updateDuressState(String state) {
			Hashtable<String, String> duress = new Hashtable<String, String>();
			duress.put("state", state);
			synchronized(UiUpdateMonitor.this) {
				waitingResponse.put("duress", duress);
				pushResponse();
			}
		}
	};

	/**
	 * Only wakes the waiter; callers put their data into waitingResponse first while holding the
	 * monitor.
	 */
	private synchronized void pushResponse() {
		if (haveWaitingRequest)
			notify();
	}
}
