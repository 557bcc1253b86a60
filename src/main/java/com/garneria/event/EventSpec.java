package com.garneria.event;

import java.util.Hashtable;

/**
 * Represents the specification of an event. This does not represent the
 * event itself. Rather this contains the logic to figure out whether an 
 * event is appropriate to a specific listener, and then dispatching to it.
 */
public abstract class EventSpec {
	
	/** The Constant EVENT_NAME. */
	protected static final String EVENT_NAME = "event";
	
	/**
	 * Register the event with the EventDispatcher.
	 */
	public final void register() {
		EventDispatcher.getInstance().registerListenerType(this);
	}
	
	/**
	 * Create event, with the given variables.
	 *
	 * @param vars the vars
	 */
	protected void createEvent(Hashtable vars) {
		EventDispatcher.getInstance().dispatchEvent(this, vars);
	}
	
	/**
	 * Checks if listener can handle events of this type.
	 *
	 * @param listener the listener
	 * @return true, if listener can handle events
	 */
	public abstract boolean canHandleEvents(GenericListener listener);
	
	/**
	 * Dispatch the event to a specific listener, with the provided variables.
	 *
	 * @param listener the listener
	 * @param vars the vars
	 */
	public abstract void dispatchToListener(GenericListener listener, Hashtable vars);

}
