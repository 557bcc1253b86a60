package com.garneria.json;

/**
 * Thrown when JSON text can't be read or a value can't be written as JSON.
 */
public class JSONException extends Exception {

	public JSONException(String message) {
		super(message);
	}
}
