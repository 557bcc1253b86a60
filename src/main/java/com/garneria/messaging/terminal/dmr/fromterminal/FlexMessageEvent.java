/*
 * Reports the delivery state of an outgoing message. It reads a serial number and activation code,
 * then updates the matching outgoing message held by the Terminal singleton and requests a refresh
 * of outgoing messages.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class FlexMessageEvent extends FromTerminalMessage {

	private static final int serialHighInd = 3;
	private static final int serialLowInd = 4;
	private static final int activationInd = 5; 
	
	
    //Serial number of the outgoing message
    protected int serialNumber = -1;
	
    //Activation status of the message
    protected String activationCode = "N/A";
	
	
	public FlexMessageEvent(IncomingTerminalMessages msg) {
		super(msg);
	}

	@Override
	public void ParseMessageData() {
    	int data[] = parsedMessage.GetData();
    	
        // Big-endian 16-bit serial: bytes 0x02 and 0x10 give 2*256 + 16 = 528.
        serialNumber = data[serialHighInd] * 256 + data[serialLowInd];
        
        // Codes other than 0 to 4 keep "N/A", which is still written to the message status.
        switch(data[activationInd]) {
            case 0:
            	activationCode = "Transmission in progress";
                break;
            case 1:
            	activationCode = "Timeout";
                break;
            case 2:
            	activationCode = "Message NAK received (part of the message was not received by the server)";
                break;
            case 3:
            	activationCode = "Message ACK received (the entire message was received by the server)";
                break;
            case 4:
            	activationCode = "Other message failure";
                break;
        }
        
        outgoingMessage = Terminal.GetInstance().GetOutgoingMessages().get(serialNumber);
        
        // No matching serial means no status change and no RefreshOutgoing action.
        if (outgoingMessage != null) {
        	outgoingMessage.SetStatus(activationCode);
        	msgActions.add(Action.RefreshOutgoing);
        }
	}
	
	public String toString() {
		return super.toString() + "\r\n\tSerial number: " + serialNumber + "\r\n\tActivation: " + activationCode;
	}
}
