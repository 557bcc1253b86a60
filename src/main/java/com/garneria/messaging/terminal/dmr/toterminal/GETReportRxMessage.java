/*
 * Builds a GET frame (type 0x87) carrying a 16-bit serial number split into two bytes, high first;
 * length 5 is the class, type, counter and those two bytes.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETReportRxMessage extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		
		if(msgData instanceof Integer) {
			int serialNumber = (Integer) msgData;
			
			appendByte((byte)0x03);
			appendMessageLength(5);
			appendMessageClass(false, (byte)0x05);
			appendMessageType(true, false, (byte)0x07);
			appendCyclicCounters();
			int highByte = (serialNumber >> 8);
			appendByte((byte) highByte);
			int lowByte = (serialNumber   & 0xFF);
			appendByte((byte) lowByte);
			appendCheckSum();
			
			completeMessage(); 
		}
		else {
			try {
				// A non-Integer builds no frame.
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
