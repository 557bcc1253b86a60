/*
 * Decodes a terminal report that a transmit frame was missed into a message type, a failure reason
 * text and a 16-bit number, all read from fixed positions of the message data. ParseMessageData
 * fills the fields the getters expose, then passes the failure text to the Terminal singleton
 * along with its outgoing messages. A RefreshOutgoing action is queued in msgActions only when
 * that call returns a positive count. toString adds the type and reason to the base class text.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Class for defining the properties of the
 * message 'Transmit frame missed message' from DMR terminal
 */
public class TransmitFrameMissed extends FromTerminalMessage {
	
	/**
	 * Constant order is the reverse of the wire codes: data value 0 maps to Acknowledgement and 3
	 * to Unreserved, so ordinal() does not equal the received value.
	 */
	public enum MessageType {
		Unreserved,
		Preallocated,
		Alarm,
		Acknowledgement
	}
	
	private static final int msgTypeInd = 3;
	private MessageType msgType;
	public MessageType GetMsgType() { return msgType; }
	
	private static final int failReasonInd = 4;
	/**
	 * Stays "Unknown" when the reason byte has no matching case.
	 */
	private String failureReason = "Unknown";
	public String GetFailureReason() { return failureReason; }
	
	private static final int rsnHighInd = 5;
	private static final int rsnLowInd = 6;
	private int rsn;
	public int GetRSN() { return rsn; }
	
	public TransmitFrameMissed(IncomingTerminalMessages msg) {
		super(msg);		
	}
	
	@Override
	public void ParseMessageData() {
		int[] data = this.parsedMessage.GetData();						
		
		// Type codes other than 0 to 3 have no case, so msgType keeps its previous value.
		switch (data[msgTypeInd]) {
			case 0:
				msgType = MessageType.Acknowledgement;
				break;
			case 1:
				msgType = MessageType.Alarm;
				break;
			case 2:
				msgType = MessageType.Preallocated;
				break;
			case 3:
				msgType = MessageType.Unreserved;
				break;			
		}
		
		// Each listed code maps to one fixed text. Any code without a case leaves the default text
		// in place.
		switch (data[failReasonInd]) {
			case 1:
				failureReason = "Low CNR (carrier-to-noise ratio) on bulletin board";
				break;
			case 2:
				failureReason = "Waiting for a message on traffic channel";
				break;
			case 3:
				failureReason = "No RCCW (return channel control word) on frame";
				break;
			case 4:
				failureReason = "Transmission was disabled or barred";
				break;
			case 5:
				failureReason = "No transmission time slot";
				break;
			case 6:
				failureReason = "Transmission time slots conflict (unreserved / pre-allocated)";
				break;
			case 7:
				failureReason = "Synthesizer failure";
				break;
			case 8:
				failureReason = "Transmission timeout";
				break;
			case 9:
				failureReason = "Tx buffer not ready";
				break;
			case 10:
				failureReason = "Unsupported Tx message format";
				break;
			case 11: 
				failureReason = "Temperature out of range";
				break;
			case 13:
				failureReason = "Spot beam not permitted";
				break;
			case 14:
				failureReason = "Returning to bulletin board";
				break;
			case 15:
				failureReason = "Transmit pre-empted by System/LES traffic control (TC=2)";
				break;
			case 16:
				failureReason = "Waiting for LES ACK for previous message";
				break;
			case 17:
				failureReason = "Low CNR or traffic channel";
				break;
			case 18:
				failureReason = "Unexpected traffic ID";
				break;
			case 19:
				failureReason = "Message lifetime expired or Message delivered in GPRS";
				break;
			case 20:
				failureReason = "Resource conflict with GPRS";
				break;
			case 21:
				failureReason = "Invalid ACK slot (out of range or even)";
				break;
			case 22:
				failureReason = "No 10s slot under low QoS";
				break;
			case 23:
				failureReason = "Transmit pre-empted (TC-1 and carried drop detected)";
				break;
		}
		// Big-endian pair: high byte times 256 plus low byte, so data[5]=1 and data[6]=44 give
		// 300.
		rsn = data[rsnHighInd] * 256 + data[rsnLowInd];
		
		// Sending is passed as both state arguments, with the failure text. When the returned
		// count is zero or less, no refresh action is added.
		if (Terminal.GetInstance().BulkUpdateMessageStatus(Terminal.GetInstance().GetOutgoingMessages(),
				Message.MessageState.Sending, Message.MessageState.Sending, failureReason) > 0)
		    this.msgActions.add(Action.RefreshOutgoing); 
	}
	
	@Override
	public String toString() {
		return super.toString() 
			+ "\r\n\t" + "Message type: " + msgType.toString()
			+ "\r\n\t" + "Failure reason: " + failureReason;
	}
}
