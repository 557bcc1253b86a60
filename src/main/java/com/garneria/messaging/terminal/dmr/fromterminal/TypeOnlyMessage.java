/*
 * Turns link messages that carry only a type code into a LinkStatus StatusItem. Codes 33, 38, 39,
 * 40 and 41 each set a description and a level, and the description becomes the short text.
 * RequiredInfo is always queued.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class to define properties of common messages with no message details
 *
 */
public class TypeOnlyMessage  extends FromTerminalMessage {

	/**
	 * Stays "N/A" for any other type code, and the switch then sets no level.
	 */
	private String desc = "N/A";
	public String getDescription() { return desc; }
	
	public TypeOnlyMessage(IncomingTerminalMessages msg) {
		super(msg);
	}
		
	@Override
	public void ParseMessageData() {
		
		statusUpdate = new StatusItem(StatusItem.Type.LinkStatus);
		
		msgActions.add(Action.RequiredInfo);
		
		// The code is read from the message type, not from the data array.
		switch (this.parsedMessage.GetMessageType()) {
			case 33: 
				desc = "Traffic Channel Not Found";
				statusUpdate.SetStatusLevel(StatusItem.Level.Error);
				break;
			case 38: 
				desc = "Good Codeword Received";
				statusUpdate.SetStatusLevel(StatusItem.Level.OK);
				break;
			case 39: 
				desc = "Recoverable Codeword Received";
				statusUpdate.SetStatusLevel(StatusItem.Level.Warning);
				break;
			case 40: 
				desc = "Unrecoverable Codeword Received";
				statusUpdate.SetStatusLevel(StatusItem.Level.Error);
				break;
			case 41: 
				desc = "Unique Word Found";
				statusUpdate.SetStatusLevel(StatusItem.Level.OK);
				break;			
		}		
		statusUpdate.SetShortText(desc);		
	}
	
	@Override
	public String toString() {
		return super.toString() 
			+ "\r\n\t" + desc;			
	}	
}
