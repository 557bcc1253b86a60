package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class for defining the properties of the Warning message
 * The Warning message is a message that simply notifies the user of a problem with the
 * PDT system.
 *
 */
public class Warning extends FromTerminalMessage {
	
	private String warningMessage = "";
	public String GetFullMessage() { return warningMessage; }
	
	public Warning(IncomingTerminalMessages msg) {
		super(msg);		
	}
	
	@Override
	public void ParseMessageData() throws Exception {
		
		// Warning text starts at byte 3.
		int index = 3;
		int data[] = this.parsedMessage.GetData();
		// At least one text byte is required.
		if (data.length <= index)
			throw new Exception("Warning message data length too short");
		
		boolean readDetail = false;
		StringBuilder sb = new StringBuilder();
		
		// The text is only stored when a NUL byte ends it; data that runs out first leaves the
		// message empty.
		while (!readDetail && index < data.length) {
			// Each data value is taken as one character code.
			char next = (char)data[index];
			if (next == '\0') {
				readDetail = true;
				warningMessage = sb.toString();
			} else {
				sb.append(next);
				index++;
			}
		}
		
		this.msgActions.add(Action.TerminalErrorMessage);
	}
	
	@Override
	public String toString() {
		return super.toString() 
			+ "\r\n\t" + "Message: " + warningMessage;			
	}
}
