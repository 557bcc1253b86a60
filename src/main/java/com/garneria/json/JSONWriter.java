package com.garneria.json;

import java.io.Writer;

/**
 * Base of JSONStringer: the destination of the JSON text and the writer's mode.
 */
public class JSONWriter {

	protected char mode;
	protected Writer writer;

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}
}
