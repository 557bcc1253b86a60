/*
 * Decodes the terminal's transmitter status report into a StatusItem for display. The state byte
 * at index 3 becomes the short text. The bitmap at index 4 is split into a slot length, a
 * waiting-for-LES flag and four buffer flags, which are appended to the description.
 * ParseMessageData queues RequiredInfo first and UpdateStatus once the item is built. It then
 * passes the state text to the Terminal singleton's outgoing messages and adds RefreshOutgoing
 * only on a positive result.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class for defining the properties of the
 * message 'Transmitter status message' from DMR terminal
 */
public class TransmitterStatus extends FromTerminalMessage {
	
	private static final int transStateInd = 3;
	/**
	 * Stays "N/A" for state codes outside 0 to 6.
	 */
	private String transState = "N/A";
	public String GetTransmissionState() { return transState; }
	
	private static final int statusBMInd = 4;
	
	public TransmitterStatus(IncomingTerminalMessages msg) {
		super(msg);		
	}
	
	@Override
	public void ParseMessageData() {
		msgActions.add(Action.RequiredInfo);
		
		int[] data = this.parsedMessage.GetData();						
		
		switch (data[transStateInd]) {
			case 0:
				 transState = "Idle";
				 break;
			case 1:
				transState = "Monitoring BB quality";
				break;
			case 2:
				transState = "Reverse channel";
				break;
			case 3:
				transState = "Transmitting acknowledgement burst";
				break;
			case 4:
				transState = "Transmitting unreserved burst";
				break;
			case 5:
				transState = "Transmitting pre-allocated burst";
				break;
			case 6:
				transState = "Monitoring traffic channel quality";
				break;
		}
		
		// Bits read below: 6 and 5 give the slot length, 4 the alarm buffer, 3 the LES wait, 2 the
		// pre-allocated buffer, 1 the unreserved buffer and 0 the acknowledgement buffer. For 0x35
		// this gives 5s, alarm Not Empty, not waiting, pre-allocated Not Empty, unreserved Empty
		// and ack Not Empty.
		int status = data[statusBMInd];
		// A field value of 3 has no case, so it keeps "N/A".
		String txSlotLen = "N/A";
		// Tx slot length is the two-bit field above the alarm buffer bit
		switch ((status & 0x60) >> 5) {
			case 0:
				txSlotLen = "2.5s";
				break;
			case 1:
				txSlotLen = "5s (extended burst)";
				break;
			case 2:
				txSlotLen = "10s";
				break;			
		}
		
		String alarmBuffer = "Empty";
		if (((status & 0x10) >> 4) == 1) alarmBuffer = "Not Empty";
		
		boolean waitingForLES = false;
		if (((status & 0x08) >> 3) == 1) waitingForLES = true;
		
		String preAllocBuffer = "Empty";
		if (((status & 0x04) >> 2) == 1) preAllocBuffer = "Not Empty";
		
		String unResBuffer = "Empty";
		if (((status & 0x02) >> 1) == 1) unResBuffer = "Not Empty";
		
		String ackBuffer = "Empty";
		if ((status & 0x01) == 1) ackBuffer = "Not Empty";
		
		statusUpdate = new StatusItem(StatusItem.Type.TransmitterStatus, StatusItem.Level.OK);
		statusUpdate.SetShortText(transState);
		statusUpdate.AppendValueToDescription("Waiting for LES Acknowledgement", waitingForLES);
		// The line break separates the LES flag from the slot length and buffer lines that follow.
		statusUpdate.AddLineBreak();
		statusUpdate.AppendValueToDescription("Tx Slot Length", txSlotLen);		
		statusUpdate.AppendValueToDescription("Alarm message buffer", alarmBuffer);
		statusUpdate.AppendValueToDescription("Pre-allocated message buffer", preAllocBuffer);
		statusUpdate.AppendValueToDescription("Unreserved message buffer", unResBuffer);
		statusUpdate.AppendValueToDescription("Acknowledgement message buffer", ackBuffer);
					    
		msgActions.add(Action.UpdateStatus);

		// Same bulk update pattern as the missed-frame message, but the transmitter state text is
		// passed in place of a failure reason.
		if (Terminal.GetInstance().BulkUpdateMessageStatus(Terminal.GetInstance().GetOutgoingMessages(),
            Message.MessageState.Sending, Message.MessageState.Sending, this.transState) > 0)
           this.msgActions.add(Action.RefreshOutgoing);
	}
}
