/*
 * Serves the "/hud" endpoint as a long poll that returns the latest trip and GPS readings as JSON.
 * Location events, the GPS satellite broadcast and start/stop-moving events write string values
 * into one shared table and then call pushResponse, which marks the table as pending and wakes a
 * blocked request. getJsonResponse returns a pending table at once; otherwise it waits on this
 * object's monitor and then sends the pushed table, a refreshed trip snapshot, or an empty string.
 * close must be called to unregister the listener and receiver and release any waiting request.
 */
package com.garneria.sattrack.ws.fajax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garneria.event.EventDispatcher;
import com.garneria.json.JSONException;
import com.garneria.sync.events.LocationEvents;
import com.garneria.trackingcore.tracking.PositionManager;
import com.garneria.trackingcore.tripstatus.TripStatus;
import com.garneria.util.JSONConverter;

import fi.iki.elonen.NanoHTTPD;

import java.util.Hashtable;

public class HUDInfo implements Fajaxer, LocationEvents.Listener {

	private static final String FIELD_SPEED = "speed";
	private static final String FIELD_AVGSPEED = "avgspeed";
	private static final String FIELD_TRIPDURATION = "tripduration";
	private static final String FIELD_GPSSATS = "gpssats";
	private static final String FIELD_GPSTIMESTAMP = "gpstimestamp";
	private static final String FIELD_HEADING = "heading";
	private static final String FIELD_ALTITUDE = "altitude";
	private static final String FIELD_LATITUDE = "latitude";
	private static final String FIELD_LONGITUDE = "longitude";
	/**
	 * Placeholder shown for every field until a real reading arrives.
	 */
	private static final String DEFAULT_VALUE = "-";

	private Context context;
	private boolean tripActive;
	/**
	 * Latest value of every field, keyed by the FIELD_ names; updates overwrite in place.
	 */
	private Hashtable<String, String> hudInfo = new Hashtable<String, String>();
	/**
	 * Non-null means an update not yet sent; it points at hudInfo itself, so serializing it reads
	 * the values current at that moment.
	 */
	private Hashtable<String, String> waitingResponse = null;
	/**
	 * True only while a request is blocked in wait(), so notify() is issued only when there is a
	 * waiter.
	 */
	private boolean haveWaitingRequest = false;
	private SatsReceiver recv;

	public HUDInfo(Context context) {
		this.context = context;
		// resetFields also pushes, so the first request after construction gets the all-"-" table
		// without waiting.
		resetFields();
		EventDispatcher.getInstance().registerEventListener(this);
		recv = new SatsReceiver();
		context.registerReceiver(recv, new IntentFilter("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS"));
		// Initial trip state; later changes come only from onStartedMoving and onStoppedMoving.
		if (PositionManager.stopped)
			tripActive = false;
		else
			tripActive = true;
	}

	private void resetFields() {
		hudInfo.put(FIELD_SPEED, DEFAULT_VALUE);
		hudInfo.put(FIELD_AVGSPEED, DEFAULT_VALUE);
		hudInfo.put(FIELD_TRIPDURATION, DEFAULT_VALUE);
		hudInfo.put(FIELD_GPSSATS, DEFAULT_VALUE);
		hudInfo.put(FIELD_GPSTIMESTAMP, DEFAULT_VALUE);
		hudInfo.put(FIELD_HEADING, DEFAULT_VALUE);
		hudInfo.put(FIELD_ALTITUDE, DEFAULT_VALUE);
		hudInfo.put(FIELD_LATITUDE, DEFAULT_VALUE);
		hudInfo.put(FIELD_LONGITUDE, DEFAULT_VALUE);
		pushResponse();
	}

	private synchronized void pushResponse() {
		waitingResponse = hudInfo;
		if (haveWaitingRequest)
			notify();
	}

	@Override
	public String getPath() {
		return "/hud";
	}

	@Override
	public synchronized String getJsonResponse(NanoHTTPD.IHTTPSession session)
			throws JSONException, FajaxException {
		String json;
		// A pushed update is waiting, so reply immediately and clear the pending mark.
		if (waitingResponse != null) {
			json = JSONConverter.toJSONString(waitingResponse);
			waitingResponse = null;
		} else {
			haveWaitingRequest = true;
			try {
				// Request speed / time info only when app is running and trip
				// is in progress.
				if (TripStatus.instance != null && tripActive)
					wait(1000);
				else
					wait(60000);
			} catch (InterruptedException ex) {
			}
			haveWaitingRequest = false;

			if (waitingResponse != null) {
				json = JSONConverter.toJSONString(waitingResponse);
				waitingResponse = null;
			} else if (TripStatus.instance != null && tripActive) {
				hudInfo.put(FIELD_AVGSPEED,
						Double.toString(TripStatus.instance.getTripAvgSpeedKmHr()));
				hudInfo.put(FIELD_TRIPDURATION,
						Long.toString(TripStatus.instance.getTripDuration()));
				json = JSONConverter.toJSONString(hudInfo);
			} else {
				// No response (probably timed out).
				json = "";
			}
		}
		return json;
	}

	@Override
	public synchronized void cancel() {
		// A woken request with nothing pushed returns "" when no trip is active, or a refreshed
		// snapshot otherwise.
		if (haveWaitingRequest)
			notify();
	}

	@Override
	public void close() {
		// Unregister first so no further pushes arrive, then release any blocked request.
		EventDispatcher.getInstance().deregisterEventLister(this);
		context.unregisterReceiver(recv);
		cancel();
	}

	private class SatsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action; the extra "shortdesc" carries the satellite
			// text, and a missing value leaves the field unchanged.
			if (intent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS") == 0) {
				String stat = intent.getExtras().getString("shortdesc");
				if (stat != null) {
					hudInfo.put(FIELD_GPSSATS, stat);
					pushResponse();
				}
			}
		}
	}

	@Override
	public String getListenerName() {
		return "HUDInfo-LocationListener";
	}

	@Override
	public synchronized void onLocationUpdated(
			double lat, double lon,
			long timestamp, float speedKmHr,
			float heading, double altitudeM) {
		hudInfo.put(FIELD_SPEED, Float.toString(speedKmHr));
		hudInfo.put(FIELD_GPSTIMESTAMP, Long.toString(timestamp));
		hudInfo.put(FIELD_HEADING, Float.toString(heading));
		hudInfo.put(FIELD_ALTITUDE, Double.toString(altitudeM));
		hudInfo.put(FIELD_LATITUDE, Double.toString(lat));
		hudInfo.put(FIELD_LONGITUDE, Double.toString(lon));

		// Trip fields are refreshed only while moving; without a TripStatus instance they fall
		// back to the placeholder.
		if (TripStatus.instance != null) {
			if (tripActive) {
				hudInfo.put(FIELD_AVGSPEED,
						Double.toString(TripStatus.instance.getTripAvgSpeedKmHr()));
				hudInfo.put(FIELD_TRIPDURATION,
						Long.toString(TripStatus.instance.getTripDuration()));
			}
		} else {
			hudInfo.put(FIELD_AVGSPEED, DEFAULT_VALUE);
			hudInfo.put(FIELD_TRIPDURATION, DEFAULT_VALUE);
		} 
		pushResponse();
	}

	@Override
	public void onGpsStartup() {
		// no-op
	}

	@Override
	public void onGpsShutdown() {
		// no-op
	}

	@Override
	public synchronized void onStartedMoving() {
		tripActive = true;
		hudInfo.put(FIELD_AVGSPEED,
				Double.toString(TripStatus.instance.getTripAvgSpeedKmHr()));
		hudInfo.put(FIELD_TRIPDURATION,
				Long.toString(TripStatus.instance.getTripDuration()));
		pushResponse();
	}

	@Override
	public synchronized void onStoppedMoving() {
		// Average speed and duration are refreshed once more at the stop, so the reply holds the
		// final trip values.
		tripActive = false;
		hudInfo.put(FIELD_AVGSPEED,
				Double.toString(TripStatus.instance.getTripAvgSpeedKmHr()));
		hudInfo.put(FIELD_TRIPDURATION,
				Long.toString(TripStatus.instance.getTripDuration()));
		pushResponse();
	}
}
