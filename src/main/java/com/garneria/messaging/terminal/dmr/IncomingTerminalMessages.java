package com.garneria.messaging.terminal.dmr;

import com.garneria.messaging.util.Constants;
import com.garneria.messaging.util.Util;

/**
 * Parses one frame: SOH (1), prefix, 2-byte big-endian length, data, 2-byte checksum, EOT (4). Use
 * one instance per frame.
 */
public class IncomingTerminalMessages {
	/** 
	 * Parser states
	 * 0. Start of header
	 * 1. Prefix
	 * 2. Length Two Bytes
	 * 3. N Amount of data
	 * 4. Two Bytes Checksum
	 * 5. Termination character
	 */

	private static final String TAG = "INCTERMMESS";
	
	private short state = Constants.STATE_SOH;
	private int len = 0, prefix = 0, checkSum = 0, checkSumCounter = 0, currStateBufferLen = 0,
				messageClass, messageType, rxCounter, txCounter;
		
	private int[] currStateBuffer = new int[2];
	private int[] data;
	private boolean handleMsg = false, finished = false;
		
	public boolean GetFinished(){ return finished; }
	public void SetFinished(boolean isFinished){ finished = isFinished; }
	
	public boolean HandleMessage(){ return handleMsg; }
	public int GetMessageClass(){ return messageClass; }
	public int GetMessageType(){ return messageType; }
	public int GetRXCounter(){ return rxCounter; }
	public int GetTXCounter(){ return txCounter; }
	public int GetLength(){ return len; }
	public int[] GetData(){ return data; }

	/**
	 * Represents actions taken after a Byte has been processed.
	 */
	public enum ParserAction {
		CONTINUE, DONESTATE, PARSEERROR
	};


	/**
	 * Processes a given byte and attempts to move to the next state of parsing
	 *
	 * @param byteVal :byte to process
	 * @param isEscaped whether the byte was escaped in the stream
	 * @return ParserAction: an enum representing the action to take
	 */
	public ParserAction ProcessByte(int byteVal, boolean isEscaped) {
		
		/* Checksum calculated by adding decimal value of 
		   the sent bytes and subtracting this value
		   from 65535 (0xFFFF) 
		*/
		if(state > Constants.STATE_SOH && state < Constants.STATE_CHECKSUM){
			checkSumCounter += new Integer(byteVal).intValue();
		}	
		
		ParserAction action;
		switch (this.state) {
			case Constants.STATE_SOH:
				// An escaped 1 is data and does not start a frame.
				if (byteVal == 1 && !isEscaped) // SOH char
					action = ParserAction.DONESTATE;
				else {
					action = ParserAction.CONTINUE;
				}
			
				break;
			case Constants.STATE_PREFIX: /* 0x03, 0x04, 0x08, 0x09, 0x10 */
				switch (byteVal) {
					case 3:
					case 4:
					case 8:
					case 9:
					case 16:
						prefix = byteVal;
						action = ParserAction.DONESTATE;
						break;
					default:
						action = ParserAction.PARSEERROR;
						break;
				}
				break;
			case Constants.STATE_LEN:
				currStateBuffer[currStateBufferLen] = byteVal;
				currStateBufferLen++;
				if (currStateBufferLen == 2)
					action = ParserAction.DONESTATE;
				else
					action = ParserAction.CONTINUE;
		
				break;
			case Constants.STATE_DATA:
				// A length of 0 allocates an empty buffer, so the first byte of a zero-length
				// frame is rejected here.
				if (currStateBuffer == null || currStateBufferLen >= currStateBuffer.length) {
					action = ParserAction.PARSEERROR;
					break;
				}
				currStateBuffer[currStateBufferLen] = byteVal;
				currStateBufferLen++;
				if (currStateBufferLen == len)
					action = ParserAction.DONESTATE;
				else if (byteVal == 4 && !isEscaped)
					action = ParserAction.PARSEERROR;
				else
					action = ParserAction.CONTINUE;
					
				break;
			case Constants.STATE_CHECKSUM:
					
				currStateBuffer[currStateBufferLen] = byteVal;
				currStateBufferLen++;
				
				if(currStateBufferLen == 2){
					// Big-endian order; a sum above 65535 can never match a two-byte checksum.
					checkSum = currStateBuffer[0]*256 + currStateBuffer[1];
					if((65535 - checkSumCounter) == checkSum){
						action = ParserAction.DONESTATE;
					} else {
						action = ParserAction.PARSEERROR;
					}
				} else {
					action = ParserAction.CONTINUE;
				}
					
				break;
			case Constants.STATE_EOT: // EOT char
				if (byteVal == 4 && !isEscaped) {
					// Finished is set before the descriptor check, so a frame that fails that
					// check still ends here.
					finished = true;
					action = CheckMessageDescriptors();
					
					break;
				}

			// Fall through to default on purpose 
			default:
				action = ParserAction.PARSEERROR;
      
				break;
		}

		return action;
	}

	/**
	 * Indicates when the current state has finished and so procedes to the next state
	 */
	public void NextState() {
	
	    // do current state cleanup first
	    switch (state) {
	      case Constants.STATE_LEN:
	    	  // Big-endian length: bytes 0, 5 give 5.
	    	  len = currStateBuffer[0]*256 + currStateBuffer[1];
		      if (len == 0){
		    	  
		      }
		      break;
	      case Constants.STATE_DATA:
	    	  data = currStateBuffer;
	    	  break;
		    default:
		    	break;
	    }

	    // now start next one
		state++;
		
		switch (state) {
		
			case Constants.STATE_LEN:
				currStateBuffer = new int[2];
				currStateBufferLen = 0;
				break;
			case Constants.STATE_DATA:
				currStateBuffer = new int[len < 0 ? 0 : len];
				currStateBufferLen = 0;
				break;
			case Constants.STATE_CHECKSUM:
				currStateBuffer = new int[2];
				currStateBufferLen = 0;
				break;
			default:
				currStateBuffer = null;
				currStateBufferLen = 0;
				break;
		}
	}

	/**
	 * Only prefix 3 frames are handled. The others complete without being handled.
	 */
	private ParserAction CheckMessageDescriptors() {
		if (prefix != 3) {
			// Dont have to do anything with this message
			handleMsg = false;
			return ParserAction.DONESTATE;
		}
		
		if(data.length < 3){
			return ParserAction.PARSEERROR;
		}
		
		int msgClassByte = data[0];
		
		// Bit 4 of the class byte must be set. The class is the low nibble and the type is the low
		// 6 bits, so 0x13, 0x42 give class 3, type 2.
		if( ((msgClassByte & 0x10) >> 4) != 1 ){
			return ParserAction.PARSEERROR;
		}
		
		messageClass = msgClassByte & 0xF;
		int msgTypeByte = data[1];
		messageType = msgTypeByte & 0x3F;
		
		int msgTagByte = data[2];
		// 0x5A gives rx 5 and tx 10.
		rxCounter = (msgTagByte & 0xF0) >> 4;
		txCounter = msgTagByte & 0xF;
		
		handleMsg = true;
		return ParserAction.DONESTATE;
	}

  
 @Override
 public String toString(){
    	
    	return "Class: " + Util.ToHexString(messageClass) + " Type: " + Util.ToHexString(messageType) + " Rx: " + rxCounter + " Tx: " + txCounter + " Len: " + len + " Data: " + Util.ToHexString(data);
    }
}
