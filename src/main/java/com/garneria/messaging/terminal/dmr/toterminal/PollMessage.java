/*
 * Builds a body of 0x02, the poll byte and 0x00, then 0x0A for poll 7 or 0x00 otherwise, with no
 * length or checksum fields.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

public class PollMessage extends ToTerminalMessage {

	@Override
	public void GenerateMessage(Object msgData) {
		if(msgData instanceof Integer) {
			int poll = (Integer) msgData;
			
			appendByte((byte)0x02, false);
			appendByte((byte)poll, false);
			appendByte((byte)0x00, false);
			
			if(poll == 0x07) {
				appendByte((byte)0x0A, false);
			}
			else {
				appendByte((byte)0x00, false);
			}
			
			completeMessage();
		}

	}

}
