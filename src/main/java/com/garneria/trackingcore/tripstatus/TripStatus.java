/*
 * Accumulates the distance and average speed of one trip from a stream of GPS fixes, and after
 * every fix pushes a formatted summary to the web page through
 * LbsJavascriptBridge.updateTripDetails. Each constructor resets the counters and records the new
 * object in the static instance, which the static restartTrip overloads reset in place; startTrip
 * does the same reset for a given object. addGpsReport is the only path that moves prevLocation
 * forward, and it adds a leg only when the fix lies more than 20 and at most 1000 metres from the
 * last counted point.
 */
package com.garneria.trackingcore.tripstatus;

import android.location.Location;
import android.util.Log;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.ui.LbsJavascriptBridge;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TripStatus {
	/**
	 * Holds the most recently constructed object; restartTrip acts only on it and does nothing
	 * while it is null.
	 */
	public static TripStatus instance;
	private static final String TAG = "TripStatus";
	
	private Date startTime;
	/**
	 * Whole metres: each leg's float distance is added and the sum is truncated to long.
	 */
	private long tripDistance;
	/**
	 * Metres per second. The first fix seeds it from the fix's own speed, and each later counted
	 * leg replaces it with total distance over elapsed time.
	 */
	private double tripAvgSpeed;
	/**
	 * Last counted point; null until the first fix, and null again after a restart.
	 */
	private Location prevLocation;
	
	public TripStatus() {
		this.startTime = new Date();
		this.tripDistance = 0;
		this.tripAvgSpeed = 0d;
		this.prevLocation = null;
		instance = this;
	}
	public TripStatus(long startingTime) {
		this.startTime = new Date(startingTime);
		this.tripDistance = 0;
		this.tripAvgSpeed = 0d;
		this.prevLocation = null;
		instance = this;
	}
	
	/**
	 * The first fix after construction or restart only seeds prevLocation and the speed. A fix 20
	 * m or nearer, or beyond 1000 m, changes nothing, so later fixes are still measured from the
	 * old point. The summary is published in every case.
	 */
	public synchronized void addGpsReport(Location currentLocation) {
		if(this.prevLocation == null) {
			this.prevLocation = currentLocation;
			this.tripDistance = 0;
			this.tripAvgSpeed = currentLocation.getSpeed();
		} else if (prevLocation.distanceTo(currentLocation) > 20 && 
					prevLocation.distanceTo(currentLocation) <= 1000) {
			// Only count movements between 20m and 1km
			tallyTripDistance(currentLocation);
			tallyAvgSpeed(currentLocation.getTime());
		}
		// Distance is sent as whole kilometres right-aligned in three characters, e.g. 2500 m
		// gives 2, padded to "  2".
		LbsJavascriptBridge.updateTripDetails(String.format("%3d", getTripDistance() / 1000), getTripAvgSpeedKmHr(), calculateTimeString());
	}
	
	/**
	 * Averages over the whole trip, not the last leg: 1500 m at 300 s after startTime gives 1500 /
	 * 300 = 5 m/s. Integer division drops fractions, and a fix timed at or before startTime leaves
	 * the old value.
	 */
	private void tallyAvgSpeed(long timeNow) {
		// Seconds elapsed since the trip started
		long timeDiff = (timeNow - startTime.getTime())/1000;
		if(timeDiff > 0) {
			long msSpeed = this.tripDistance / timeDiff;
			this.tripAvgSpeed = msSpeed;
		}
	}
	
	/**
	 * Must run before prevLocation is replaced: the leg is measured from the old point, then the
	 * anchor moves to currentLocation.
	 */
	private void tallyTripDistance(Location currentLocation) {
		if (this.prevLocation != null) {
			Log.i(TAG, "Incrementing the trip distance - currently is " + this.tripDistance + "m");
			TrackingService.getHooks().detailedDebugMessage("TRIPSTATUS:  Incrementing the trip distance - currently is " + this.tripDistance + "m");
			this.tripDistance += this.prevLocation.distanceTo(currentLocation);
			TrackingService.getHooks().detailedDebugMessage("TRIPSTATUS:  tripDistance should increase by " + this.prevLocation.distanceTo(currentLocation) + "m");
			Log.i(TAG, "tripDistance should increase by " + this.prevLocation.distanceTo(currentLocation) + "m");
			Log.i(TAG, "Incremented distance is now " + this.tripDistance + "m");
			TrackingService.getHooks().detailedDebugMessage("TRIPSTATUS:  Incremented distance is now " + this.tripDistance + "m");
		}
		this.prevLocation = currentLocation;
	}
	
	public synchronized double getTripAvgSpeedKmHr() {
		// 5 m/s becomes 5 / 1000 * 3600 = 18.0 km/h; rounding then keeps two decimals, so 4.2 m/s
		// gives 15.12.
		double kmhr = (this.tripAvgSpeed) / 1000d * 3600;
		double roundedSpeed = Math.round(kmhr * 100) / (double)100;
		return (roundedSpeed);
	}
	public synchronized int getTripAvgSpeedMS() {
		return ((int)this.tripAvgSpeed);
	}
	
	public synchronized long getTripDistance() {
		return this.tripDistance;
	}
	
	/**
	 * Seconds from startTime to the current clock, truncated; measured at call time, not at the
	 * last fix.
	 */
	public synchronized long getTripDuration() {
		Date currentDate = new Date();
		long tripDuration = (currentDate.getTime() - this.startTime.getTime())/1000;
		return tripDuration;
	}
	
	/**
	 * Resets the shared instance, not any particular object, to a trip that starts at startDate.
	 */
	public static synchronized void restartTrip(Date startDate) {
		if(TripStatus.instance != null) {
			TripStatus.instance.startTime = startDate;
			TripStatus.instance.tripDistance = 0;
			TripStatus.instance.tripAvgSpeed = 0d;
			TripStatus.instance.prevLocation = null;
		}
	}
	public static synchronized void restartTrip() {
		TripStatus.restartTrip(new Date());
	}
	public synchronized void startTrip(long startingTime) {
		this.startTime = new Date(startingTime);	
		this.tripDistance = 0;
		this.tripAvgSpeed = 0d;
		this.prevLocation = null;
	}
	
	/**
	 * Splits getTripDuration into hours, remaining minutes and remaining seconds, each padded to
	 * two characters: 3725 s gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so " 1Hrs  2Mins  5
	 * Sec".
	 */
	public String calculateTimeString() {
		//Calculate time information
		long totalSecs = getTripDuration();
		long hours = TimeUnit.SECONDS.toHours(totalSecs);
		long minute = TimeUnit.SECONDS.toMinutes(totalSecs) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(totalSecs));
		long second = TimeUnit.SECONDS.toSeconds(totalSecs) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(totalSecs));
		String timeStr = String.format("%2d", hours) + "Hrs " + String.format("%2d", minute) + "Mins " + String.format("%2d", second) + " Sec"; 
		return timeStr;
	}
	
}
