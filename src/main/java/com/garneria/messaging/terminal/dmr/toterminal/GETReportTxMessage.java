/*
 * Logs the serial number, then builds a GET frame with type 0x86 carrying it as two bytes, high
 * first; length 5 covers the class, type, counter and both bytes.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

import com.garneria.messaging.MessagingService;

public class GETReportTxMessage extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData instanceof Integer) {
			int serialNumber = (Integer) msgData;
			
			MessagingService.hooks.DebugMessage("Loading message " + serialNumber );
			appendByte((byte)0x03);
			appendMessageLength(5);
			appendMessageClass(false, (byte)0x05);
			appendMessageType(true, false, (byte)0x06);
			appendCyclicCounters();
			
			// Only bits 8-15 survive the byte cast, so 0x012345 gives 0x23 then 0x45.
			int highByte = (serialNumber >> 8);
			appendByte((byte) highByte);
			int lowByte = (serialNumber & 0xFF);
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
