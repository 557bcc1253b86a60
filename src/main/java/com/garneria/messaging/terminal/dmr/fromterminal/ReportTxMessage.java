package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * 
 * Report Transmit Message Status
 * 
 */
public class ReportTxMessage extends FromTerminalMessage
{

	/* Inbound message indexes */
	private static final int serialHighInd = 3;
	private static final int serialLowInd = 4;
	private static final int messageStateInd = 5;
	/* 6 Reserved */
	private static final int paramsMapInd = 7;
	private static final int msgControlHighInd = 8;
	private static final int msgControlLowInd = 9;
	private static final int transTimeInd0 = 13;					// MSB
	private static final int transTimeInd1 = 12;
	private static final int transTimeInd2 = 11;
	private static final int transTimeInd3 = 10;					// LSB
	private static final int msgLifeTimeInd0 = 17;					// MSB
	private static final int msgLifeTimeInd1 = 16;
	private static final int msgLifeTimeInd2 = 15;
	private static final int msgLifeTimeInd3 = 14;					// LSB
	/* 18, 19, 20 Reserved */
	private static final int controlWordInd = 21;
	private static final int destAddressInd = 22;
	private static final int msgDescInd = 23;
	
	private static final int payloadAInd = 24;						// Payload A length
	private static final int payloadAStartInd = 25;
	private static final int payloadBInd = 25;						// Payload B length, read when payload A is empty
	private static final int payloadBStartInd = 26;
	
	// Local message fields
	private int serialNumber;
	private int messageState;
	private boolean controlWord = false;
	private boolean msgDescriptor = false;
	private boolean destAddress = false;
	private boolean preAllocTxSlot = false;
	private boolean msgLifeTime = false;
	private boolean transTime = false;
	private boolean msgControl = false;
	private boolean immediateSend = false;
	private boolean updatePollDataBeforeReport = false;
	private boolean alarmMessage = false;
	private boolean storeInDb = false;
	private boolean lesRespRequired = false;
	private boolean appRespRequired = false;
	
	private enum SlotType{PreAllocated, Unreserved};
	private SlotType slotType = SlotType.Unreserved;
	private enum MessageType{ExtendedBurst, LongBurst};
	private MessageType msgType = MessageType.LongBurst;
	private enum MessagePriority{High, Low};
	private MessagePriority msgPriority;
	private enum StartTimeFormat{SecsSince1980, SecsSinceMidnight, AfterDely, Immediately};
	private StartTimeFormat startTimeFormat;
	private enum MessageRouting{GPRSOnly, IsatM2MOnly, GPRSthenSat};
	private MessageRouting msgRouting;
	
	public ReportTxMessage(IncomingTerminalMessages msg)
	{
		super(msg);
	}

	/**
	 * Parses a transmit report and updates or creates the outgoing message keyed by its serial
	 * number. It throws on an invalid routing or priority field.
	 */
	@Override
	public void ParseMessageData() throws Exception
	{
		/* Byte 3 = serial high, byte 4 = serial low */
		int[] data = parsedMessage.GetData();
		// The serial number is big-endian over two bytes, e.g. bytes 0x01, 0x2C give 300. It is
		// the key into the outgoing message map.
		serialNumber = (data[serialHighInd] * 256) + data[serialLowInd];

		/* - Use the serial number of the command to match with our message */
		messageState = data[messageStateInd];
	
		boolean isNewMessage = false;
		
		// Should only change outgoing messages, so look for the message first
		outgoingMessage = Terminal.GetInstance().GetOutgoingMessages().get(serialNumber);
		
		// A new message is created only for a non-zero state. With state 0 outgoingMessage stays
		// null, so nothing below runs, but RequiredInfo is still added.
		if (outgoingMessage == null)
		{
			// New outgoing message?
			if (messageState != MessageStateChanged.MESSAGESTATE_NA)
			{
				// Message does not yet exist, need to retrieve
				isNewMessage = true;
				outgoingMessage = new Message();
				outgoingMessage.SetId(serialNumber);
				Terminal.GetInstance().GetOutgoingMessages().put(
					serialNumber, outgoingMessage);
			}
			msgActions.add(Action.RequiredInfo);
		}
		
		if(outgoingMessage != null)
		{
			// Status is set only when the message has none yet, so a status already present is
			// never overwritten here.
			if (outgoingMessage.GetStatus() == null || outgoingMessage.GetStatus().length() == 0)
			{
				outgoingMessage.SetStatus(MessageStateChanged.State(messageState));
				
				if(isNewMessage)
				{
					// "Prepared for transmission" is set only for a message first created by this
					// report in state 2.
					if(messageState == MessageStateChanged.MESSAGESTATE_INPROCESS)
						outgoingMessage.SetSendProgress("Prepared for transmission");
				}
			}
	
			msgActions.add(Action.RefreshOutgoing);
			
			/* 6 reserved */
			/* 7 = parameter map */
			int paramsMap = data[paramsMapInd];
			
			// Each parameter map bit sets one flag; bit 7 is not read.
			if(((paramsMap & 0x40) >> 6) == 1)
				controlWord = true;
			if(((paramsMap & 0x20) >> 5) == 1)
				msgDescriptor = true;
			if(((paramsMap & 0x10) >> 4) == 1)
				destAddress = true;
			if(((paramsMap & 0x08) >> 3) == 1)
				preAllocTxSlot = true;
			if(((paramsMap & 0x04) >> 2) == 1)
				msgLifeTime = true;
			if(((paramsMap & 0x02) >> 1) == 1)
				transTime = true;
			if(((paramsMap & 0x01)) == 1)
				msgControl = true;
			
			/* Byte 8 = msg cont high, 9 = msg cont low */
			int msgContMap = (data[msgControlHighInd] * 256) + data[msgControlLowInd];
			
			/* Message routing (bits 14-15) */
			switch((msgContMap & 0xC000) >> 14)
			{
				case 0:
					msgRouting = MessageRouting.GPRSthenSat; break;
				case 1:
					msgRouting = MessageRouting.IsatM2MOnly; break;
				case 2:
					msgRouting = MessageRouting.GPRSOnly; break;
				default:
					// Routing value 3 throws. By then the message is already in the map with its
					// status set above.
					throw new Exception("Invalid message routing for Tx Message");
			}
			
			/* bit 13 reserved */
			if(((msgContMap & 0x1000) >> 12) == 1)
				immediateSend = true;
			
			if(((msgContMap & 0x0800) >> 11) == 1)
				updatePollDataBeforeReport = true;
			
			if(((msgContMap & 0x0400) >> 10) == 1)
				alarmMessage = true;
			
			// Two bits give 0-3 and every value has a case.
			switch((msgContMap & 0x0300) >> 8)
			{
				case 0:
					startTimeFormat = StartTimeFormat.Immediately; break;
				case 1:
					startTimeFormat = StartTimeFormat.AfterDely; break;
				case 2:
					startTimeFormat = StartTimeFormat.SecsSinceMidnight; break;
				case 3:
					startTimeFormat = StartTimeFormat.SecsSince1980; break;
				default:
					throw new Exception("Invalid transmission start time format for Tx Message");
			}
			
			// Only priority 0 and 3 are accepted. 1 or 2 throw after routing and the earlier flags
			// are already set.
			switch((msgContMap & 0x00C0) >> 6)
			{
				case 0:
					msgPriority = MessagePriority.Low; break;
				case 3:
					msgPriority = MessagePriority.High; break;
				default:
					throw new Exception("Invalid message priority for Tx Message");
			}
			
			// storeInDb is set when bit 5 is clear, the reverse of the other flags.
			if(((msgContMap & 0x0020) >> 5) == 0)
				storeInDb = true;
			
			if(((msgContMap & 0x0010) >> 4) == 1)
				lesRespRequired = true;
			
			if(((msgContMap & 0x0008) >> 3) == 1)
				appRespRequired = true;
			
			if(((msgContMap & 0x0004) >> 2) == 1)
				slotType = SlotType.PreAllocated;
			
			// Only value 1 in the low two bits selects ExtendedBurst; 0, 2 and 3 keep LongBurst.
			if((msgContMap & 0x0003) == 1)
				msgType = MessageType.ExtendedBurst;
			
			/* bytes 10-13 transmission time (seconds since midnight or since
			 *  1980 based on transmit start type above) */
			
			/* bytes 14-17 message lifetime */
			
			/* Rest of data packet is optional parameter based on the parameter map above:
			 *  Message Control:  2 Bytes
			 *  Transmission Time: 4 Bytes
			 *  Message Lifetime:  4 Bytes
			 *  Control Word:      1 Byte
			 *  Destination Address (length + address)
			 *   
			 *              [destination address]
			 *              Standard Address  : 5 bytes
			 *              - Length
			 *              - Address
			 *              Extended Address  : 9 bytes
			 *              - Length
			 *              - Address
			 *              - Destination Type
			 *              - Packet Service Number
			 *  Message Desc  : Various
			 *	- Message Type     : 1 Byte
			 *	- Payload A Length : 1 Byte
			 *	- Payload A        : (Payload A Length) Bytes
			 *	- Payload B Length : 1 Byte
			 *	- Payload B        : (Payload B Length) Bytes
			 */
			
			if(((data[msgDescInd] & 0xC0) >> 6) == 2)
			{
				// Poll Message being sent, store as empty until completed
				int pollNumber = data[msgDescInd] & 0x3F;
				
				// Top two bits of byte 23 equal to 2 mark a poll, and the low six bits are its
				// number, 0-63. Poll 7 is stored as Duress with no heading.
				if(pollNumber == 7)
					outgoingMessage.SetMessageType(Message.MessageType.Duress);
				else
				{
					outgoingMessage.SetMessageType(Message.MessageType.Report);
					outgoingMessage.SetHeading("Poll " + pollNumber);
				}
			}
			else
			{
				// User Message being sent, store information
				StringBuilder msgBody = new StringBuilder();
				// The payload length always comes from fixed byte 24, whatever the parameter map
				// says.
				int payloadALen = data[payloadAInd];
				
				if(payloadALen > 0)
				{
					// The end is clamped to the data length, so a length byte larger than what
					// arrived reads only what is there. E.g. length 10 with 30 bytes stops at 30,
					// not 35.
					int payloadEndInd = Math.min(payloadALen + payloadAStartInd, data.length);
					
					for(int i = payloadAStartInd; i < payloadEndInd; i++)
						msgBody.append((char)data[i]);
				}
				else
				{
					// Payload above not utilized, check payload B
					int payloadBLen = data.length > payloadBInd ? data[payloadBInd] : 0;
					// Payload B is read only when payload A length is 0. A missing length byte
					// counts as 0 and gives an empty body.
					int payloadEndInd = Math.min(payloadBLen + payloadBStartInd, data.length);
					
					for(int i = payloadBStartInd; i < payloadEndInd; i++)
						msgBody.append((char)data[i]);
				}
				
				// NUL characters are removed before the text becomes both body and heading.
				String displayString = msgBody.toString().replace("\00","");
				outgoingMessage.SetBody(displayString);
				
				// TODO - Decode content for Latitude / Longitude
				outgoingMessage.SetHeading(displayString);
			}
			
			/* Put the message in the map */
			Terminal.GetInstance().GetOutgoingMessages().put(
					serialNumber, 
					outgoingMessage);
		}
	}
}
