/*
 * Handles a report of a message received by the terminal, keyed by a two-byte serial number. It
 * finds or creates the matching Message in the terminal's shared incoming map. If that message is
 * still Preparing, it marks it Received and takes the status text from the reported state. For a
 * Received message, it builds a SETRemoveRxMessage for that serial as the response. For type
 * categories 1 and 2, it also copies the body into the message.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;
import com.garneria.messaging.terminal.dmr.toterminal.SETRemoveRxMessage;

public class ReportRxMessage extends FromTerminalMessage {	

	final private static int serialHighInd = 3;
	final private static int serialLowInd = 4;
	final private static int msgStateInd = 5;
	final private static int time3Ind = 7;
	final private static int time2Ind = 8;
	final private static int time1Ind = 9;
	final private static int time0Ind = 10;
	final private static int msgTypeInd = 11;
	final private static int msgNumInd = 12;
	final private static int subMsgInd = 13;
	final private static int lenHighInd = 14;
	final private static int lenLowInd = 15;
	final private static int bodyStartInd = 16;
	
	public ReportRxMessage(IncomingTerminalMessages msg) {
		super(msg);
	}
	
	public void ParseMessageData() {
		int[] data = parsedMessage.GetData();
		
		// For example, bytes 0x01 and 0x02 give serial 258.
		int serialNumber = data[serialHighInd] * 256 + data[serialLowInd];
		
		// Serial 0 only queues RequiredInfo. No lookup is done and no response is built.
		if (serialNumber == 0) {
			msgActions.add(Action.RequiredInfo);
		}
		else {
			incomingMessage = Terminal.GetInstance().GetIncomingMessages().get(serialNumber);
	
			// The first report for a serial creates a Message with that id and stores it in the
			// shared map, so later reports update the same object.
			if (incomingMessage == null) {
				incomingMessage = new Message();
				incomingMessage.SetId(serialNumber);
				Terminal.GetInstance().GetIncomingMessages().put(serialNumber, incomingMessage);
				msgActions.add(Action.RequiredInfo);
			}
			
			if (incomingMessage != null) {
				msgActions.add(Action.RefreshIncoming);
				
		       	int state = data[msgStateInd];
	           	// Only a Preparing message moves to Received. MessageStateChanged.State gives an
	           	// empty status for codes outside 0 to 6.
	           	if (incomingMessage.GetMessageState() == Message.MessageState.Preparing) {
	           		incomingMessage.SetMessageState(Message.MessageState.Received);
	           		incomingMessage.SetStatus(MessageStateChanged.State(state)); //Use the reported state description as the status
	           	}
	          	
	           	// This is checked after the transition, so a message that has just become Received
	           	// gets its response in the same pass. Each later report while it is still Received
	           	// queues the response again.
	           	if (incomingMessage.GetMessageState() == Message.MessageState.Received) {
	           		msgActions.add(Action.SendResponse);
	           		responseMessage = new SETRemoveRxMessage();
			        responseMessage.GenerateMessage(serialNumber);
	           	}
	           	
	           	long timestamp = data[time3Ind] * 256 * 256 +
	           					 data[time2Ind] * 4096 + 
	           					 data[time1Ind] * 256 + data[time0Ind];
	           	//What to do with the timestamp is unknown
	           	
	           	int msgType = data[msgTypeInd];
	           	int bit6Value = (msgType & 0x40) >> 6;
	           	int bit4Value = (msgType & 0x10) >> 4;
	           	int bits2To3Value = (msgType & 0x0C) >> 2;
	           	// The low two bits select the category, for example type 0x45 gives 0x45 & 0x03 =
	           	// 1.
	           	int category = msgType & 0x03;
	           	switch(category) {
	           		case 0: //Raw
	           		case 3:
	           		case 2: //Gives length
	           		case 1: { //Gives body and length
	           				//Extract message number
	           				int msgNum = data[msgNumInd];
	           				
	           				//Extract submessages
	           				int subMsg = data[subMsgInd];
	           				// For example, bytes 0x00 and 0x05 give length 5, so the body is read
	           				// from data indexes 16 to 20.
	           				int length = data[lenHighInd] * 256 + data[lenLowInd]; 
	                		
	           				// Categories 0 and 3 read the header fields but leave the body
	           				// unchanged.
	           				if ((category == 1) || (category == 2)) {
	                			//Extract body as ascii
		           				StringBuilder body = new StringBuilder();
		           				int end = length + bodyStartInd;
		           				for (int index = bodyStartInd; index < end; index++) {
		           					// Each int is cast straight to a char with no charset
		           					// decoding. If data is shorter than 16 + length, an
		           					// ArrayIndexOutOfBoundsException ends parsing after the
		           					// actions have already been queued.
		           					body.append((char)data[index]);
		           				}  
		           				this.incomingMessage.SetBody(body.toString());
	           				}
	           			}
	           			break;
	           		default:
	           			//This is a logic error
	           			break;
	           	}       	
			}
		}
	}
}
