package com.garneria.messaging.terminal.dmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages.ParserAction;
import com.garneria.messaging.terminal.dmr.toterminal.GETReportRxMessage;
import com.garneria.messaging.terminal.dmr.toterminal.UserMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The terminal frame rules: escaping and checksum both ways, the descriptor checks. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest
{
	@Test
	public void outgoingFramesEscapeControlBytesAndSumTheUnescapedOnes()
	{
		MessagingService.hooks = MessagingService.getHooks();
		GETReportRxMessage get = new GETReportRxMessage();
		get.GenerateMessage(0x0110);
		byte[] frame = get.GetBuffer();
		assertEquals(0x01, frame[0]);
		assertEquals(0x04, frame[frame.length - 1]);
		List<Integer> bytes = new ArrayList<Integer>();
		for (int i = 1; i < frame.length - 1; i++)
		{
			int b = frame[i] & 0xFF;
			assertTrue("raw control byte " + b, b != 0x01 && b != 0x04 && b != 0x11 && b != 0x13);
			bytes.add(b == 0x10 ? (frame[++i] & 0xFF) - 0x20 : b);
		}
		int tag = ((DMRTerminal.GetRxCounter() << 4) & 0xFF) + DMRTerminal.GetTxCounter() & 0xFF;
		assertEquals(List.of(0x03, 0x00, 0x05, 0x05, 0x87, tag, 0x01, 0x10), bytes.subList(0, 8));
		int sum = 0;
		for (int b : bytes.subList(0, 8))
		{
			sum += b;
		}
		assertEquals(0xFFFF - sum, bytes.get(8) << 8 | bytes.get(9));

		// a user message's character count is one byte
		assertThrows(IllegalArgumentException.class, () -> new UserMessage().GenerateMessage(new String(new char[201]).replace('\0', 'a')));
	}

	@Test
	public void incomingFramesNeedTheirChecksumEscapesAndTheTerminalClassBit()
	{
		int[] frame = { 0x01, 0x03, 0x00, 0x08, 0x14, 0x06, 0x35, 0x42, 0x00, 0x10, 0x24, 0x81, 0x0F, 0xFE, 0xCF, 0x04 };
		IncomingTerminalMessages msg = parse(frame);
		assertTrue(msg.GetFinished() && msg.HandleMessage());
		assertEquals(4, msg.GetMessageClass());
		assertEquals(6, msg.GetMessageType());
		assertEquals(3, msg.GetRXCounter());
		assertEquals(5, msg.GetTXCounter());
		assertArrayEquals(new int[] { 0x14, 0x06, 0x35, 0x42, 0x00, 0x04, 0x81, 0x0F }, msg.GetData());

		frame[14] = 0xCE;
		assertFalse(parse(frame).HandleMessage());

		int[] rawEnd = { 0x01, 0x03, 0x00, 0x08, 0x14, 0x06, 0x35, 0x42, 0x00, 0x04, 0x81, 0x0F, 0xFE, 0xCF, 0x04 };
		assertFalse(parse(rawEnd).HandleMessage());

		int[] noClassBit = { 0x01, 0x03, 0x00, 0x03, 0x04, 0x06, 0x35, 0xFF, 0xBA, 0x04 };
		assertFalse(parse(noClassBit).HandleMessage());
	}

	/** Unescapes and feeds the bytes as DMRTerminal does, until the frame is finished or rejected. */
	private static IncomingTerminalMessages parse(int[] frame)
	{
		IncomingTerminalMessages msg = new IncomingTerminalMessages();
		for (int i = 0; i < frame.length && !msg.GetFinished(); i++)
		{
			boolean escaped = frame[i] == 0x10;
			int b = escaped ? frame[++i] - 0x20 : frame[i];
			ParserAction action = msg.ProcessByte(b, escaped);
			if (action == ParserAction.PARSEERROR)
			{
				msg.SetFinished(true);
			}
			if (action == ParserAction.DONESTATE)
			{
				msg.NextState();
			}
		}
		return msg;
	}
}
