package com.garneria.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a JSONWriter whose destination is a String.
 * When you call toString, you get the JSON text.
 */
public class JSONStringer extends JSONWriter {

	public JSONStringer() {
		super(new StringWriter());
	}
	
	public String toString() {
		// Gives null unless the inherited mode is 'd'; otherwise the collected text.
		return mode == 'd' ? writer.toString() : null;
	}
}
