package com.garneria.event;

/**
 * Represents a generic listener. Allows the EventDispatcher to register handlers
 * of this type in a generic fashion.
 */
public interface GenericListener {
	
	/**
	 * Gets the listener name so it can be displayed.
	 *
	 * @return the listener name
	 */
	public abstract String getListenerName();

}
