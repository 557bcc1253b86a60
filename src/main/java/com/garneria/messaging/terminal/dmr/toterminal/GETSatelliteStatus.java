/*
 * Builds a parameterless GET frame with type byte 0x95 (0x80 plus 0x15) when given null.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETSatelliteStatus extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData == null) {
			appendByte((byte)0x03);
			appendMessageLength(3);
			appendMessageClass(false, (byte)0x03);
			appendMessageType(true, false, (byte)0x15);
			appendCyclicCounters();
			appendCheckSum();
			
			completeMessage();
		}
		else {
			// Non-null input builds no frame, leaving only the leading 0x01.
			try {
				throw new Exception("No input required");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
