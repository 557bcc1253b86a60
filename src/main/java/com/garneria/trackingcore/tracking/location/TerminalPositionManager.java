/*
 * Receives location updates sent as broadcasts under one action and sender permission, converts
 * each into an android.location.Location and passes it to the processing inherited from
 * PositionManager. run registers the receiver and shutdown unregisters it, so run must come first.
 * The receiver fills inLoc and outLoc under lock, then calls ProcessIncomingLocation, which reads
 * both fields.
 */
package com.garneria.trackingcore.tracking.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.messaging.Location;
import com.garneria.trackingcore.tracking.PositionManager;
import com.garneria.trackingcore.tracking.TrackingCore;

public class TerminalPositionManager extends PositionManager {

	/**
	 * Guards inLoc and outLoc so each broadcast's conversion and its processing run as one step.
	 */
	private Object lock = new Object();
	private Location inLoc;
	private android.location.Location outLoc;
	
	public TerminalPositionManager() {
		
	}
	
	private BroadcastReceiver terminalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			synchronized(lock) {
				inLoc = (Location) intent.getExtras().getParcelable("Location");
				outLoc = new android.location.Location("TerminalPositionManager");
				outLoc.setLatitude(inLoc.GetLatitude());
				outLoc.setLongitude(inLoc.GetLongitude());
				// Accuracy takes the fix's HDOP figure as it stands, with no conversion.
				outLoc.setAccuracy(inLoc.GetHDOP());
				outLoc.setAltitude(inLoc.GetAltitude());
				outLoc.setBearing(inLoc.GetCourse());
				outLoc.setSpeed(inLoc.GetSpeedMS());
				outLoc.setTime(inLoc.GetRealTimeStamp());
				Broadcaster.broadcastGpsSats(inLoc.GetSatsInFix());
				ProcessIncomingLocation();
			}
		}
	};
	
	private void ProcessIncomingLocation() {
		if (!TrackingCore.shuttingDown && outLoc != null && inLoc != null) {
			// A fix rejected by useLocation still drives processing, with the current wall-clock
			// time in place of the location.
			if (useLocation(outLoc)) {
				processLocation(outLoc);
				Broadcaster.broadcastDetailedGps(outLoc);
			} else {
				processLocation(System.currentTimeMillis());					
			}
		}
	}
	
    @Override
    public void run() {
    	IntentFilter mFilter = new IntentFilter();
    	mFilter.addAction("com.garneria.messaging.ACTION_LOCATION_UPDATE");
    	// Only senders holding the named permission can deliver to this receiver.
    	TrackingService.instance.registerReceiver(terminalReceiver, mFilter, "com.garneria.sattrack.permission.APP_BROADCAST", null);
    }
	
	@Override
	public void shutdown() {
		TrackingService.instance.unregisterReceiver(terminalReceiver);
		outLoc = null;
		inLoc = null;
		lock = null;
		super.shutdown();
	}			

}
