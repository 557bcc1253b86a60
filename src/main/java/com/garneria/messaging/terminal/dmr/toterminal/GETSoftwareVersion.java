/*
 * Builds a parameterless GET frame whose type byte is just the GET flag 0x80, since the type code
 * is 0x00.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETSoftwareVersion extends ToTerminalMessage {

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
		appendMessageType(true, false, (byte)0x00);
		appendCyclicCounters();
		appendCheckSum();
		
		completeMessage();
	}

}
