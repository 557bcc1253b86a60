/*
 * Builds a SET-only frame (type 0x45, the SET flag 0x40 plus 0x05) carrying a 16-bit serial
 * number, high byte first; a non-Integer builds nothing.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class SETRemoveRxMessage extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData instanceof Integer) {
			int serialNumber = (Integer) msgData;
						
			appendByte((byte)0x03);
			appendMessageLength(5);
			appendMessageClass(false, (byte)0x05);
			appendMessageType(false, true, (byte)0x05);
			appendCyclicCounters();

			int highByte = (serialNumber >> 8);
			appendByte((byte) highByte);
			// The byte cast keeps the low 8 bits, so 0x1234 sends 0x12 then 0x34.
			int lowByte = (serialNumber  );
			appendByte((byte) lowByte);
			appendCheckSum();
			
			completeMessage();
		}
		else {
			try {
				throw new Exception("Message serial number should be of type 'int'");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
