/*
 * Announces item additions, updates and deletions, and new models, to listeners that implement the
 * nested Listener. Each firing method stores a constant event name under "event" together with the
 * model name and the item table, and for updates also the changes table and update mode, then
 * calls createEvent. dispatchToListener reads these back and calls the matching Listener method.
 * The item and changes tables go into the event table as the same references, so listeners receive
 * the caller's objects, not copies.
 */
package com.garneria.sync.events;

import com.garneria.event.EventSpec;
import com.garneria.event.GenericListener;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////
// Define the events produced for model and item changes.
///////////////////////////////////////////////////////////////////////////

public class ModelEvents extends EventSpec 
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String EVENT_ADD = "model_add";
	private static final String EVENT_DELETE = "model_delete";
	private static final String EVENT_UPDATED = "model_updated";
	private static final String EVENT_MODELADD = "model_newmodel";
	
	private static final String VAR_MODELNAME = "model_name";
	private static final String VAR_ITEM = "model_item";
	private static final String VAR_CHANGES = "model_changes";
	private static final String VAR_UPDATEMODE = "model_updatemode";
	
    ///////////////////////////////////////////////////////////////////////////
    // Event listener contract
    ///////////////////////////////////////////////////////////////////////////
	
	public interface Listener extends GenericListener
	{
		public abstract void onItemAdd(String modelName, Hashtable item);
        public abstract void onItemUpdated(String modelName, Hashtable item, Hashtable changes, int updateMode);
		public abstract void onItemDeleted(String modelName, Hashtable item);
		public abstract void onModelAdded(String modelName);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // Public interface: fire events on any attached listeners
    ///////////////////////////////////////////////////////////////////////////
	
	public void itemAdded(String modelClass, Hashtable item)
	{
		// String concatenation calls the item table's toString, so the full item contents go into
		// the logged message.
		Hooks.getInstance().d("Item added: " + modelClass + "(" + item + ")");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_ADD);
		details.put(VAR_MODELNAME, modelClass);
		// Hashtable rejects null values, so a null model name or item throws NullPointerException
		// and no event is created.
		details.put(VAR_ITEM, item);
		createEvent(details);
	}
	
	public void itemUpdated(String modelClass, Hashtable item, Hashtable changes, int updateMode)
    {
	    Hooks.getInstance().d("Item updated: " + modelClass + "(" + item + ")");

	    Hashtable details = new Hashtable();
	    details.put("event", EVENT_UPDATED);
	    details.put(VAR_MODELNAME, modelClass);
	    details.put(VAR_ITEM, item);
	    details.put(VAR_CHANGES, changes);
	    // The update mode is stored as text and parsed back with Integer.parseInt on dispatch; for
	    // example, 1 becomes "1" and returns as 1.
	    details.put(VAR_UPDATEMODE, Integer.toString(updateMode));
	    createEvent(details);
    }
	
	public void itemDeleted(String modelClass, Hashtable item)
	{
		Hooks.getInstance().d("Item deleted: " + modelClass + "(" + item + ")");
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_DELETE);
		details.put(VAR_MODELNAME, modelClass);
		details.put(VAR_ITEM, item);
		createEvent(details);
	}
	
	public void modelAdded(String modelClass)
	{
		Hooks.getInstance().d("Model added: " + modelClass);
		
		Hashtable details = new Hashtable();
		details.put("event", EVENT_MODELADD);
		details.put(VAR_MODELNAME, modelClass);
		createEvent(details);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Internal helpers
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean canHandleEvents(GenericListener listener)
	{
		return (listener instanceof ModelEvents.Listener);
	}
	
	/**
	 * Names are compared by reference, so only tables whose "event" value is one of these
	 * constants, as stored by the firing methods, reach a handler; all others are ignored.
	 */
	@Override
	public void dispatchToListener(GenericListener listener, Hashtable eventDetails)
	{
		String evName = (String) eventDetails.get("event");
		ModelEvents.Listener handler = (ModelEvents.Listener) listener;
		
		if (evName == EVENT_ADD)
		{
            handler.onItemAdd(eventDetails.get(VAR_MODELNAME).toString(), (Hashtable) eventDetails.get(VAR_ITEM));
		}
        else if (evName == EVENT_UPDATED)
        {
            // The stored item and changes are cast back to Hashtable; itemUpdated put them in as
            // Hashtables, so the casts hold for tables built there.
            handler.onItemUpdated(eventDetails.get(VAR_MODELNAME).toString(), (Hashtable) eventDetails.get(VAR_ITEM),
                    (Hashtable) eventDetails.get(VAR_CHANGES), Integer.parseInt(eventDetails.get(VAR_UPDATEMODE).toString()));
        }
		else if (evName == EVENT_DELETE)
		{
            handler.onItemDeleted(eventDetails.get(VAR_MODELNAME).toString(), (Hashtable) eventDetails.get(VAR_ITEM));
		}
		else if (evName == EVENT_MODELADD)
		{
            handler.onModelAdded(eventDetails.get(VAR_MODELNAME).toString());
		}
		
	}
}
