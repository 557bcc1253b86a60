/*
 * Builds a parameterless GET frame with type byte 0x8A, which is the GET flag 0x80 plus 0x0A.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETBatteryStatus extends ToTerminalMessage {
	
	@Override
	public void GenerateMessage(Object msgData) {
		if(null == msgData) {
			appendByte((byte)0x03);
			appendMessageLength(3);
			appendMessageClass(false, (byte)0x03);
			appendMessageType(true, false, (byte)0x0A);
			appendCyclicCounters();
			appendCheckSum();
			
			completeMessage();
		}
		else {
			// Any non-null input builds no frame, so the buffer keeps only its leading 0x01.
			try {
				throw new Exception("No input required");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
