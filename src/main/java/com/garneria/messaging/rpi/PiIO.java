/*
 * Holds one pin's number, level, time of last change and the source of that change, with every
 * accessor synchronized on the instance. setGpioChanged stamps the current time along with each
 * new level, while resetIOState refreshes only the time and keeps the level and source.
 */
package com.garneria.messaging.rpi;

import java.util.Date;

public class PiIO {
	private Date lastChange;
	private int _io_number;
	private boolean _state;


	public static enum STATE_CHANGED_FROM {
		CHANGE_PI, CHANGE_RESET, CHANGE_UNKNOWN
	};

	private STATE_CHANGED_FROM changed;

	public PiIO(int ioNumber, boolean state) {
		this._io_number = ioNumber;
		this.lastChange = new Date();
		this._state = state;
	}

	public synchronized int getPiIONumber() {
		return this._io_number;
	}

	/**
	 * Returns the stored Date object itself, so callers share the same instance.
	 */
	public synchronized Date getLastChangeTime() {
		return this.lastChange;
	}

	public synchronized boolean getIOState() {
		return this._state;
	}

	public synchronized void setGpioChanged(boolean newValue, STATE_CHANGED_FROM stateLocation) {
		this._state = newValue;
		this.lastChange = new Date();
		this.changed = stateLocation;
	}

	public synchronized void resetIOState() {
		lastChange = new Date();
	}
}
