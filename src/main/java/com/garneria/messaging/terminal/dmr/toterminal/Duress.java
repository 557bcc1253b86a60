/*
 * Builds a fixed body of 0x02, 0x07, 0x00, 0x0A between the framing bytes, with no length, class,
 * counter or checksum fields.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class Duress extends ToTerminalMessage {
	
	@Override
	public void GenerateMessage(Object msgData) {
		if(null != msgData) { 
			try {
				throw new Exception("Argument Exception");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		appendByte((byte)0x02);
		appendByte((byte)0x07, false);
		appendByte((byte)0x00, false);
		appendByte((byte)0x0A, false);
		completeMessage();
	}

}
