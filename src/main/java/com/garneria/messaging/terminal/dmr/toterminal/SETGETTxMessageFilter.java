/*
 * Builds a GET-and-SET frame (type 0xC0) carrying the fixed byte 0x1F and a 16-bit serial number,
 * high byte first; a non-Integer builds nothing.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class SETGETTxMessageFilter extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData instanceof Integer) {
			
			appendByte((byte)0x03);
			// 6 counts the class, type and counter bytes, 0x1F and both serial bytes.
			appendMessageLength(6);
			appendMessageClass(false, (byte)0x05);
			appendMessageType(true, true, (byte)0x00);
			appendCyclicCounters();
			appendByte((byte)0x1F);
			
			int serialNumber = Integer.parseInt(msgData.toString());
			int highByte = serialNumber >> 8;
			appendByte((byte)highByte);	
			int lowByte = (serialNumber & 0xFF);
			appendByte((byte)lowByte);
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
