/*
 * Tracks the transmission progress of an outgoing message from its fragment counts. It uses the
 * same serial lookup as FlexMessageEvent and sets the message to Sending with progress and status
 * text.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class FlexMessageFragmentSent extends FromTerminalMessage {

	private static final int serialHighInd = 3;
	private static final int serialLowInd = 4;
	private static final int currFragInd = 5; 
	private static final int totFragInd = 6;
	
	protected int serialNumber = -1;
	
	protected int totalFragments = 0;
	
	protected int fragmentsSent = 0;
		
	
	public FlexMessageFragmentSent(IncomingTerminalMessages msg) {
		super(msg);
	}

	@Override
	public void ParseMessageData() {
    	int data[] = parsedMessage.GetData();
    	
        // The serial is the high byte times 256 plus the low byte. Each fragment count is a single
        // byte.
        serialNumber = data[serialHighInd] * 256 + data[serialLowInd];
        fragmentsSent = data[currFragInd];
        totalFragments = data[totFragInd];
        
        outgoingMessage = Terminal.GetInstance().GetOutgoingMessages().get(serialNumber);
        
        if (outgoingMessage != null) {
        	outgoingMessage.SetMessageState(Message.MessageState.Sending);
        	
        	// The equality test runs before the 255 test, so a report of 255 of 255 counts as
        	// complete, not redundant. A report of 2 of 5 gives "Sent 2 of 5 message fragments".
        	if (fragmentsSent == totalFragments) {
        		outgoingMessage.SetSendProgress("Waiting for acknowledgement");
        		
        		//for simplicities sake, set the status as sent
        		outgoingMessage.SetStatus("Sent");
        	} else if (fragmentsSent == 255) {
        		outgoingMessage.SetSendProgress("Redundant packet send");
        		outgoingMessage.SetStatus("Transmitting");
        	} else {
        		outgoingMessage.SetSendProgress("Sent " + fragmentsSent + " of " + totalFragments + " message fragments");
        		outgoingMessage.SetStatus("Transmitting");
        	}
        	
        	msgActions.add(Action.RefreshOutgoing);
        }
	}

	public String toString() {
		return super.toString() + "\r\n\tSent " + fragmentsSent + " of " + totalFragments;
	}

}
