/*
 * Receives location and satellite updates, logs each through the messaging service debug hook, and
 * keeps the latest valid fix. On each valid fix it has the terminal broadcast last-report info,
 * measured against a baseline that StoreLastReportInfo copies from the latest valid fix; before
 * any baseline exists it sends distance -1 with an empty date.
 */
package com.garneria.messaging.location;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.Satellite;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.util.Util;
import com.garneria.trackingcore.messaging.Location;

import java.util.Date;
import java.util.HashMap;

public class PositionTracker {
	private static final String file = "Data/loc.dat";

	private Location lastReport = null;

	private Location lastValidLocation = null;

	private HashMap<Integer, Location> reports = new HashMap<Integer, Location>();

	public static PositionTracker LoadInstance() {
		return new PositionTracker();
	}

	private PositionTracker() {

	}

	private void Store() {
	}

	public void LocationUpdated(Location location) {
		if (location.GetValid()) {
			lastValidLocation = location;
			Store();
		}
		MessagingService.hooks.PositionProcessorDebug(location.toString());
		// lastReport stays null until StoreLastReportInfo runs after at least one valid fix has
		// arrived.
		if (lastReport == null && location.GetValid()) {
			Terminal.GetInstance().FireLocationBroadcast(Terminal.LocationEventType.LastReportInfo, -1, "");
		} else if (location.GetValid()) {
			Terminal.GetInstance().FireLocationBroadcast(Terminal.LocationEventType.LastReportInfo, location.DistanceFrom(lastReport), Util.GetDateFromLong(lastReport.GetRealTimeStamp()));
		}
	}

	public void SatelliteInfoUpdated(Satellite[] sats) {
		for (int i = 0; i < sats.length; i++) {
			MessagingService.hooks.PositionProcessorDebug(sats[i].toString());
		}
	}

	public void LastReportInfo(float distance, Date sent) {
		// The no-baseline distance of -1 and a distance of exactly 0 both take the else branch.
		if (distance > 0) {
			MessagingService.hooks.PositionProcessorDebug("LastReportInfo - " + distance + "m since last report at " + sent.toLocaleString());
		} else {
			MessagingService.hooks.PositionProcessorDebug("LastReportInfo - no previous report has been sent");
		}
	}

	/**
	 * Copies the reference held in lastValidLocation, which is still null if no valid fix has
	 * arrived.
	 */
	public void StoreLastReportInfo() {
		lastReport = lastValidLocation;
	}
}
