package com.garneria.json;

import java.util.Hashtable;

/**
 * A JSON object as read by JSONTokener: a Hashtable of its members.
 */
public class JSONObject extends Hashtable<String, Object> {

	/** The value of a JSON null; its text is "null". */
	public static final Object NULL = new Object() {
		public String toString() {
			return "null";
		}
	};

	public String getString(String key) throws JSONException {
		Object value = get(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + key + "] not found");
		}
		return value.toString();
	}

	public long getLong(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + key + "] is not a number");
		}
	}
}
