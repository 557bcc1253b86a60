/*
 * Builds a GET-and-SET frame (type 0xC0) carrying access type 0x02 and a four-value access word
 * from an int array; other lengths or types only log.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

import com.garneria.messaging.MessagingService;

public class SETAccessLevel extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		
		if(msgData != null && msgData instanceof int[]) {
		
		int[] data = (int[]) msgData;
		
		if(data.length != 4) {
			MessagingService.hooks.ErrorMessage("SETAccessLevel: Length != 4");
		}
		else {
			//prep
			
			appendByte((byte)0x03);				//STX
			// 8 counts the class, type and counter bytes, the access type byte and the four word
			// bytes.
			appendMessageLength(8);				//Message length
			appendMessageClass(false, (byte)0x04);	//Message class
			//Message type
			appendMessageType(true, true, (byte)0x00);	
		
			appendCyclicCounters();				//Cyclic counter
			
			appendByte((byte)0x02);						//Access type
			
			for(int i=0; i<data.length; i++) {			//Access word
				// Each int keeps its low 8 bits, so 0x1FF is sent as 0xFF.
				appendByte((byte)data[i]);
			}
			
			appendCheckSum();					//Checksum
			
			completeMessage();
			}
		}
		
		else {
			MessagingService.hooks.DebugMessage("msgData is either null or not a byte[]");
		}
	}

}
