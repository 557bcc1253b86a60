/*
 * Builds a parameterless GET frame with type byte 0x91; the type code 0x11 on its own would be
 * escaped, but the combined 0x91 is sent as is.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETTransmitterStatus extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		
		if(msgData != null) {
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
		appendMessageType(true, false, (byte)0x11);
		appendCyclicCounters();
		appendCheckSum();
		
		completeMessage();
	}

}
