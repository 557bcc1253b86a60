/*
 * Decodes a configuration parameter report. Byte 3 gives the parameter index, and bytes 4 to 7
 * give the value. The value bytes are kept separately in wire order rather than combined into one
 * number. RequiredInfo is the only action queued.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class ParameterCurrentValue extends FromTerminalMessage {
	
	final private static int paramIndexInd = 3;
	final private static int paramValInd3 = 4;
	final private static int paramValInd2 = 5;
	final private static int paramValInd1 = 6;
	final private static int paramValInd0 = 7;
	private int paramIndex;
	private int[] paramValue;
	
	public int GetParamIndex() { return paramIndex;	}
	public int[] GetParamValue() { return paramValue;	}
	
	public ParameterCurrentValue(IncomingTerminalMessages msg) {
		super(msg);
	}
	
	public void ParseMessageData() {
		int[] data = parsedMessage.GetData();
		paramIndex = data[paramIndexInd];
		// A new array is made on each parse. The getter hands out this array itself, not a copy.
		paramValue = new int[4];
		paramValue[0] = data[paramValInd3];
		paramValue[1] = data[paramValInd2];
		paramValue[2] = data[paramValInd1];
		paramValue[3] = data[paramValInd0];
		msgActions.add(Action.RequiredInfo);
	}
}
