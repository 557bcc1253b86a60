/*
 * Applies a transmit message state change to the outgoing list, using serialNumber and afterState
 * from the MessageStateChanged base. An unknown serial triggers a report request and a placeholder
 * Message keyed by that serial, so the lookup that follows finds an entry to update. The new state
 * code then chooses the Message state, whether a completion time is stamped and whether a removal
 * action is queued. The entry is written back to the map in every case where it was found.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;
import com.garneria.messaging.terminal.dmr.toterminal.GETReportTxMessage;

/**
 * Class to define properties of the Transmission Message State Changed messages
 *
 */
public class TxMessageStateChanged extends MessageStateChanged
{
	public TxMessageStateChanged(IncomingTerminalMessages msg) {
		super(msg);		
	}
		
	@Override
	protected void AssignAction() {		
		// if the outgoing message doesn't exist already, request its report and create one
		if (!Terminal.GetInstance().GetOutgoingMessages().containsKey(serialNumber) ) {			
			msgActions.add(Action.SendResponse);			
			responseMessage = new GETReportTxMessage();			
			// The report request carries the same serial as the placeholder's id.
			responseMessage.GenerateMessage(this.serialNumber);			
			outgoingMessage = new Message();			
			outgoingMessage.SetId(this.serialNumber);
			Terminal.GetInstance().GetOutgoingMessages().put(serialNumber, outgoingMessage);
		}
		// fetch the message to update from the outgoing list
		outgoingMessage = Terminal.GetInstance().GetOutgoingMessages().get(serialNumber);
		if (this.outgoingMessage != null) {
			msgActions.add(Action.RefreshOutgoing);
			// The status text is left unchanged for the removed code.
			if (afterState!=MESSAGESTATE_REMOVED)
				outgoingMessage.SetStatus(State(afterState));
			switch (afterState) {
				case MESSAGESTATE_INPROCESS: 
					outgoingMessage.SetMessageState(Message.MessageState.ReadyToSend);
					break;
				// The not-available and waiting codes both map to Preparing.
				case MESSAGESTATE_NA: case MESSAGESTATE_WAITING: 
					outgoingMessage.SetMessageState(Message.MessageState.Preparing);
					break;
				case MESSAGESTATE_FAILED: 
					outgoingMessage.SetMessageState(Message.MessageState.Failed);
					// Failed and done both stamp the completion time in milliseconds since the
					// epoch.
					outgoingMessage.SetCompleteTime(System.currentTimeMillis());
					break;
				case MESSAGESTATE_DONE: 
					outgoingMessage.SetCompleted();
					outgoingMessage.SetCompleteTime(System.currentTimeMillis());
					break;
				// Removal only queues RemoveMessage; the entry is still put back below.
				case MESSAGESTATE_REMOVED: this.msgActions.add(Action.RemoveMessage);
					break;
			}
			Terminal.GetInstance().GetOutgoingMessages().put(serialNumber, outgoingMessage);					
		}							
	}
	
}
