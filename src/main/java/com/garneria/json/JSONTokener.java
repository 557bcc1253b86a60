package com.garneria.json;

import java.util.Vector;

/**
 * Reads values from JSON text: objects become JSONObject, arrays Vector, whole numbers Long,
 * other numbers Double, true and false Boolean, and null JSONObject.NULL.
 */
public class JSONTokener {

	private static final String NUMBER = "-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?";

	private String text;
	private int pos;

	public JSONTokener(String text) {
		this.text = text;
	}

	/**
	 * @return true if anything but white space follows the values read so far.
	 */
	public boolean more() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length();
	}

	public Object nextValue() throws JSONException {
		char c = next();
		if (c == '{') {
			JSONObject object = new JSONObject();
			if (!skip('}')) {
				do {
					if (next() != '"') {
						throw error("Expected a key");
					}
					String key = nextString();
					if (next() != ':') {
						throw error("Expected ':'");
					}
					object.put(key, nextValue());
				} while (skip(','));
				if (next() != '}') {
					throw error("Expected ',' or '}'");
				}
			}
			return object;
		} else if (c == '[') {
			Vector list = new Vector();
			if (!skip(']')) {
				do {
					list.add(nextValue());
				} while (skip(','));
				if (next() != ']') {
					throw error("Expected ',' or ']'");
				}
			}
			return list;
		} else if (c == '"') {
			return nextString();
		}
		int start = pos - 1;
		while (pos < text.length() && ",:]}".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		String word = text.substring(start, pos);
		if (word.equals("true")) {
			return Boolean.TRUE;
		} else if (word.equals("false")) {
			return Boolean.FALSE;
		} else if (word.equals("null")) {
			return JSONObject.NULL;
		} else if (word.matches(NUMBER)) {
			try {
				return Long.valueOf(word);
			} catch (NumberFormatException e) {
				return Double.valueOf(word);
			}
		}
		throw error("Unexpected '" + word + "'");
	}

	private char next() throws JSONException {
		if (!more()) {
			throw error("Unexpected end of text");
		}
		return text.charAt(pos++);
	}

	private boolean skip(char c) {
		if (more() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private String nextString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("Unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				c = pos < text.length() ? text.charAt(pos++) : 0;
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case '"': case '\\': case '/': break;
				case 'u':
					try {
						c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					} catch (RuntimeException e) {
						throw error("Bad \\u escape");
					}
					pos += 4;
					break;
				default:
					throw error("Bad escape");
				}
			}
			sb.append(c);
		}
	}

	private JSONException error(String message) {
		return new JSONException(message + " at character " + pos);
	}
}
