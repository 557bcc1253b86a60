/*
 * Builds a GET-and-SET frame (type 0xC1) carrying the fixed bytes 0x1F and 0x17 followed by a
 * 16-bit serial number, high byte first; a non-Integer builds nothing.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class SETGETRxMessageFilter extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData instanceof Integer) {
			
			appendByte((byte)0x03);
			appendMessageLength(7);
			appendMessageClass(false, (byte)0x05);
			appendMessageType(true, true, (byte)0x01);
			appendCyclicCounters();
			appendByte((byte)0x1F);
			appendByte((byte)0x17);
			
			int serialNumber = Integer.parseInt(msgData.toString());
			int highByte = (serialNumber >> 8);
			appendByte((byte) highByte);
			// The byte cast alone keeps the low 8 bits.
			int lowByte = (serialNumber  );
			appendByte((byte) lowByte);
			appendCheckSum();
			
			completeMessage();
		}
		else {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
