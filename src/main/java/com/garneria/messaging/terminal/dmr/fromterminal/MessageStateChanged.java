package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Shared parser for message state-change reports. Subclasses choose the actions from serialNumber,
 * beforeState and afterState.
 */
public abstract class MessageStateChanged extends FromTerminalMessage {

	final private static int serialHighInd = 3;
	final private static int serialLowInd = 4;
    final private static int beforeInd = 5;
    final private static int afterInd = 6;
	public final static int MESSAGESTATE_NA = 0;
	public final static int MESSAGESTATE_WAITING = 1;
	public final static int MESSAGESTATE_INPROCESS = 2;
	public final static int MESSAGESTATE_AGED = 3;
	public final static int MESSAGESTATE_FAILED = 4;
	public final static int MESSAGESTATE_DONE = 5;
	public final static int MESSAGESTATE_REMOVED = 6; 
	
	
	int serialNumber; //Serial number of the message in question.
	int beforeState; //Current state (at time of the message) of the message as a MESSAGESTATE_ constant
	int afterState; //New state (now that this message is received) of the message with this serial number as a MESSAGESTATE_ constant
	
	protected MessageStateChanged(IncomingTerminalMessages msg) {
		super(msg);
		this.serialNumber = -1;
		this.beforeState = 0;
		this.afterState = 0;
	}
	
	protected abstract void AssignAction();
	
	public void ParseMessageData() {
		int[] data = parsedMessage.GetData();
		// The serial number is two big-endian bytes; 0x12 and 0x34 give 4660.
		serialNumber = data[serialHighInd] * 256 + data[serialLowInd];
		beforeState = data[beforeInd];
		afterState = data[afterInd];	
		// Runs after the three fields are set so that AssignAction can read them.
		AssignAction();
	}
	
	/**
	 * A state outside 0 to 6 gives an empty string rather than an exception.
	 */
	public static String State(int state) {
		String s;
        switch (state) {
        	case MESSAGESTATE_NA: s="N/A"; break;
    		case MESSAGESTATE_WAITING:  s="Waiting"; break;
    		case MESSAGESTATE_INPROCESS: s="In Process"; break;
    		case MESSAGESTATE_AGED: s="Aged"; break;
    		case MESSAGESTATE_FAILED: s="Failed"; break;
    		case MESSAGESTATE_DONE: s="Done"; break;
    		case MESSAGESTATE_REMOVED: s="Removed"; break;
    		default: s=""; break;
        }
       return s;
    }
	
	@Override
	public String toString() {
		return "\r\n\tSerial number: " + this.serialNumber 
				+ "\r\n\tPrevious state: " + State(this.beforeState) 
				+ "\r\n\tNew state: " + State(this.afterState);
}
}
