/*
 * Builds a GET frame carrying one parameter byte taken from an Integer; length 4 counts the class
 * byte, type 0x86, the counter and that byte.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class GETParameterCurrentValue extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		try {
			if(msgData instanceof Integer) {
				int data = (Integer) msgData;
				
				appendByte((byte)0x03);
				appendMessageLength(4);
				appendMessageClass(false, (byte)0x04);
				appendMessageType(true, false, (byte)0x06);
				appendCyclicCounters();
				// Only the low 8 bits are sent, so 300 (0x12C) becomes 0x2C.
				appendByte((byte)data);
				appendCheckSum();
				
				completeMessage();
			}
			else {
				try {
					throw new Exception("Expecting type 'byte'");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		catch(Exception e) {
			
		}
	}

}
