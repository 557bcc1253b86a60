/*
 * Reports sync lifecycle notices (init, start, per-model status, completion and errors) to
 * listeners that implement the nested Listener. Each firing method puts a constant event name
 * under "event", plus any strings or exception the notice carries, into a Hashtable that it passes
 * to createEvent. dispatchToListener reads the name back and calls the Listener method it belongs
 * to.
 */
package com.garneria.sync.events;

import com.garneria.event.EventSpec;
import com.garneria.event.GenericListener;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////
// Define the events produced by the sync controller. 
///////////////////////////////////////////////////////////////////////////

public class SyncEvents extends EventSpec 
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String EVENT_SYNCERROR = "sync_error";
	private static final String EVENT_SYNCSTART = "sync_start";
	private static final String EVENT_SYNCSTATUS = "sync_status";
	private static final String EVENT_SYNCCOMPLETE = "sync_complete";
	private static final String EVENT_SYNCINIT = "sync_init";
	
	private static final String VAR_MODELNAME = "sync_modelname";
	/**
	 * This holds the same text as EVENT_SYNCSTATUS but is used as a key rather than as the "event"
	 * value, so the two never collide within a table.
	 */
	private static final String VAR_STATUS = "sync_status";
	private static final String VAR_DETAILS = "sync_details";
	private static final String VAR_ERRORMSG = "sync_errormsg";
	private static final String VAR_EXCEPTION = "sync_exception";
	
    ///////////////////////////////////////////////////////////////////////////
    // Event listener contract
    ///////////////////////////////////////////////////////////////////////////
	
	public interface Listener extends GenericListener
	{
		public abstract void onSyncCompleted();
		public abstract void onSyncStarted();
		public abstract void onSyncStatus(String modelName, String status, String details);
		public abstract void onSyncError(String errorMessage, Exception errorDetails);
		public abstract void onSyncInit();
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // Public interface: fire events on any attached listeners
    ///////////////////////////////////////////////////////////////////////////
	
	public void syncInit()
	{
		Hooks.getInstance().d("Sync init complete");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_SYNCINIT);
		createEvent(details);
	}
	
	public void syncStarted()
	{
		Hooks.getInstance().d("Sync started");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_SYNCSTART);
		createEvent(details);
	}
	
	public void syncCompleted()
	{
		Hooks.getInstance().d("Sync completed");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_SYNCCOMPLETE);
		createEvent(details);
	}
	
	public void syncStatus(String modelName, String status, String details)
	{
		Hooks.getInstance().d("Sync status for " + modelName + " " + status + ": " + details);
		
		Hashtable data = new Hashtable();
		data.put("event", EVENT_SYNCSTATUS);
		data.put(VAR_MODELNAME, modelName);
		data.put(VAR_STATUS, status);
		// Hashtable rejects null values, so a null modelName, status or details throws
		// NullPointerException before createEvent runs.
		data.put(VAR_DETAILS, details);
		createEvent(data);
	}
	
	public void syncError(String errorMessage, Exception details)
	{
		Hooks.getInstance().d("Sync error: " + errorMessage, details);
		
		Hashtable data = new Hashtable();
		data.put("event", EVENT_SYNCERROR);
		data.put(VAR_ERRORMSG, errorMessage);
		// A null exception likewise throws NullPointerException here, so every syncError call
		// needs a non-null Exception.
		data.put(VAR_EXCEPTION, details);
		createEvent(data);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Internal helpers
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean canHandleEvents(GenericListener listener)
	{
		return (listener instanceof SyncEvents.Listener);
	}

	/**
	 * Names are compared by reference, so dispatch happens only for tables whose "event" value is
	 * one of these constants as stored by the firing methods.
	 */
	@Override
	public void dispatchToListener(GenericListener listener, Hashtable eventDetails)
	{
		String evName = (String) eventDetails.get("event");
        // The cast throws ClassCastException for a listener that canHandleEvents rejects.
        SyncEvents.Listener handler = (SyncEvents.Listener) listener;
		
		if (evName == EVENT_SYNCSTART)
		{
			handler.onSyncStarted();
		}
		else if (evName == EVENT_SYNCCOMPLETE)
		{
			handler.onSyncCompleted();
		}
		else if (evName == EVENT_SYNCSTATUS)
		{
			// Each value is read back with toString, matching the strings that syncStatus stored.
			handler.onSyncStatus(eventDetails.get(VAR_MODELNAME).toString(), eventDetails.get(VAR_STATUS).toString(), eventDetails.get(VAR_DETAILS).toString());
		}
		else if (evName == EVENT_SYNCERROR)
		{
			// The stored exception is cast back to Exception, the type that syncError accepted.
			handler.onSyncError(eventDetails.get(VAR_ERRORMSG).toString(), (Exception) eventDetails.get(VAR_EXCEPTION));
		}
		else if (evName == EVENT_SYNCINIT)
		{
			handler.onSyncInit();
		}
	}
	

}
