package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;
import com.garneria.messaging.terminal.dmr.toterminal.GETReportRxMessage;

/**
 * Handle the incoming message state changed commands
 */
public class RxMessageStateChanged extends MessageStateChanged
{

	/**
	 * Creates the object
	 */
	public RxMessageStateChanged(IncomingTerminalMessages msg)
	{
		super(msg);
	}
	
	/**
	 * Creates the incoming message if the serial number is unknown, so the lookup below finds it.
	 * New entries default to a user message.
	 */
	@Override
	protected void AssignAction()
	{
		// See if message already exists
		Message temp = Terminal.GetInstance().GetIncomingMessages().get(
			serialNumber);

		if (temp == null)
		{
			// Not found, create it
			Message newIncoming = new Message();
			newIncoming.SetId(serialNumber);
			newIncoming.SetMessageType(Message.MessageType.Usermessage);
			Terminal.GetInstance().GetIncomingMessages().put(
				serialNumber, newIncoming);
		}
		
		// Proceed
		incomingMessage = Terminal.GetInstance().GetIncomingMessages().get(
				serialNumber);
		
		if(incomingMessage != null)
		{
			msgActions.add(Action.RefreshIncoming);
			// Incoming message, ensure the status gets updated if not related to a
			// received message
			if (afterState != MESSAGESTATE_REMOVED)
				incomingMessage.SetStatus(MessageStateChanged.State(afterState));
			
			// State 1 queues a request for the receive parameters. State 5 stamps the completion
			// time. State 6 keeps the previous status and only marks the message for removal.
			switch (afterState)
			{
				case MESSAGESTATE_WAITING: // Receiving
					incomingMessage.SetMessageState(Message.MessageState.Receiving);
					msgActions.add(Action.SendResponse);
					// Send toTerminal command to get receive message parameters
					responseMessage = new GETReportRxMessage();
					responseMessage.GenerateMessage(serialNumber);
					break;
				case MESSAGESTATE_DONE: // Received / Completed
					incomingMessage.SetCompleted();
					incomingMessage.SetMessageState(Message.MessageState.Received);
					incomingMessage.SetCompleteTime(System.currentTimeMillis());
					
					break;
				case MESSAGESTATE_REMOVED: // Cancelled
					msgActions.add(Action.RemoveMessage);
					break;
			}
			
			Terminal.GetInstance().GetIncomingMessages().put(serialNumber, 
				incomingMessage);			
		}
	}
}
