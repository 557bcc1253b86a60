/*
 * Turns location-service notices (position fixes, GPS start and stop, started and stopped moving)
 * into event tables and replays them on listeners that implement the nested Listener. Each firing
 * method stores a constant event name under "event", plus the fix values for position updates, and
 * hands the table to createEvent. dispatchToListener reads the name back and calls the Listener
 * method of the same name. Position values travel through the table as strings and are parsed
 * again on dispatch.
 */
package com.garneria.sync.events;

import com.garneria.event.EventSpec;
import com.garneria.event.GenericListener;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////
// Define the events produced by the location service.
///////////////////////////////////////////////////////////////////////////

public class LocationEvents extends EventSpec 
{
	
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	// GPS update event.
	private static final String EVENT_ONLOCATIONUPDATED = "location_updated";
	
	// Variables for the GPS update event.
	private static final String VAR_LAT = "location_lat";
	private static final String VAR_LON = "location_lon";
	private static final String VAR_TS = "location_ts";
	private static final String VAR_SPD = "location_spd";
	private static final String VAR_HDG = "location_hdg";
	private static final String VAR_ALT = "location_alt";
	
	// GPS startup and shutdown event.
	private static final String EVENT_GPSSTARTUP = "location_startup";
	private static final String EVENT_GPSSHUTDOWN = "location_shutdown";
	
	// Moving and stopped event.
	private static final String EVENT_STARTEDMOVING = "location_started";
	private static final String EVENT_STOPPEDMOVING = "location_stopped";
	
    ///////////////////////////////////////////////////////////////////////////
    // Event listener contract
    ///////////////////////////////////////////////////////////////////////////
	
	public interface Listener extends GenericListener
	{
		public abstract void onLocationUpdated(double lat, double lon, long ts, float spd, float hdg, double alt);
		public abstract void onGpsStartup();
		public abstract void onGpsShutdown();
		public abstract void onStartedMoving();
		public abstract void onStoppedMoving();
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // Public interface: fire events on any attached listeners
    ///////////////////////////////////////////////////////////////////////////
	
	public void onLocationUpdated(double lat, double lon, long ts, float spd, float hdg, double alt)
	{
		Hooks.getInstance().d("Received GPS update");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_ONLOCATIONUPDATED);
		// Numbers are stored as decimal strings, and Double.toString and Float.toString give text
		// that parses back to the same value; for example, lat 51.5 becomes "51.5" and returns as
		// 51.5.
		details.put(VAR_LAT, Double.toString(lat));
		details.put(VAR_LON, Double.toString(lon));
		details.put(VAR_TS, Long.toString(ts));
		details.put(VAR_SPD, Float.toString(spd));
		details.put(VAR_HDG, Float.toString(hdg));
		details.put(VAR_ALT, Double.toString(alt));
		createEvent(details);
	}
	
	public void onGpsStartup()
	{
		Hooks.getInstance().d("Gps has started up");
		
		// Start, stop and movement events carry only their name, which is why their listener
		// methods take no arguments.
		Hashtable details = new Hashtable();
		details.put("event", EVENT_GPSSTARTUP);
		createEvent(details);		
	}
	
	public void onGpsShutdown()
	{
		Hooks.getInstance().d("Gps has shutdown");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_GPSSHUTDOWN);
		createEvent(details);
	}
	
	public void onStartedMoving()
	{
		Hooks.getInstance().d("Started moving");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_STARTEDMOVING);
		createEvent(details);
	}
	
	public void onStoppedMoving()
	{
		Hooks.getInstance().d("Stopped moving");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_STOPPEDMOVING);
		createEvent(details);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Internal helpers
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean canHandleEvents(GenericListener listener)
	{
		// Only implementers of LocationEvents.Listener qualify, so a listener for another spec's
		// Listener interface is refused even if its methods have the same names.
		return (listener instanceof LocationEvents.Listener);
	}
	
	/**
	 * Names are compared by reference, so only the constant objects stored by the firing methods
	 * match; a table with any other "event" value dispatches nothing.
	 */
	@Override
	public void dispatchToListener(GenericListener listener, Hashtable eventDetails)
	{
		String evName = (String) eventDetails.get("event");
		// The cast throws ClassCastException for a listener that canHandleEvents rejects.
		LocationEvents.Listener  handler = (LocationEvents.Listener) listener;
		
		if (evName == EVENT_ONLOCATIONUPDATED)
		{
			// Each value is read with toString and then parsed, so a missing key throws
			// NullPointerException and malformed text throws NumberFormatException before the
			// handler is called.
			double lat = Double.parseDouble(eventDetails.get(VAR_LAT).toString());
			double lon = Double.parseDouble(eventDetails.get(VAR_LON).toString());
			long ts = Long.parseLong(eventDetails.get(VAR_TS).toString());
			float spd = Float.parseFloat(eventDetails.get(VAR_SPD).toString());
			float hdg = Float.parseFloat(eventDetails.get(VAR_HDG).toString());
			float alt = Float.parseFloat(eventDetails.get(VAR_ALT).toString());
			handler.onLocationUpdated(lat, lon, ts, spd, hdg, alt);
		}
		else if (evName == EVENT_GPSSTARTUP)
		{
			handler.onGpsStartup();
		}
		else if (evName == EVENT_GPSSHUTDOWN)
		{
			handler.onGpsShutdown();
		}
		else if (evName == EVENT_STARTEDMOVING)
		{
			handler.onStartedMoving();
		}
		else if (evName == EVENT_STOPPEDMOVING)
		{
			handler.onStoppedMoving();
		}
	}
}
