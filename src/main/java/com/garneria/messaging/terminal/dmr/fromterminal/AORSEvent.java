/*
 * Turns a terminal event code into readable text, and for a few link-related codes also prepares a
 * status update. ParseMessageData reads the code from data byte 3 and keeps the text in desc for
 * GetDesc and toString. Any recognized code is broadcast as a warning through the Terminal
 * singleton. Unknown codes leave desc at "N/A" and produce no broadcast or status change.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class AORSEvent extends FromTerminalMessage {

	/**
	 * "N/A" doubles as the not-recognized marker tested at the end of ParseMessageData, so no real
	 * description may use that text.
	 */
	private String desc = "N/A";
		
	public String GetDesc() {
		return desc;
	}
	
	public AORSEvent(IncomingTerminalMessages msg) {
		super(msg);
	}
	
	@Override
	public void ParseMessageData() {
		switch(parsedMessage.GetData()[3]) {
			case 1:
				desc = "Bad BB code word";
				break;
			case 3:
				desc = "PSN not found";
				break;
			case 5:
				desc = "Bad TC code word";
				break;
			case 6:
				desc = "Missed TC unique word";

				// Only codes 6, 11 and 35 build a LinkStatus item and ask for UpdateStatus. Code 6
				// is a warning and the other two are errors.
				statusUpdate  = new StatusItem(StatusItem.Type.LinkStatus, StatusItem.Level.Warning);
				statusUpdate.SetShortText(desc);
				msgActions.add(Action.UpdateStatus);
				break;
			case 7:
				desc = "Frequency drift total";
				break;
			case 8:
				desc = "Frequency drift current";
				break;
			case 10:
				desc = "Configuration changed";
				break;
			case 11:
				desc = "TC not found";

				statusUpdate  = new StatusItem(StatusItem.Type.LinkStatus, StatusItem.Level.Error);
				statusUpdate.SetShortText(desc);
				msgActions.add(Action.UpdateStatus);
				break;
			case 12:
				desc = "BB channel not found";
				break;			
			case 13:
				desc = "BB version changed";
				break;
			case 15:
				desc = "IsatM2M TC timeout";
				break;
			case 17:
				desc = "TC history corrupt";
				break;
			case 18:
				desc = "No system time";
				break;
			case 19:
				desc = "Changed allocation table persistency requested";
				break;
			case 20:
				desc = "TC information too old";
				break;
			case 21:
				desc = "TC LES ID changed";
				break;
			case 22:
				desc = "ACST too old";
				break;
			case 23:
				desc = "ACST history corrupt";
				break;
			case 24:
				desc = "Satellite information configuration change";
				break;
			case 25:
				desc = "BB mismatch in bulletin board ACST";
				break;
			case 26:
				desc = "BB mismatch found in non-volatile ACST";
				break;
			case 27:
				desc = "ACST change non-persistant";
				break;
			case 28:
				desc = "TC information change non-persistent";
				break;
			case 29:
				desc = "Active and Contingent Satellite Table (ACST) change";
				break;
			case 35:
				desc = "Bulletin board (BB) unique word not found";

				statusUpdate  = new StatusItem(StatusItem.Type.LinkStatus, StatusItem.Level.Error);
				statusUpdate.SetShortText(desc);
				msgActions.add(Action.UpdateStatus);
				break;
			case 36:
				desc = "No valid traffic channel beams on current satellite";
				break;
			case 37:
				desc = "Periodical AORS";
				break;
			case 38:
				desc = "Satellite ocean region crossing detected";
				break;
			case 39:
				desc = "Blockage with AORS";
				break;
			case 40:
				desc = "Traffic Channel (TC) unique word mismatch";
				break;						
		}

		// Fires for every matched code, including those that also set a status update, so code 11
		// both raises an error status and broadcasts a warning with the same text.
		if (desc.compareTo("N/A") != 0) {
			Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.OnWarning, desc, null);
		}		
	}
	
	@Override
    public String toString()
    {
    	return super.toString() + "\r\n\t" + desc;
    }
}
