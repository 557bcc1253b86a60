/*
 * Passes browser page-load and page-error notices to listeners that implement the nested Listener.
 * Each firing method puts an event name and the platform object into a Hashtable and hands it to
 * createEvent. dispatchToListener later reads that table back and calls the matching Listener
 * method with the same object.
 */
package com.garneria.sync.events;

import com.garneria.event.EventSpec;
import com.garneria.event.GenericListener;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////
// Define the events fired from the browser.
///////////////////////////////////////////////////////////////////////////

public class BrowserEvents extends EventSpec 
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String EVENT_PAGELOADED = "browser_load";
	private static final String VAR_BROWSEROBJ = "browser_object";
	private static final String EVENT_PAGEERROR = "browser_error";
	
    ///////////////////////////////////////////////////////////////////////////
    // Event listener contract
    ///////////////////////////////////////////////////////////////////////////
	
	public interface Listener extends GenericListener
	{
		public abstract void onPageLoaded(Object platSpec);
		public abstract void onPageError(Object platSpec);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // Public interface: fire events on any attached listeners
    ///////////////////////////////////////////////////////////////////////////
	
	public void onPageLoaded(Object platSpec)
	{
		Hooks.getInstance().d("Browser page loaded");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_PAGELOADED);
		// Hashtable rejects null values, so a null platSpec throws NullPointerException here and
		// no event is created.
		details.put(VAR_BROWSEROBJ, platSpec);
		createEvent(details);
	}
	
	public void onPageError(Object platSpec)
	{
		Hooks.getInstance().d("Browser error occured");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_PAGEERROR);
		details.put(VAR_BROWSEROBJ, platSpec);
		createEvent(details);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Internal helpers
	///////////////////////////////////////////////////////////////////////////
		
	@Override
	public boolean canHandleEvents(GenericListener listener)
	{
		return (listener instanceof BrowserEvents.Listener);
	}
	
	/**
	 * Event names are compared by reference, so a table matches only when its "event" value is the
	 * very constant that onPageLoaded or onPageError stored; any other name falls through and
	 * calls nothing.
	 */
	@Override
	public void dispatchToListener(GenericListener listener, Hashtable eventDetails)
	{
		String evName = (String) eventDetails.get("event");
		// The cast throws ClassCastException for any listener that canHandleEvents would reject.
		BrowserEvents.Listener handler = (BrowserEvents.Listener) listener;
		
		if (evName == EVENT_PAGELOADED)
		{
			handler.onPageLoaded(eventDetails.get(VAR_BROWSEROBJ));
		}
		else if (evName == EVENT_PAGEERROR)
		{
			handler.onPageError(eventDetails.get(VAR_BROWSEROBJ));
		}
	}
}
