/*
 * Base for frames sent to the terminal. The constructor seeds a byte list with 0x01, a subclass's
 * GenerateMessage appends fields through the append helpers, and completeMessage adds 0x04, after
 * which GetBuffer copies the list to an array. Checksummed bytes are summed unescaped in
 * checkSumCounter, which appendCheckSum turns into two trailing bytes, so it must run after every
 * payload byte.
 */
package com.garneria.messaging.terminal.dmr.toterminal;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.terminal.dmr.DMRTerminal;

import java.util.LinkedList;
import java.util.List;

public abstract class ToTerminalMessage {
	private int length;
	/**
	 * Sum of the unescaped values of checksummed bytes, reset only by the constructor.
	 */
	private int checkSumCounter;
	protected List<Byte> buffer;
	
	public abstract void GenerateMessage(Object msgData);
	
	public byte[] GetBuffer() {
		byte[] retArr = new byte[buffer.size()];
		int count = 0;
		for(byte thisByte : buffer) {
			retArr[count] = thisByte;
			count++;
		}
		return retArr;
	}
	
	protected int GetLength() {
		return length;
	}
	
	protected void SetLength(int len) {
		length = len;
	}
	
	protected ToTerminalMessage() {
		MessagingService.hooks.DebugMessage("Preparing to send " + this.getClass().getName().toString());
		
		buffer = new LinkedList<Byte>();
		buffer.add((byte)0x01);
		length = 0;
		checkSumCounter = 0;
	}
	
	protected void appendMessageLength(int length)
	{
		// Big-endian: 8 gives 0x00 then 0x08.
		int highByte = (length >> 8);
		appendByte((byte)highByte);
		int lowByte = (length);
		appendByte((byte)lowByte);
	}
	
	protected void appendMessageClass(boolean splitMessage, byte msgClass)
	{
		int value = 0x00;

		if (splitMessage)
		{
			value |= 0x20;
		}

		appendByte((byte) (value + msgClass));
	}
	
	protected void appendMessageType(boolean isGet, boolean isSet, byte msgType)
	{
		int value = 0x00;

		if (isGet)
		{
			value |= 0x80;
		}

		if (isSet)
		{
			value |= 0x40;
		}

		appendByte((byte) (value + msgType));
	}
	
	protected void appendCyclicCounters()
	{
		// The receive counter takes the high nibble and the transmit counter is added below it, so
		// rx 1 and tx 2 give 0x12.
		int value = ((DMRTerminal.GetRxCounter() << 4) & 0xFF);

		appendByte((byte) (value + DMRTerminal.GetTxCounter()));
	}
	
	protected void appendByte(byte value)
	{
		appendByte(value, true);
	}
	
	protected void appendByte(byte value, boolean inCheckSum)
	{
		if (inCheckSum)
		{
			checkSumCounter += value & 0xFF;
		}

		// Control bytes are escaped as 0x10 followed by the byte plus 0x20
		switch (value & 0xFF)
		{
			case 0x01:
				buffer.add((byte)0x10);
				buffer.add((byte)0x21);
				break;

			case 0x04:
				buffer.add((byte)0x10);
				buffer.add((byte)0x24);
				break;

			case 0x10:
				buffer.add((byte)0x10);
				buffer.add((byte)0x30);
				break;

			case 0x11:
				buffer.add((byte)0x10);
				buffer.add((byte)0x31);
				break;

			case 0x13:
				buffer.add((byte)0x10);
				buffer.add((byte)0x33);
				break;

			default:
				buffer.add(value);
				break;
		}
	}
	
	protected void appendCheckSum()
	{
		// Ones' complement of the sum: a sum of 0xA5 gives 0xFF5A, sent as 0xFF and 0x5A, and
		// neither byte is added to the sum.
		int cs = (0xFFFF - checkSumCounter);
		appendByte((byte) ((cs >> 8) & 0xFF), false);
		appendByte((byte) (cs & 0xFF), false);
	}
	
	protected void completeMessage()
	{
		buffer.add((byte)0x04);
	}
}
