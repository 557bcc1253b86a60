package com.garneria.database.exceptions;

/**
 * General (base) database exception
 */
public class GeneralDatabaseException extends Exception {
	
	/**
	 * Instantiates a new exception with a message.
	 *
	 * @param message the message
	 */
	public GeneralDatabaseException(String message) {
		super(message);
	}
	
	/**
	 * Instantiates a new exception from another exception.
	 *
	 * @param exc the original exception
	 */
	public GeneralDatabaseException(Throwable exc) {
		super(exc.getClass().getName() + ": " + exc.getMessage());
	}
	
	/**
	 * Instantiates a new exception with a message and an existing exception we
	 * want to generate an error for.
	 *
	 * @param message the message
	 * @param existing the existing
	 */
	public GeneralDatabaseException(String message, Throwable existing) {
		super(message + " - " + existing.getClass().getName() + ": " + existing.getMessage());
	}
	
	/**
	 * Instantiates a new general database exception.
	 */
	public GeneralDatabaseException() {
	}
	
}
