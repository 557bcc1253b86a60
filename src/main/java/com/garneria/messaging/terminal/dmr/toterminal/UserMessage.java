package com.garneria.messaging.terminal.dmr.toterminal;

import com.garneria.messaging.terminal.dmr.DMRConfigurations;
import com.garneria.messaging.terminal.dmr.DMRTerminal;
import com.garneria.messaging.terminal.dmr.fromterminal.HardwareVersion;
import com.garneria.messaging.util.Util;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class UserMessage extends ToTerminalMessage {
	
	@Override
	public void GenerateMessage(Object msgData) {
		// Up to 8 chars is 'C' with flag 0. 9 to 23 is 'A' with flag 1. 24 to 200 is 'B', with
		// flag 0 up to 72 and 1 above. A body the terminal can't take throws
		// IllegalArgumentException and no frame is built.
		if(msgData instanceof String) {
			String body = msgData.toString();
			char payloadType = 0;
			byte payloadValue = 0;
			
			if(body.length() <= 8) {
				payloadValue = 0;
				payloadType = 'C';
			}
			else if (body.length() > 8 && body.length() <= 23){
				if(DMRConfigurations.GetHardwareVersion().GetType() == HardwareVersion.HardwareType.DMR200) {
					throw new IllegalArgumentException("Extended burst messages are not supported on the " + DMRConfigurations.GetHardwareVersion().GetTerminalModel() + " model");
				}
				payloadValue = 1;
				payloadType = 'A';
			}
			else if (body.length() <= 200) {
				if(DMRConfigurations.GetHardwareVersion().GetType() == HardwareVersion.HardwareType.DMR200) {
					throw new IllegalArgumentException("Extended burst messages are not supported on the " + DMRConfigurations.GetHardwareVersion().GetTerminalModel() + " model");
				}
				payloadType = 'B';
				if(body.length() <= 72) {
					payloadValue = 0;
				}
				else
					payloadValue = 1;
			}
			else {
				throw new IllegalArgumentException("Content length of " + body.length() + " is too long");
			}
			
			//prep
			List<Byte> txStruct = new LinkedList<Byte>();	
			txStruct.add((byte)0x00);											//Status/Priority
			txStruct.add((byte)0x01);											//User ID bit15-8
			txStruct.add((byte)0x00);											//User ID bit7-0
			txStruct.add(payloadValue);											//User ID bit15-8 Payload Bit Flag
			txStruct.add((byte)0x00);											//User ID bit7-0
			txStruct.add((byte)0x00);											//MCC bit15-8
			txStruct.add((byte)0x00);	    									//MCC bit7-0
			txStruct.add((byte)0x00); 											//MSC bit15-8
			txStruct.add((byte)0x00); 											//MSC bit7-0/MFID bit7-0
			txStruct.add((byte)0x00); 											//Padding
			txStruct.add((byte)0x00); 											//Payload device ID bit15-8
			txStruct.add((byte)0x00); 											//Payload device ID bit7-0
			txStruct.add((byte)0x00); 											//Payload MCC bit15-8
			txStruct.add((byte)0x00); 											//Payload MCC bit7-0
			txStruct.add((byte)0x00); 											//Payload MSC bit15-8
			txStruct.add((byte)0x00); 											//Payload MSC bit7-0
			txStruct.add((byte)0x00); 											//Payload MFID bit7-0
			txStruct.add((byte)0x00);
			
			// Only 'B' payloads carry two extra zero bytes before the char count.
			if(payloadType == 'B') {
				txStruct.add((byte)0x00);
				txStruct.add((byte)0x00);
			}
			
			// Up to 200 fits in one unsigned byte.
			txStruct.add((byte)body.length());									//Char Count
			
			char[] msgBytes = body.toCharArray();
			for(int i=0; i<msgBytes.length; i++) {								//String Message
				// Each char keeps only its low 8 bits.
				txStruct.add((byte)msgBytes[i]);
			}
			
			appendByte((byte)0x03);											//STX
			// 18 header bytes, plus 2 for 'B', one count byte and the chars. "HELLO" gives 24, so
			// the length is 27.
			int length = 3 + (txStruct.size());
			appendMessageLength(length);									//Message length
			appendMessageClass(false, (byte)0x05);									//Message class
			appendMessageType(false, true, (byte)0x02);										//Message type
			
			appendCyclicCounters();										//Cyclic Counter
			
			try {
				Util.CreateByteArrFromObj(txStruct.toArray());
				for(int i=0; i<txStruct.size(); i++) {
				appendByte(txStruct.get(i));	
				}
					
				appendCheckSum();									//Checksum			
				
				completeMessage();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		}
		else {
			
			try {
				throw new Exception("Expecting argument type to be 'string'");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
