package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.Message;
import com.garneria.messaging.MessagingService;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;
import com.garneria.messaging.terminal.dmr.toterminal.ToTerminalMessage;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base for messages received from the terminal. TerminalMessageFactory builds the matching
 * subclass. After ParseMessageData, the caller reads GetMessageActions and then the fields those
 * actions point to.
 */
public abstract class FromTerminalMessage{
    protected IncomingTerminalMessages parsedMessage;
    protected List<Action> msgActions; //These actions need to be taken in the order specified.
    ToTerminalMessage responseMessage;
    protected StatusItem statusUpdate;
    Message outgoingMessage; //If a response to this or another message updates an outgoing message that needs to be updated with the UI (e.g. status, or data)
    Message incomingMessage; //If a message report needs to be added/updated with the UI
    
    public enum Action {
        Ignore, // No other actions need to be taken
        UpdateStatus, // The status returned by GetStatusUpdate needs to be applied
        SendResponse, // The message returned by GetResponseMessage needs to be sent
        RefreshIncoming, //A report message has been updated (see GetIncomingMessage)
        RefreshOutgoing, //The status of an outgoing message has changed
        TerminalErrorMessage, //No further details are required, but the fact that the terminal sent an error message needs to be shown as a pop-up to the user
        RequiredInfo, // This message carries information that MUST be gotten from the terminal (e.g. parameter value)
        RemoveMessage //A remove message command was received
    }
   
    /**
     * Maps message class to an inner map, which maps message type to a subclass simple name in
     * this package. It is filled on the first factory call. The inner maps stay mutable because
     * unknown error types are added at run time.
     */
    private static Map<Integer, Map<Integer, String>> msgClasses;
    
    private static int FindKeyFromValueHoldsMap(Map<Integer, Map<Integer, String>> map, int searchVal) {
    	for(Map.Entry<Integer,Map<Integer, String>> entry: map.entrySet() ) {
    		if((entry.getValue().equals(searchVal)))
    			return entry.getKey();
    	}
    	return -1;
    }
    
    private static int FindKeyFromValueStraightMap(Map<Integer, String> map, int searchVal) {
    	for(Map.Entry<Integer,String> entry: map.entrySet() ) {
    		if((entry.getValue().equals(searchVal)))
    			return entry.getKey();
    	}
    	return -1;
    }
    
    /**
     * Several types can share one subclass; 0x26 to 0x29 and 0x21 all build TypeOnlyMessage. The
     * error class map starts empty, so each error type is given the ErrorMessage mapping when it
     * first arrives.
     */
    private static void PopulateMSGClasses() {
    	/*TERMINAL_STATUS_MESSAGE 3*/
    	Map<Integer, String> termStatusClass = new LinkedHashMap<Integer, String>();
    	termStatusClass.put(0x0A, "BatteryStatus");
    	termStatusClass.put(0x14, "SNRReport");
    	termStatusClass.put(0x15, "SatelliteStatus");
    	termStatusClass.put(0x33, "TxMessageStateChanged");
    	termStatusClass.put(0x00, "SoftwareVersion");
    	termStatusClass.put(0x02, "HardwareVersion");
    	termStatusClass.put(0x25, "TransmitFrameMissed");
    	termStatusClass.put(0x24, "TxMessageCompletion");
    	termStatusClass.put(0x2C, "LESAckReceived");
    	termStatusClass.put(0x32, "RxMessageStateChanged");
    	termStatusClass.put(0x37, "Warning");
    	termStatusClass.put(0x11, "TransmitterStatus");
    	termStatusClass.put(0x10, "ReceiverStatus");
    	termStatusClass.put(0x26, "TypeOnlyMessage");
    	termStatusClass.put(0x27, "TypeOnlyMessage");
    	termStatusClass.put(0x28, "TypeOnlyMessage");
    	termStatusClass.put(0x29, "TypeOnlyMessage");
    	termStatusClass.put(0x21, "TypeOnlyMessage");
    	termStatusClass.put(0x2A, "AORSEvent");
    	termStatusClass.put(0x39, "TxMessageInProcess");
    	termStatusClass.put(0x1C, "FlexMessageFragmentSent");
    	termStatusClass.put(0x1D, "FlexMessageEvent");
    	termStatusClass.put(0x36, "AlternateSatelliteStatus");
    	
    	/*DMR_ERROR 1*/
    	Map<Integer, String> errorClass = new LinkedHashMap<Integer, String>();
    	
    	/*DATABASE 5*/
    	Map<Integer, String> msgDbClass = new LinkedHashMap<Integer, String>();
    	msgDbClass.put(0x06, "ReportTxMessage");
    	msgDbClass.put(0x07, "ReportRxMessage");
    	msgDbClass.put(0x00, "TxMessageFilter");
    	msgDbClass.put(0x01, "RxMessageFilter");
    	
    	/*CONFIG_MANAGER 4*/
    	Map<Integer, String> configClass = new LinkedHashMap<Integer, String>();
    	configClass.put(0x06, "ParameterCurrentValue");
    	configClass.put(0x00, "AccessLevel");
    	
    	/*MSG_CLASS*/
    	msgClasses = new LinkedHashMap<Integer, Map<Integer, String>>();
    	// Keys are message class values. For any class not listed here the factory logs the
    	// message and returns null.
    	msgClasses.put(0x03, termStatusClass);
    	msgClasses.put(0x01, errorClass);
    	msgClasses.put(0x05, msgDbClass);
    	msgClasses.put(0x04, configClass);
    }
    
    /**
     * Returns null after logging when the class or type is unmapped or construction fails. It does
     * not call ParseMessageData; the caller must do that.
     */
    public static FromTerminalMessage TerminalMessageFactory(IncomingTerminalMessages msg) {
    	if(msgClasses == null)
        	PopulateMSGClasses();
        FromTerminalMessage message = null;
        
        Map<Integer, String> mapping = msgClasses.get(msg.GetMessageClass());
        if(mapping == null) {
        	//Unknown message class
        	MessagingService.hooks.LogIncomingTerminalMessage("Skipping message based on class: " + msg);
        	return null;
        }
        else {
        	//Make sure that unhandled DMR_ERROR message classes are reported
        	if(msg.GetMessageClass() == 0x01) {
        		// The mapping is stored in the shared map, so each new error type is added once
        		// and reuses "ErrorMessage" on later messages.
        		if(!mapping.containsKey(msg.GetMessageType()))
        			//If the list doesn't contain this type, add it with ErrorMessage as the mapping
        			mapping.put(msg.GetMessageType(), "ErrorMessage");
        	}
        	
        	String className = mapping.get(msg.GetMessageType());
        	if (className != null) {
        		try {
	        		// The mapped name must match a class in this package exactly. A mismatch only
	        		// shows up at run time as ClassNotFoundException, which is logged and gives
	        		// null.
	        		Class<?> myClass = Class.forName("com.garneria.messaging.terminal.dmr.fromterminal." + className);
	        		
	        		Object[] argList = new Object[1];
	        		argList[0] = msg;
	        		@SuppressWarnings("rawtypes")
					Constructor[] constructors = myClass.getConstructors();
	        		if(constructors != null) {
	        			// Relies on the class having one public constructor that takes
	        			// IncomingTerminalMessages. getConstructors returns public constructors
	        			// only, in no fixed order. An abstract class or an empty array throws here
	        			// and ends in the catch below.
	        			Object retObj = constructors[0].newInstance(argList);
	        			message = (FromTerminalMessage)retObj;
	        			return message; 
	        		}
        		}
        		catch (Exception e) {
        			MessagingService.hooks.ErrorMessage("Failed to instantiate new FromTerminalMessage: " + e.getMessage() + ".", e);
        		}
        	}
			MessagingService.hooks.LogIncomingTerminalMessage("Skipping message based on type: " + msg);
			return null;
        }
    }
    
    public IncomingTerminalMessages ParsedMessage() {
    	return parsedMessage;
    }
    
    /**
     * Never returns an empty array: with no actions it returns a single Ignore. Otherwise the
     * order is the order the subclass added the actions in.
     */
    public Action[] GetMessageActions() {
    	Action[] retVal;
    	if(msgActions.size() == 0) {
    		retVal = new Action[1];	//Garbage/irrelevant message.
    		retVal[0] = Action.Ignore;
    	}
    	else {
    		retVal = new Action[msgActions.size()];
    		for(int i = 0; i < retVal.length; i++)
    			retVal[i] = (Action) msgActions.toArray()[i];
    	}
    	return retVal;
    }
    
    public ToTerminalMessage GetResponseMessage() {
		return responseMessage;
	}
    
    public Message GetOutgoingMessage() {
		return outgoingMessage;
	}
    
    public Message GetIncomingMessage() {
		return incomingMessage;
	}

	public StatusItem GetStatusUpdate() {
		return statusUpdate;
	}

	/**
	 * All result fields start null. A subclass sets only the fields that match the actions it
	 * adds.
	 */
	public FromTerminalMessage(IncomingTerminalMessages msg) 
    {
    	parsedMessage = msg;
    	msgActions = new LinkedList<Action>();
    	responseMessage = null;
    	statusUpdate = null;
    	outgoingMessage = null;
    	incomingMessage = null;
    }
	
	public abstract void ParseMessageData() throws Exception;
	
	@Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(this.getClass().getName().toString());
    	sb.append(": ");	sb.append(this.parsedMessage);
    	if (incomingMessage != null) {
    		sb.append("\r\n\tIncoming Message\r\n"); sb.append(incomingMessage);
    	}
    	if (outgoingMessage != null) {
    		sb.append("\r\n\tOutgoing Message\r\n"); sb.append(outgoingMessage);
    	}
    	return sb.toString();
    }
}
