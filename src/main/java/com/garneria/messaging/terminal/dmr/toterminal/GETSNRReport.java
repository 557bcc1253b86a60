/*
 * Builds a parameterless GET frame with type byte 0x94 (0x80 plus 0x14) when given null.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETSNRReport extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData == null) {
			appendByte((byte)0x03);
			appendMessageLength(3);
			appendMessageClass(false, (byte)0x03);
			appendMessageType(true, false, (byte)0x14);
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
