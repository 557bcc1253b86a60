/*
 * Handles a land earth station acknowledgement by asking the terminal to move its outgoing
 * messages from Sent to Acknowledged in one bulk update.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class LESAckReceived extends FromTerminalMessage {
	
	public LESAckReceived(IncomingTerminalMessages msg) {
		super(msg);
	}
	
	public void ParseMessageData() {
		int differential = Terminal.GetInstance().BulkUpdateMessageStatus(Terminal.GetInstance().GetOutgoingMessages(), Message.MessageState.Sent,
																		  Message.MessageState.Acknowledged, null);
		// With no changed messages the action list stays empty, so GetMessageActions reports
		// Ignore.
		if (differential > 0) {
			msgActions.add(FromTerminalMessage.Action.RefreshOutgoing);
		}
	}
}
