/*
 * Reads a transmit message filter reply holding two 16-bit big-endian counters: the current
 * message at indices 4 and 5, and the match total at 6 and 7. It then queues RequiredInfo.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class to define properties of Transmit Message Filter messages
 *
 */
public class TxMessageFilter extends FromTerminalMessage
{
	private static final int currMsgHighInd = 4;
	private static final int currMsgLowInd = 5;
	/**
	 * These defaults of -1 and 0 are seen only before ParseMessageData runs.
	 */
	private int currentMessage = -1;
	public int GetCurrentMessage() { return currentMessage; }
	
	private static final int totMsgsHighInd = 6;
	private static final int totMsgsLowInd = 7;
	private int matches = 0;
	public int GetMatches() { return matches; }
	
	public TxMessageFilter(IncomingTerminalMessages msg) {
		super(msg);		
	}
	
	@Override
	public void ParseMessageData() {
				
		int[] data = this.parsedMessage.GetData();
		// For example, data[4]=0 and data[5]=12 give 12, and data[6]=1 with data[7]=0 gives 256
		// matches.
		currentMessage = data[currMsgHighInd]  * 256 + data[currMsgLowInd];
		
		matches = data[totMsgsHighInd]  * 256 + data[totMsgsLowInd];
		msgActions.add(Action.RequiredInfo);
	}
}
