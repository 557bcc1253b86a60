/*
 * Handles a report that a transmit message has moved between processing stages. ParseMessageData
 * reads a 16-bit serial at indices 3 and 4 and the before and after stage codes at indices 5 and
 * 6, turning the codes into text through State. If the serial matches an outgoing message held by
 * the Terminal singleton, that entry is set to Sending and its status becomes the new stage text.
 * It is then put back and RefreshOutgoing is queued.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class to define properties of the Transmit message in process message
 *
 */
public class TxMessageInProcess extends FromTerminalMessage
{
	private static final int serialHighInd = 3;
	private static final int serialLowInd = 4;
	/**
	 * -1 marks a message whose data has not been parsed.
	 */
	protected int serialNumber = -1;
	private static final int beforeInd = 5;
	protected String beforeState = "None";
	private static final int afterInd = 6;
	protected String afterState = "None";
		
	public TxMessageInProcess(IncomingTerminalMessages msg) {
		super(msg);		
	}
	
	@Override
	public void ParseMessageData() {
			
		int[] data = this.parsedMessage.GetData();
		serialNumber = data[serialHighInd]  * 256 + data[serialLowInd];
		beforeState = State(data[beforeInd]);
		afterState = State(data[afterInd]);
		this.outgoingMessage = Terminal.GetInstance().GetOutgoingMessages().get(serialNumber);
		if (this.outgoingMessage != null) {
			this.outgoingMessage.SetMessageState(Message.MessageState.Sending);			
			this.outgoingMessage.SetSendProgress("Prepared for transmission");
			this.outgoingMessage.SetStatus(afterState);
			msgActions.add(Action.RefreshOutgoing);
			// Stores the updated object back under the same serial key.
			Terminal.GetInstance().GetOutgoingMessages().put(serialNumber, this.outgoingMessage);
		}
	}
	
	/**
	 * Code-to-text lookup; any code outside 1 to 5, including 0, yields "None".
	 */
	public static String State(int state) {
		String s = "None";
		switch (state) {
			case 1: s = "Waiting for GTM"; 				
					break;
			case 2: s = "GTM transmit in progress";
					break;
			case 3: s = "Waiting for GTM acknowledge";
					break;
			case 4: s = "Waiting for satellite transmission";
					break;
			case 5: s = "Waiting for satellite flex message transmission";
					break;
		}
		return s;
	}

	@Override
	public String toString() {
		return super.toString() 
			+ "\r\n\t" + "Serial number: " + serialNumber
			+ "\r\n\t" + "Previous process: " + beforeState 
			+ "\r\n\t" + "New Process: " + afterState;
	}	
}
