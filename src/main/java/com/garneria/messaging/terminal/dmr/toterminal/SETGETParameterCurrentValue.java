/*
 * Builds a GET-and-SET frame (type 0xC6) that writes a parameter, chosen at construction, with a
 * four-byte value. The value bytes are widened to unsigned ints and narrowed back, so they are
 * appended unchanged; any other length or input type only logs and builds nothing.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

import android.util.Log;

import com.garneria.messaging.MessagingService;

public class SETGETParameterCurrentValue extends ToTerminalMessage {
	
	/**
	 * Parameter type byte, placed right after the cyclic counter.
	 */
	private byte paramType;
	
	public SETGETParameterCurrentValue(byte paramType) {
		this.paramType = paramType;
	}

	@Override
	public void GenerateMessage(Object msgData) {
		
		if(msgData instanceof byte[]) {
			byte[] valueBytes = (byte[]) msgData;
			int[] paramVal = new int[valueBytes.length];
			int count = 0;
			for (byte thisByte : valueBytes) {
				paramVal[count] = thisByte & 0xFF;
				count++;
			}
			
			
			if(paramVal.length == 4) {
				appendByte((byte)0x03);					//STX
				// 8 counts the class, type, counter and parameter type bytes and the four value
				// bytes.
				appendMessageLength(8);					//Message length
				appendMessageClass(false, (byte)0x04);	//Message class
				appendMessageType(true, true, (byte)0x06);		//Message type
				appendCyclicCounters();					//Cyclic counter			
				appendByte(paramType);					//Parameter type	
				for(int i=0; i<paramVal.length; i++) {			//Parameter value
					appendByte((byte)paramVal[i]);
				}
				appendCheckSum();						//Checksum
				completeMessage();
			}
			else {
				Log.i("Sam", "In the SETGET ELSE FAIL");
			}
			
			
		}
		else {
			MessagingService.hooks.DebugMessage("msgData is not a instanceof byte[] it is a " + (msgData == null ? "null" : msgData.getClass().toString()));
		}
	}

}
