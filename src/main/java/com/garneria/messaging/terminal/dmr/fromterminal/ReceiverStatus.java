/*
 * Turns three receiver state codes into text: the demodulator at byte 3, the frame parser at byte
 * 4 and the forward channel at byte 5. It publishes them as one receiver status item, with the
 * demodulator state as the short text and the other two in the description.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class ReceiverStatus extends FromTerminalMessage {

	final private static int demodStateInd = 3;
	final private static int frameParserInd = 4;
	final private static int forwardChanInd = 5;
	private String demodulatorState;
	private String frameParserState;
	private String forwardChanStatus;
	
	public String GetDemodulatorState() { return demodulatorState; }
	public String GetFrameParserState() { return frameParserState; }
	public String GetForwardChannelStatus() { return forwardChanStatus; }
	
	/**
	 * These defaults stay in place for any code that a switch below does not match, so, for
	 * example, a demodulator code of 7 still reports "N/A".
	 */
	public ReceiverStatus(IncomingTerminalMessages msg) {
		super(msg);
		forwardChanStatus = "N/A";
        frameParserState = "N/A";
        demodulatorState = "N/A";
	}
	
	public void ParseMessageData() {
		// Queued before parsing, so RequiredInfo always comes ahead of UpdateStatus in the action
		// list.
		msgActions.add(Action.RequiredInfo);
		int[] data= parsedMessage.GetData();
		
		// Codes 0 to 6 are mapped.
		switch(data[demodStateInd]) {
			case 0:
				demodulatorState="Idle";
				break;
			case 1:
				demodulatorState="Acquiring WB";
				break;
			case 2:
				demodulatorState="WB acquired";
				break;
			case 3:
				demodulatorState="NB acquired";
				break;
			case 4:
			    demodulatorState="Demodulating data";
			    break;
			case 5:
			    demodulatorState="Sleeping";
			    break;
			case 6:
			    demodulatorState="Suspended";
			    break;
		}
		
		// Codes 0 to 3 are mapped.
		switch(data[frameParserInd]) {
			case 0:
				frameParserState="Waiting for unique word";
				break;
			case 1:
				frameParserState="Header";
				break;
			case 2:
				frameParserState="Preview";
				break;
			case 3:
				frameParserState="Data";
				break;
		}

		// Codes 0 to 4 are mapped.
		switch(data[forwardChanInd]) {
			case 0:
				forwardChanStatus="Bulletin board channel";
				break;
			case 1:
				forwardChanStatus="Traffic channel";
				break;
			case 2:
				forwardChanStatus="Sampling BB SNR";
				break;
			case 3:
				forwardChanStatus="Traffic channel IsatM2M";
				break;
			case 4:
				forwardChanStatus="Sampling TC SNR";
			    break;
		}
		
       	// The level is OK whatever the decoded states are.
       	statusUpdate = new StatusItem(StatusItem.Type.ReceiverStatus, StatusItem.Level.OK);
       	statusUpdate.SetShortText(demodulatorState);
       	statusUpdate.AppendValueToDescription("Frame parser state", frameParserState);
       	statusUpdate.AppendValueToDescription("Forward channel status", forwardChanStatus);
       	msgActions.add(Action.UpdateStatus);
	}
}
