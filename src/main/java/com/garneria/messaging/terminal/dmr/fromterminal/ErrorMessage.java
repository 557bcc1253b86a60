/*
 * Represents an error report from the terminal. The constructor names the error from the message
 * type code, and ParseMessageData then fills a description from the data bytes depending on that
 * code. Most known codes carry zero-terminated text starting at byte 3. Code 11 carries a database
 * source, a reason code and optional text, and the remaining codes get no description.
 * GetFullMessage and toString join the name and description. Every parse that does not throw adds
 * TerminalErrorMessage followed by RequiredInfo.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class ErrorMessage extends FromTerminalMessage {
	/**
	 * Offsets for the code 11 layout: source at byte 3, reason at byte 4, free text from byte 7.
	 */
	private static final int msgDbSourceInd = 3;
	private static final int msgDbCodeInd = 4;
	private static final int msgDbDescStart = 7;
	
	private String errorTypeStr;
	private int errorCode;
	/**
	 * Starts empty so codes with no detail parser still format as "name: ".
	 */
	private String description = "";

    //Returns the full error message, i.e. the type and the description
    public String GetFullMessage() {
    	return errorTypeStr + ": " + description;
    }
    
    public int GetErrorCode()
    {
    	return errorCode;
    }

    
	
    public ErrorMessage(IncomingTerminalMessages msg) {
    	super(msg);
    	
    	// The message type, not a data byte, selects the error. Values beyond the listed ones fall
    	// to "Unknown".
    	errorCode = msg.GetMessageType();
    	
        switch(errorCode) {
            case 0:
            case 7:
            case 10:
            case 15:
            case 23:
            case 25:
            case 26:
            case 29:
            case 30:
            case 34:
                errorTypeStr = "Reserved";
                break;
            case 1:
                errorTypeStr = "Error in message parsing";
                break;
            case 2:
                errorTypeStr = "Unrecognized message class code";
                break;
            case 3:
                errorTypeStr = "Unrecognized message type code";
                break;
            case 4:
                errorTypeStr = "Message is shorter than it is expected according to its class and type";
                break;
            case 5:
                errorTypeStr = "Invalid parameter value(s)";
                break;
            case 6:
                errorTypeStr = "Parameters do not match to each other";
                break;
            case 8:
                errorTypeStr = "Valid password was not provided or wrong operational mode";
                break;
            case 9:
                errorTypeStr = "Request cannot be processed at the moment";
                break;
            case 11:
                errorTypeStr = "Error in Tx/Rx message database";
                break;
            case 12:
                errorTypeStr = "Error in configuration database";
                break;
            case 13:
                errorTypeStr = "Recoverable firmware error";
                break;
            case 14:
                errorTypeStr = "DSP error";
                break;
            case 16:
                errorTypeStr = "Error during flash programming";
                break;
            case 17:
                errorTypeStr = "Non-recoverable firmware error - hardware reset";
                break;
            case 18:
                errorTypeStr = "Bad configuration parameter has been fixed";
                break;
            case 19:
                errorTypeStr = "Request cannot be served in the context";
                break;
            case 20:
                errorTypeStr = "Feature is disabled by a configuration parameter";
                break;
            case 21:
                errorTypeStr = "Error encountered when trying to set an invalid configuration value";
                break;
            case 22:
                errorTypeStr = "Requested information is not available - need to wait for response";
                break;
            case 24:
                errorTypeStr = "The adjustment to the system (UTC) time is larger than expected";
                break;
            case 27:
                errorTypeStr = "Error encountered by the Geofence module";
                break;
            case 28:
                errorTypeStr = "Non-software related system errors";
                break;
            case 31:
                errorTypeStr = "Error establishing a GTM session";
                break;
            case 32:
                errorTypeStr = "Illegal type/parameter(s) in a flash disk access request";
                break;
            case 33:
                errorTypeStr = "Error encountered while accessing the flash disk";
                break;
            case 35:
                errorTypeStr = "Reports any errors that occur during the expansion module error operation";
                break;
            default:
                errorTypeStr = "Unknown";
                break;
        }
        
	}
	
	@Override
	public void ParseMessageData() throws Exception {
		// Codes 0 and 7 are named "Reserved" but still parse as common reports. Codes such as 12
		// to 18 skip detail parsing and keep an empty description.
		switch(errorCode) {
        	case 0:
        	case 1:
        	case 2:
        	case 3:
        	case 4:
        	case 5:
        	case 6:
        	case 7:
        	case 8:
        	case 9:
        	case 19:
        	case 20:
        	case 21:
        	case 22:
        	case 24:
            	this.CommonErrorReport();
            	break;
        	case 11:
        		this.MessageDatabaseError();
        		break;
        	
        }
		
       	// Reached only when the detail parser did not throw.
       	msgActions.add(Action.TerminalErrorMessage);
    	msgActions.add(Action.RequiredInfo);
	}
	
	/**
	 * Throws when the data has no byte at index 3. Characters are taken one byte at a time until a
	 * zero byte. Description is set only when that zero byte is found, so text running to the end
	 * of the array without one leaves description unchanged.
	 */
	private void CommonErrorReport() throws Exception {
        int data[] = parsedMessage.GetData();


        if (data.length <= 3) {
            throw new Exception("Error message data length too short");
        }
        
        int index = 3;
        boolean readDetail = false;
        
        StringBuilder sb = new StringBuilder();
        
        while (!readDetail && (index < data.length)) {
            // Each value becomes exactly one char; no multi-byte character decoding is done.
            char next = (char)data[index];
            if (next == 0x00) {
            	readDetail = true;
                description = sb.toString();
            } else {
                sb.append(next);
                index++;
            }
        }
    }
	
	/**
	 * Expects at least five data bytes. Source byte 1 with reason byte 3 gives "Error in transmit
	 * messages database (Message not found)", and any other source byte reads as "received".
	 * Unlike CommonErrorReport, the trailing text is appended even without a zero terminator.
	 */
	private void MessageDatabaseError() {
        int index = 0;
        boolean readDetail = false;
        
       
    	StringBuilder sb = new StringBuilder();
    	sb.append("Error in ");
        
        int data[] = parsedMessage.GetData();

        if (data[msgDbSourceInd] == 0x01) {
            sb.append("transmit");
        } else {
        	sb.append("received");
        }
        
        sb.append(" messages database (");
        
        switch(data[msgDbCodeInd]) {
            case 1:
            	sb.append("No empty records");
                break;
            case 2:
            	sb.append("Message is too long");
                break;
            case 3:
            	sb.append("Message not found");
                break;
            default:
            	sb.append("Unknown");
                break;
        }
        
        sb.append(')');
        
        
        // Text starts at byte 7 only if the array is longer than 7 bytes. Bytes 5 and 6 are never
        // read here.
        if (data.length > msgDbDescStart) {
        	readDetail = false;
            index = msgDbDescStart;

            while (!readDetail && (index < data.length)) {
                char next = (char)data[index];
                if (next == 0x00) {
                	readDetail = true;
                } else {
                    sb.append(next);
                    index++;
                }
            }
        }
        
        description = sb.toString();
    }
	
    /**
     * Unlike GetFullMessage, uses " - " as the separator and prefixes the class name.
     */
    public String toString()
    {
    	//return Message type and the stored description
    	return "ErrorMessage: " + errorTypeStr + " - " + description;  
    }
}
