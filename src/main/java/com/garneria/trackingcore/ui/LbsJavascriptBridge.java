/*
 * Relays trip and location events from the tracking code, and satellite broadcasts, to JavaScript
 * on a web page. The object registered with the browser becomes the static instance, and the
 * static entry points forward to it only while it is set. Each forwarded call then acts only while
 * the bridge is enabled and a JavascriptInterfaceBundle exists: it turns its data into a
 * string-keyed table, converts that to JSON and invokes a main.lbs callback. enable and disable
 * register or unregister satsReceiver only when the enabled flag changes, and onClose unregisters
 * it if enabled.
 */
package com.garneria.trackingcore.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.garneria.gentest.Hooks;
import com.garneria.js.JavascriptInterface;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;

import java.util.Hashtable;

public class LbsJavascriptBridge implements JavascriptInterface {
	/**
	 * True while satsReceiver should be registered and callbacks should reach the page; starts
	 * false, so nothing is sent until enable is called.
	 */
	private boolean enabled;
	private Context appContext;
	/**
	 * Set when this bridge is registered with the browser and cleared on close; the static entry
	 * points read it under the class lock.
	 */
	private static LbsJavascriptBridge instance;
	
	public LbsJavascriptBridge(Context applicationContext) {
		this.appContext = applicationContext;
		this.enabled = false;
	}

	public static synchronized LbsJavascriptBridge getInstance() {
		return LbsJavascriptBridge.instance;
	}
	
	private static synchronized void setInstance(LbsJavascriptBridge newInstance) {
		LbsJavascriptBridge.instance = newInstance;
	}
	
	/* JavascriptInterface interface methods */
	@Override
	public void onRegisteredWithBrowser() {
		// Publishing the instance first lets the static entry points reach this bridge at once;
		// the receiver is registered here only if enable already ran.
		LbsJavascriptBridge.setInstance(this);
		if(this.enabled)
			this.appContext.registerReceiver(this.satsReceiver, new IntentFilter("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS"));			
	}
	
	@Override
	public void onClose() {
		// Cleared here so the static entry points stop forwarding once the page is closed. The
		// class lock is taken and released before the instance lock, the order they take them in.
		LbsJavascriptBridge.setInstance(null);
		synchronized(this) {
			if(this.enabled)
				this.appContext.unregisterReceiver(this.satsReceiver);
			this.enabled = false;
		}
	}
	
	/**
	 * Registering only on a false-to-true change keeps repeated calls from registering
	 * satsReceiver twice.
	 */
	public synchronized void enable() {
		if(this.enabled == false)
			this.appContext.registerReceiver(this.satsReceiver, new IntentFilter("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS"));
		this.enabled = true;
	}
	
	/**
	 * Unregisters only while enabled, so a second call, or a call before enable, leaves the
	 * context untouched.
	 */
	public synchronized void disable() {
		if(this.enabled)
			this.appContext.unregisterReceiver(this.satsReceiver);
		this.enabled = false;
	}
	
	/* Updated location information to publish out to the Javascript */
	public static synchronized void updateTripDetails(String tripDistance, double avgSpeed, String tripTime) {
		// Called from TripStatus after every fix; with no registered bridge the update is dropped,
		// not queued.
		if(LbsJavascriptBridge.instance != null) {
			LbsJavascriptBridge.instance.doUpdateTripDetails(tripDistance, avgSpeed, tripTime);
		}
	}

	public static synchronized void updatePosition(Location location) {
		if(LbsJavascriptBridge.instance != null) {
			LbsJavascriptBridge.instance.doLocationUpdated(location);
		}
	}

	public static synchronized void tripStarted(Location location) {
		if(LbsJavascriptBridge.instance != null) {
			LbsJavascriptBridge.instance.doTripStarted(location);
		}
	}

	public static synchronized void tripCompleted(Location location) {
		if(LbsJavascriptBridge.instance != null) {
			LbsJavascriptBridge.instance.doTripCompleted(location);
		}
	}

	/**
	 * Sends every field of the fix as a JSON object to main.lbs.onLocationUpdated. A JSON
	 * conversion failure is reported to Hooks when one exists and is otherwise ignored.
	 */
	protected synchronized void doLocationUpdated(Location location) {
		if(this.enabled) {
			if(JavascriptInterfaceBundle.getInstance() != null) {
				Hashtable<String, String> locationAsHashmap = this.locationToHashmap(location);
				try {
					String json = JSONConverter.toJSONString(locationAsHashmap);
					JavascriptInterfaceBundle.getInstance().invokeJavascript("main.lbs.onLocationUpdated(JSON.parse('" + json + "'));");
				} catch (JSONException jsonExpt) {
					if(Hooks.getInstance() != null) {
						Hooks.getInstance().e("Unable to convert updated location to JSON", jsonExpt);
					}
				}
			}
		}
	}

	/**
	 * Same path as doLocationUpdated, but calls main.lbs.onTripStarted.
	 */
	protected synchronized void doTripStarted(Location location) {
		if(this.enabled) {
			if(JavascriptInterfaceBundle.getInstance() != null) {
				Hashtable<String, String> locationAsHashmap = this.locationToHashmap(location);
				try {
					String json = JSONConverter.toJSONString(locationAsHashmap);
					JavascriptInterfaceBundle.getInstance().invokeJavascript("main.lbs.onTripStarted(JSON.parse('" + json + "'));");
				} catch (JSONException jsonExpt) {
					if(Hooks.getInstance() != null) {
						Hooks.getInstance().e("Unable to convert updated trip started location to JSON", jsonExpt);
					}
				}
			}
		}
	}

	/**
	 * Builds its table directly from the three values; avgSpeed is turned to text with
	 * String.valueOf, e.g. 18.0 becomes "18.0".
	 */
	protected synchronized void doUpdateTripDetails(String tripDistance, double avgSpeed, String tripDuration) {
		if(this.enabled) {
			if(JavascriptInterfaceBundle.getInstance() != null) {
				Hashtable<String, String> locationAsHashmap = new Hashtable<String, String>();
				locationAsHashmap.put("Distance", tripDistance);
				locationAsHashmap.put("Speed", String.valueOf(avgSpeed));
				locationAsHashmap.put("Duration", tripDuration);
				try {
					String json = JSONConverter.toJSONString(locationAsHashmap);
					JavascriptInterfaceBundle.getInstance().invokeJavascript("main.lbs.onTripUpdateDetails(JSON.parse('" + json + "'));");
				} catch (JSONException jsonExpt) {
					if(Hooks.getInstance() != null) {
						Hooks.getInstance().e("Unable to convert updated trip details information to JSON", jsonExpt);
					}
				}
			}
		}
	}
	
	/**
	 * Same path as doLocationUpdated, but calls main.lbs.onTripCompleted.
	 */
	protected synchronized void doTripCompleted(Location location) {
		if(this.enabled) {
			if(JavascriptInterfaceBundle.getInstance() != null) {
				Hashtable<String, String> locationAsHashmap = this.locationToHashmap(location);
				try {
					String json = JSONConverter.toJSONString(locationAsHashmap);
					JavascriptInterfaceBundle.getInstance().invokeJavascript("main.lbs.onTripCompleted(JSON.parse('" + json + "'));");
				} catch (JSONException jsonExpt) {
					if(Hooks.getInstance() != null) {
						Hooks.getInstance().e("Unable to convert updated trip started location to JSON", jsonExpt);
					}
				}
			}
		}
	}

	/* Utility function to bundle location data up for javascript communication */
	private Hashtable<String, String> locationToHashmap(Location location) {
		// Every value becomes a string; the bearing is stored under Heading and the fix time, in
		// milliseconds, under Timestamp.
		Hashtable<String, String> locationAsHashmap = new Hashtable<String, String>();
		locationAsHashmap.put("Accuracy", Float.toString(location.getAccuracy()));
		locationAsHashmap.put("Altitude", Double.toString(location.getAltitude()));
		locationAsHashmap.put("Heading", Float.toString(location.getBearing()));
		locationAsHashmap.put("Latitude", Double.toString(location.getLatitude()));
		locationAsHashmap.put("Longitude", Double.toString(location.getLongitude()));
		locationAsHashmap.put("Speed", Float.toString(location.getSpeed()));
		locationAsHashmap.put("Timestamp", Long.toString(location.getTime()));
		return locationAsHashmap;
	}

	/* Event handling for satellite updates */
	private BroadcastReceiver satsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_GPS_SATS") == 0) {
				Bundle b = intent.getExtras();
				// A missing level arrives as 0; shortdesc may be null, which toJavascriptString
				// writes as the literal null.
				int level = b.getInt("level", 0);
				String sats = b.getString("shortdesc");
				// The description is escaped into a JavaScript string literal, while the level is
				// an int and is concatenated unquoted.
				if(JavascriptInterfaceBundle.getInstance() != null)
					JavascriptInterfaceBundle.getInstance().invokeJavascript("main.lbs.onSatsUpdated(" + toJavascriptString(sats) + ", " + level + ");");
			}
		}
	};

	/* Utility function to write a Java string out as a Javascript string literal */
	private static String toJavascriptString(String value) {
		// A null value becomes JavaScript null rather than a string.
		if(value == null)
			return "null";
		// The capacity covers the text plus the two quotes; escaped characters grow the builder
		// past it.
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if(c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
		return sb.toString();
	}
	
}
