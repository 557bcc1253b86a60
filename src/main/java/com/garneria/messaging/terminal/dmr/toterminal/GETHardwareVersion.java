/*
 * Builds a parameterless GET frame with type byte 0x82; length 3 counts the class, type and cyclic
 * counter bytes.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETHardwareVersion extends ToTerminalMessage {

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
		appendMessageType(true, false, (byte)0x02);
		appendCyclicCounters();
		appendCheckSum();
		
		completeMessage();
	}

}
