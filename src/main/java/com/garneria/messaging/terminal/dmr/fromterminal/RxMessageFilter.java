package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Receive message filter message
 */
public class RxMessageFilter extends FromTerminalMessage
{

	/* Inbound message indexes */
	private static final int currMsgHighInd = 5;
	private static final int currMsgLowInd = 6;
	private static final int totMsgsHighInd = 7;
	private static final int totMsgsLowInd = 8;

	// Local message fields
	private int currentMessage = -1;
	private int matches = 0;
	
	public int GetCurrentMessage()
	{
		return currentMessage;
	}
	
	public int GetMatches()
	{
		return matches;
	}
	
	
	/**
	 * Creates the instance
	 */
	public RxMessageFilter(IncomingTerminalMessages msg)
	{
		super(msg);
	}

	@Override
	public void ParseMessageData()
	{
		int[] data = parsedMessage.GetData();
		// Both counts are big-endian 16-bit values, e.g. bytes 0x00, 0x05 give 5. currentMessage
		// stays -1 until this runs.
		currentMessage = (data[currMsgHighInd] * 256) + data[currMsgLowInd]; 
		matches = (data[totMsgsHighInd] * 256) + data[totMsgsLowInd];
		
		// Store in message, may be used for future development based on the filter
		// selected on the DMR
		msgActions.add(Action.RequiredInfo);
	}
}
