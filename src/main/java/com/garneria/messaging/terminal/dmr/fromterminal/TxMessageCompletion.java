/*
 * Handles the terminal's report that a transmit message has completed. The type code at index 3
 * selects a MessageType. The 16-bit serial at indices 4 and 5 is the key into the Terminal
 * singleton's outgoing messages. A matching entry is marked Sent, given extra progress text if it
 * is a duress message, and put back under the same key, and RefreshOutgoing is queued.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class to define properties of Transmit message completion messages
 *
 */
public class TxMessageCompletion extends FromTerminalMessage
{
	
	/**
	 * Constant order does not follow the wire codes: 0 maps to Ack and 6 to FlexMessageExt.
	 */
	public enum MessageType {
		FlexMessageExt,
		FlexMessage,
		UnreservedExt,
		Unreserved,
		PreAllocated,
		Alarm,
		Ack
	}
	
	private static final int msgTypeInd = 3;
	private MessageType msgType;
	public MessageType GetMsgType() { return msgType; }
	
	private static final int serialHighInd = 4;
	private static final int serialLowInd = 5;
	private int serialNumber;
	public int GetSerialNumber() { return serialNumber; }
	
	public TxMessageCompletion(IncomingTerminalMessages msg) {
		super(msg);		
	}
	
	@Override
	public void ParseMessageData() {
				
		int[] data = this.parsedMessage.GetData();
		
		switch (data[msgTypeInd]) {
			case 0:
				msgType = MessageType.Ack;
				break;
			case 1:
				msgType = MessageType.Alarm;
				break;
			case 2:
				msgType = MessageType.PreAllocated;
				break;
			case 3:
				msgType = MessageType.Unreserved;
				break;
			case 4:
				msgType = MessageType.UnreservedExt;
				break;
			case 5:
				msgType = MessageType.FlexMessage;
				break;
			case 6:
				msgType = MessageType.FlexMessageExt;
				break;			
		}
		
		// High byte times 256 plus low byte, so 2 and 5 give 517.
		serialNumber = data[serialHighInd]  * 256 + data[serialLowInd];
		this.outgoingMessage = Terminal.GetInstance().GetOutgoingMessages().get(serialNumber);
		// An unknown serial leaves outgoingMessage null and queues no action.
		if (this.outgoingMessage != null) {
			this.outgoingMessage.SetMessageState(Message.MessageState.Sent);
			// Duress messages also get progress and status text saying an acknowledgement is still
			// awaited.
			if (this.outgoingMessage.GetMessageType()==Message.MessageType.Duress){
				this.outgoingMessage.SetSendProgress("Waiting for acknowledgement");
				this.outgoingMessage.SetStatus("Sent");
			}			
			msgActions.add(Action.RefreshOutgoing);
			Terminal.GetInstance().GetOutgoingMessages().put(serialNumber, this.outgoingMessage);
		}		
	}
	
	@Override
	public String toString() {
		return super.toString() 
			+ "\r\n\t" + "Serial number: " + serialNumber
			+ "\r\n\tMessage Type:" + msgType.toString();
	}
}
