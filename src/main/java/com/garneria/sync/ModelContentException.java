package com.garneria.sync;

/**
 * An exception thrown when model content is not as expected or is invalid and requires attention or user intervention 
 */
@SuppressWarnings("serial")
public class ModelContentException extends Exception {
	
	public ModelContentException(String text) {
		super(text);
	}
	
	/**
	 * The cause is kept only as text. getCause() returns null and its stack trace is lost.
	 */
	public ModelContentException(Throwable t) {
		super(t.getClass().getName() + ": " + t.getMessage());
	}
	
	public ModelContentException(String text, Throwable t) {
		super(text + " - " + t.getClass().getName() + ": " + t.getMessage());
	}

	public ModelContentException() {
	}

}
