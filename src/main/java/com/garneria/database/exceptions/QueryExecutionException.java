package com.garneria.database.exceptions;

/**
 * Error executing a query.
 */
public class QueryExecutionException extends Exception {

	/**
	 * Instantiates a new query execution exception with the message.
	 *
	 * @param message the message to display.
	 */
	public QueryExecutionException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new query execution exception derived from another
	 * (eg. JDBC) exception.
	 *
	 * @param exc the exc
	 */
	public QueryExecutionException(Throwable exc) {
		super(exc.getClass().getName() + ": " + exc.getMessage());
	}
	
	/**
	 * Instantiates a new query execution exception.
	 *
	 * @param message the message
	 * @param existing the existing
	 */
	public QueryExecutionException(String message, Throwable existing) {
		super(message + " - " + existing.getClass().getName() + ": " + existing.getMessage());
	}

}
