/*
 * Builds a parameterless GET frame with type byte 0x90 (0x80 plus 0x10); length 3 covers the
 * class, type and counter bytes.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETReceiverStatus extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData != null) {
			// Non-null input is only reported; the frame is still built.
			try {
				throw new Exception("No input required");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		appendByte((byte)0x03);
		appendMessageLength(3);
		appendMessageClass(false, (byte)0x03);
		appendMessageType(true, false, (byte)0x10);
		appendCyclicCounters();
		appendCheckSum();
		
		completeMessage();
	}

}
