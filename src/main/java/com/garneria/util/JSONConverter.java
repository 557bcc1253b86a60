package com.garneria.util;

import com.garneria.json.JSONException;
import com.garneria.json.JSONObject;
import com.garneria.json.JSONTokener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Converts between JSON text and Hashtable (objects) / Vector (arrays) trees. Written text is
 * plain ASCII: other characters go out as unicode escapes.
 */
public class JSONConverter {

	public static String toJSONString(Object value) throws JSONException {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	public static Hashtable convertFromJSONObject(String json) throws JSONException {
		Object value = parse(json);
		if (!(value instanceof Hashtable)) {
			throw new JSONException("Not a JSON object");
		}
		return (Hashtable) value;
	}

	public static Vector convertFromJSONArray(String json) throws JSONException {
		Object value = parse(json);
		if (!(value instanceof Vector)) {
			throw new JSONException("Not a JSON array");
		}
		return (Vector) value;
	}

	private static Object parse(String json) throws JSONException {
		JSONTokener tokener = new JSONTokener(json);
		Object value = tokener.nextValue();
		if (tokener.more()) {
			throw new JSONException("Text after the JSON value");
		}
		return value;
	}

	private static void write(Object value, StringBuilder sb) throws JSONException {
		if (value instanceof Hashtable) {
			Hashtable table = (Hashtable) value;
			Enumeration keys = table.keys();
			sb.append('{');
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				quote(key.toString(), sb);
				sb.append(':');
				write(table.get(key), sb);
				if (keys.hasMoreElements()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof Vector) {
			Vector list = (Vector) value;
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(list.elementAt(i), sb);
			}
			sb.append(']');
		} else if (value == null || value == JSONObject.NULL || value instanceof Boolean) {
			sb.append(String.valueOf(value));
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new JSONException("Not a JSON number: " + value);
			}
			// Whole numbers go out without ".0", so 200.0 is written 200.
			String text = value.toString();
			sb.append(text.endsWith(".0") ? text.substring(0, text.length() - 2) : text);
		} else {
			quote(value.toString(), sb);
		}
	}

	private static void quote(String text, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
