package com.garneria.messaging.terminal.dmr;

import android.widget.Toast;

import com.garneria.messaging.Message;
import com.garneria.messaging.MessagingService;
import com.garneria.messaging.Satellite;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.fromterminal.ErrorMessage;
import com.garneria.messaging.terminal.dmr.fromterminal.FromTerminalMessage;
import com.garneria.messaging.terminal.dmr.fromterminal.HardwareVersion;
import com.garneria.messaging.terminal.dmr.fromterminal.Warning;
import com.garneria.messaging.terminal.dmr.toterminal.PollMessage;
import com.garneria.messaging.terminal.dmr.toterminal.ToTerminalMessage;
import com.garneria.messaging.terminal.dmr.toterminal.UserMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a DMR terminal
 */
public class DMRTerminal extends Terminal {
	
	/**
	 * Tag for log output from this class.
	 */
	private static final String TAG = "MESSAGING";
	/**
	 * Static, so every new DMRTerminal replaces the configuration that all instances and static
	 * callers see.
	 */
	public static DMRConfigurations config;
	
	private int[] incoming = null;
	
	/**
	 * -1 means no handled frame has arrived yet; once set, each counter is a 4-bit value from a
	 * frame tag (0..15), so -1 is never a real value.
	 */
	private static int txCounter;
	private static int rxCounter;
	
	public static int GetTxCounter(){ return txCounter; }
	public static int GetRxCounter(){ return rxCounter; }
	
	/**
	 * Initializes a new instance of DMRTerminal
	 */
	public DMRTerminal(){
		super();
		
		// Resetting to -1 blocks CheckCanSend, and so all sending, until the first handled frame
		// updates the counters.
		txCounter = -1;
		rxCounter = -1;
		config = new DMRConfigurations();
		
		readingNmea = false;
	}
	
	  
	/*============================================================================================*
	 * Functions Required to be Implemented by all Terminal Classes                               *
	 *============================================================================================*/
	 		
	@Override
	public int MaxMessageLength(){
		
		// -1 makes every non-empty input longer than the limit, so ValidateUserInput reports
		// EMessageToLong while sending is blocked.
		if(!CheckCanSend()){
			return -1;
		}
		
		if(config.GetNetworkDisabled0x013().FlexMessaging){
			return 192;
		} else {
			// Without flex messaging the limit is 8 characters on DMR200 hardware and 23 on any
			// other hardware type.
			return (config.GetHardwareVersion().GetType() == HardwareVersion.HardwareType.DMR200) ? 8 : 23;
		}
	}
	
	/**
	 * Creates an implementation class specific input details object
	 * @param inputString The string used to create the input details object
	 * @return an input details object representing the input string for this object
	 */
	@Override
	public InputDetails ValidateUserInput(String inputString){
		InputDetails response = new InputDetails();
		response.OkToSend = true;
		response.Reason = InputDetails.ReasonType.EOkToSend;
		
		// The empty check comes before the length check, so an empty string is never reported as
		// too long, even when the limit is -1.
		if(inputString.length() == 0){
			response.MessageType = "Long burst";
			response.OkToSend = false;
			response.Reason = InputDetails.ReasonType.EMessageEmpty;
		} else if(inputString.length() > MaxMessageLength()){
			response.OkToSend = false;
			response.Reason = InputDetails.ReasonType.EMessageToLong;
		} else if(inputString.length() <= 8){
			response.MessageType = "Long burst";
		} else if(inputString.length() > 8 && inputString.length() <= 23){
			response.MessageType = "Extended burst";
		} else if(inputString.length() > 23 && inputString.length() <= 72){
			response.MessageType = "Flex message";
		} else if(inputString.length() > 72 && inputString.length() <= 192){
			response.MessageType = "Flex message extended";
		}
		
		return response;
	}
	
	/**
	 * Given the current state of the implementation class, should a user try to send a message 
	 * @return a boolean indicating whether or not a user can try to send a message
	 */
	@Override
	public boolean CheckCanSend(){ 
		return ( txCounter != -1 && rxCounter != -1) && config.Ready(); 
	}
	
	/**
	 * Sends a short message
	 * @param msgBody a string containing the message body
	 */
	@Override
	public void SendMessage(String msgBody){
		MessagingService.hooks.DebugMessage("Sending user message: " + msgBody);
		
		if(!CheckCanSend()){
			MessagingService.hooks.ErrorMessage("Unable to send message at this time - Cannot send");
			Toast.makeText(MessagingService.instance, "Unable to send \nmessage at this time", Toast.LENGTH_LONG).show();
			return;
		}
		
		InputDetails canSend = ValidateUserInput(msgBody);
		if(canSend.OkToSend){
			ToTerminalMessage msg = new UserMessage();
			
			try {
				msg.GenerateMessage(msgBody);
				GetDataManager().WriteSerial(msg.GetBuffer());
			} catch (Exception e) {
				MessagingService.hooks.ErrorMessage("Unable to send message: ", e);
				Toast.makeText(MessagingService.instance, "Unable to send \nmessage at this time", Toast.LENGTH_LONG).show();
			}
		} else {
			// Any reason without a case here produces no toast.
			switch(canSend.Reason){
			case EInvalidCharacters:
				Toast.makeText(MessagingService.instance, "Message contains\n" + 
										 "invalid characters", Toast.LENGTH_LONG).show();
				break;
			case EMessageEmpty:
				Toast.makeText(MessagingService.instance, "Message contains\n" + 
										 "no body", Toast.LENGTH_LONG).show();
				break;
			case EMessageToLong:
				Toast.makeText(MessagingService.instance, "Message contains\n" +
										 "too many characters", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	/**
	 * Sends a duress message
	 */
	@Override
	public void SendDuress(){
		MessagingService.hooks.DebugMessage("Sending duress");
		
		if(!CheckCanSend()){
			MessagingService.hooks.ErrorMessage("Unable to send duress at this time - Cannot send");
			Toast.makeText(MessagingService.instance, "Unable to send Duress\n" +
									 "at this time", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Unlike SendPositionReport, the message is generated outside the try, so an exception
		// from GenerateMessage reaches the caller instead of showing a toast.
		ToTerminalMessage msg = new PollMessage();
		msg.GenerateMessage(7);
		
		try {
			GetDataManager().WriteSerial(msg.GetBuffer());
		} catch (Exception e) {
			MessagingService.hooks.ErrorMessage("Unable to send duress at this time", e);
			Toast.makeText(MessagingService.instance, "Unable to send Duress\n" +
									 "at this time", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends a position report
	 */	
	@Override
	public void SendPositionReport(){
    	MessagingService.hooks.DebugMessage("Sending position report");
		
		if(!CheckCanSend()){
			MessagingService.hooks.ErrorMessage("Unable to send position at this time - Cannot send");
			Toast.makeText(MessagingService.instance, "Unable to send position\n" +
									 "at this time", Toast.LENGTH_LONG).show();
			return;
		}
		
		try {
			ToTerminalMessage msg = new PollMessage();
			msg.GenerateMessage(12);
			
			GetDataManager().WriteSerial(msg.GetBuffer());
		} catch (Exception e) {
			MessagingService.hooks.ErrorMessage("Failed to generate position report", e);
			Toast.makeText(MessagingService.instance, "Failed to generate position report.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Used to process incoming serial data and fire off events
	 * @param rawBytes array of raw bytes
	 */
	 @Override
	 public void ProcessIncomingSerialData(int[] rawBytes){
		 
		 // Bytes kept from the previous call are put in front of the new chunk. Parser state is
		 // not kept between calls, so an unfinished frame is parsed again from its start.
		 int[] bytes = null;
		 if(incoming != null){
			 bytes = new int[incoming.length + rawBytes.length];
			 System.arraycopy(incoming, 0, bytes, 0, incoming.length);
			 System.arraycopy(rawBytes, 0, bytes, incoming.length, rawBytes.length);

		 } else {
			 bytes = rawBytes;
		 }
		 
		 IncomingTerminalMessages msg = null;
			
		 int byteVal = 0, processedIndex = 0; 
		 for(int i = 0, bytesLen = bytes.length; i < bytesLen; i++){
			byteVal = bytes[i]; 
			
			if(msg == null){ 
				msg = new IncomingTerminalMessages();
			}
			
			boolean isEscaped = false;
				
			// 16 is the escape byte. The byte after it is decoded into a control value and flagged
			// as escaped, so the parser never takes it for a frame start or end.
			if(byteVal == 16){
				// An escape byte at the end of the chunk is left unprocessed. If no NMEA is being
				// read, it stays in the carried-over bytes and is decoded once the next chunk
				// arrives.
				if(bytes.length <= i + 1){
					i = bytes.length;
					continue;
				}
					
				// have not reached end of array - skip this byte after checking to see 
				// if it is an escaped control char		
				isEscaped = true;
				int nextVal = bytes[i + 1];
				i++;
				
				// Any other following byte leaves the value at 16, still flagged as escaped.
				switch(nextVal){
					case '0':
						byteVal = 16;
						break;
					case '1':
						byteVal = 17;
						break;
					case '3':
						byteVal = 19;
						break;
					case '!':
						byteVal = 1;
						break;
					case '$':
						byteVal = 4;
						break;
				}
			}
				
			switch(msg.ProcessByte(byteVal, isEscaped)){
				case CONTINUE:
					
					// Between frames the parser stays in state 0, so the bytes between frames are
					// fed to the location processor as NMEA.
					if(readingNmea){
						GetLocationProcessor().AcceptNMEAByte(( byte ) byteVal);
					}
					break;
				case DONESTATE:
					
					// Only state 0 returns DONESTATE while NMEA is being read, so a frame start
					// ends the NMEA sentence and hands it off for processing.
					if(readingNmea){
						readingNmea = false;
						GetLocationProcessor().ProcessAcceptedNMEA();
					}
					msg.NextState();
					break;
				case PARSEERROR:
					// A frame with a parse error ends here. Its handleMsg flag is never set, so it
					// is dropped and a new parser starts at the next byte.
					msg.SetFinished(true);
					break;
				default:
					// Should never happen!!
					break;
			} 
			
			if(msg.GetFinished()){
				
				if(msg.HandleMessage()){
					ProcessIncomingMessage(msg);
				}
				
				processedIndex = i + 1;
				msg = new IncomingTerminalMessages();
				// After any finished frame, including a rejected one, the bytes that follow are
				// treated as NMEA until the next frame start.
				readingNmea = true;
			}
		 }
		 
		 // While NMEA is being read, leftover bytes have already gone to the location processor
		 // and are not kept. Otherwise the tail after the last finished frame is kept for the next
		 // call.
		 if(!readingNmea){
			 if(processedIndex == bytes.length){ 
				 incoming = null;
			 } else if(processedIndex == 0){ 
				 incoming = bytes;
			 } else {
				 int newLen = bytes.length - processedIndex;
				 incoming = new int[newLen];
				 System.arraycopy(bytes, processedIndex, incoming, 0, newLen);
			 }
		 } else {
			 incoming = null;
		 }
		 
		 // Runs after every chunk, whether or not a frame completed.
		 config.RequestDetails(GetDataManager());
	 }
	
	 private boolean readingNmea;
	 
	/**
	 * Called by ProcessIncomingSerialData - creates the message object for the incoming 
	 * terminal message, parses it and performs its actions 
	 *  
	 * @param msg the parsed incoming terminal message
	 */
	public void ProcessIncomingMessage(IncomingTerminalMessages msg){
			
		ToTerminalMessage sendMsg = null;
		FromTerminalMessage processMsg = null;
		
		// Update tx and rx counters
		txCounter = msg.GetTXCounter();
		rxCounter = msg.GetRXCounter();
		 
		// Create a new message object
		processMsg = FromTerminalMessage.TerminalMessageFactory(msg);
		
		if(processMsg == null){
			return;
		}
		
		MessagingService.hooks.DebugMessage("Received new " + processMsg.getClass().getName().toString());
		 
		// A parse failure is only logged; the actions below still run on the partly parsed
		// message.
		try {	
			 processMsg.ParseMessageData();
		} catch (Exception e) {
			 MessagingService.hooks.ErrorMessage("Failed to parse incoming terminal message: " + processMsg.getClass().toString(), e);
			 e.printStackTrace();
		}
		
		MessagingService.hooks.LogIncomingTerminalMessage(processMsg.toString());
		
		if(processMsg.GetIncomingMessage() != null){
			MessagingService.hooks.DebugMessage(processMsg.GetIncomingMessage().toString());
		}
		
		if(processMsg.GetOutgoingMessage() != null){
			MessagingService.hooks.DebugMessage(processMsg.GetOutgoingMessage().toString());
		}
		
		// Go through message actions and perform them in order
		for(FromTerminalMessage.Action act : processMsg.GetMessageActions()){
			
			MessagingService.hooks.DebugMessage("Performing action " + act.toString() + " on message type: " + processMsg.getClass().toString());
			switch(act){
				case SendResponse:
					sendMsg = processMsg.GetResponseMessage();
					GetDataManager().WriteSerial(sendMsg.GetBuffer());
					break;
				case UpdateStatus:
					FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", processMsg.GetStatusUpdate());
					break;
				case RefreshIncoming:
					if(processMsg.GetIncomingMessage() != null){
						FireMessageBroadcast(Terminal.MessageEventType.FolderEvent, "Inbox", processMsg.GetIncomingMessage());
						
						// The completion flag makes the Received broadcast happen once per message,
						// however many frames refer to it. A stored message the terminal reports as
						// received counts as complete here.
						if((processMsg.GetIncomingMessage().IsComplete() || processMsg.GetIncomingMessage().GetMessageState() == Message.MessageState.Received) && !processMsg.GetIncomingMessage().GetMarkedCompleted()){
							processMsg.GetIncomingMessage().SetMarkedCompleted();
							FireMessageBroadcast(Terminal.MessageEventType.Received, "Inbox", processMsg.GetIncomingMessage());
						}
					} else {
						MessagingService.hooks.ErrorMessage("Received RefreshIncoming action when the message had not attached to IncomingMessage");
					}
					break;
				case RefreshOutgoing:
					if(processMsg.GetOutgoingMessage() != null){
						FireMessageBroadcast(Terminal.MessageEventType.FolderEvent, "Outgoing", processMsg.GetOutgoingMessage());
						
						if(processMsg.GetOutgoingMessage().IsComplete() && !processMsg.GetOutgoingMessage().GetMarkedCompleted()){
							processMsg.GetOutgoingMessage().SetMarkedCompleted();
							FireMessageBroadcast(Terminal.MessageEventType.Sent, "Outgoing", processMsg.GetOutgoingMessage());
						}	
					} else {
						// Listeners get a folder event even when no outgoing message is attached.
						FireMessageBroadcast(Terminal.MessageEventType.FolderEvent, "Outgoing", null);
					}
					break;
				case RemoveMessage:
					// When both messages are attached, only the outgoing one is removed.
					if(processMsg.GetOutgoingMessage() != null){
						// Boxing the id selects remove(Object), so the id is matched as a value
						// and never taken as an index.
						GetOutgoingMessages().remove(Integer.valueOf(processMsg.GetOutgoingMessage().GetId()));
						FireMessageBroadcast(Terminal.MessageEventType.Removed, "Outgoing", processMsg.GetOutgoingMessage());
					} else if(processMsg.GetIncomingMessage() != null){
						GetIncomingMessages().remove(Integer.valueOf(processMsg.GetIncomingMessage().GetId()));
						FireMessageBroadcast(Terminal.MessageEventType.Removed, "Inbox", processMsg.GetIncomingMessage());
					}
					break;
				case RequiredInfo:
					config.ReceivedParam(processMsg, GetDataManager());
					break;
				case TerminalErrorMessage:
					// Error message received
					MessagingService.hooks.ErrorMessage(msg.toString());
						
					if(processMsg instanceof ErrorMessage){
						OnErrorReceived((ErrorMessage)processMsg);
					} else if(processMsg instanceof Warning){
						OnWarningReceived((Warning)processMsg);
					} else {
						MessagingService.hooks.ErrorMessage("Received a TerminalErrorMessage action for " + processMsg.getClass().getName());
					}
					break;
				}
			}
	 }
	
	/**
	 * Called when an error message is parsed
	 * @param errMessage error message that was parsed
	 */
	private void OnErrorReceived(ErrorMessage errMessage){
		FireConnectionBroadcast(Terminal.ConnectionEventType.OnError, errMessage.GetFullMessage(), null);
    }
    
	/**
	 * Called when a warning is parsed
	 * @param warningMessage warning message that was parsed
	 */
    private void OnWarningReceived(Warning warningMessage){
    	FireConnectionBroadcast(Terminal.ConnectionEventType.OnWarning, warningMessage.GetFullMessage(), null);
    }
	 
	/**
	 * Gets a string containing the implementation object name
	 * @return A string containing the implementation name
	 */
	@Override
	public String ImplementationName(){
		return "DMR Terminal";
	}
	
	/**
	 * Sends off a connection check using the implementation 
	 */
	@Override
	public void SendConnectionCheck(){
		   
		try {	   
	       // Go through all the configuration means of 
	       // checking connectivity
	       config.RequestParam(0, GetDataManager());
	       // Exceptions from either request are discarded, so a failed check stays silent.
	       config.RequestParam(68, GetDataManager());
		} catch(Exception e){}
    }
	
	@Override
	public void Shutdown(){
		
		// The configuration is shut down before the base class.
		config.Shutdown();
		
		super.Shutdown();
	}
	 
	/**
	 * Checks what status types is supported by this implementation of the terminal class
	 * @return an array of status type enum values
	 */
	@Override
	public StatusItem.Type[] SupportedStatusTypes(){
		StatusItem.Type[] retList = { StatusItem.Type.LinkStatus, StatusItem.Type.Battery, StatusItem.Type.ReceiverStatus, 
							StatusItem.Type.SatStatus, StatusItem.Type.SignalStatus, StatusItem.Type.TransmitterStatus,
							StatusItem.Type.TerminalID, StatusItem.Type.HardwareVersion, StatusItem.Type.SoftwareVersion };
		return retList;
	}

/**
* Given a latitude and longitude of where this mobile unit is located, 
* return an array of Satellite class that contain information about 
* where relavent satellites are located in the sky
* 
* @param latitude latitude location for which this terminal is located 
* @param longitude longitude location for which this terminal is located
* 
* @return a List of Satellite class that contain information about all of the satellites in 
* connection to this terminal
*/
@Override
public List<Satellite> GetSatelliteInfo(double latitude, double longitude){
	
	List<Satellite> sats = new LinkedList<Satellite>();
	 
	/* 91 / 181 mark an unknown position */
	if(latitude != 91 && longitude != 181){	
	
		SatelliteCoverage.DMRSatelliteInfo info = null;
		Satellite curr = null;
		
		double elev = 0;
		double d = 0;
		
		double RadLon1 = 0.0;
		double RadLat1 = 0.0;
		double RadLon2 = 0.0;
		double RadLat2 = 0.0;
		
		double origLat = latitude;
		double origLon = longitude;
		
		// Degrees to radians
		latitude *= 0.017453292519943295;
		longitude *= 0.017453292519943295;
		
		// Coverage slots 0 to 4 are checked; IsInView takes the longitude in degrees.
		for(int i = 0; i < SatelliteCoverage.SATELLITE_COUNT; i++){
			
			if(!config.GetCoverage().IsInView(i, origLon)){
				continue;
			}
			
			info = config.GetCoverage().GetInfo(i);
			
			if(!info.valid){
				continue;
			}
			
			curr = new Satellite();
			curr.SetSatType(Satellite.SatelliteType.EGeoStationary);
			curr.SetSNR(info.snr);
			curr.SetIdentifier(info.name);
			curr.SetActive(info.active);
			
			RadLat1 = latitude;
    		RadLon1 = longitude;
    		// The satellite is geostationary, so its sub-point lies on the equator. Its longitude
    		// is still in degrees here and is converted further down.
    		RadLat2 = 0.0d;
    		RadLon2 = info.longitude;

    		  
    		curr.SetAzimuth(0.0f); // Default
    		
    		// Compare the positions as integers
    		int iLatLeft = (int)(0.5 + 360000.0 * origLat);
    		int iLatRight = (int)(0.5 + 360000.0 * RadLat2);
    		
			int iLonLeft = (int)(0.5 + 360000.0 * origLon);
    		int iLonRight = (int)(0.5 + 360000.0 * RadLon2);
    		
    		RadLat2 *= 0.017453292519943295;
    		RadLon2 *= 0.017453292519943295;
    		
    		if(iLatLeft == iLatRight && iLonLeft == iLonRight){
    			/* Satellite is currently overhead */
    			
    			/* Azimuth is undefined, but I guess we will say 0 so that
    			   all the UI bindings concerning this data can still function 
    			   as usual
    			*/
    			curr.SetAzimuth(0.0f);
    			
    		} else if (iLonLeft == iLonRight) {
    			/* On the same vertical axis as satellite */
    			if(iLatLeft > iLatRight){
    				curr.SetAzimuth(180.0f);
    			} else {
    				curr.SetAzimuth(0.0f);
    			}
    		} else {
    			
    			
    			// Theta is the great-circle angle between the terminal and the satellite's
    			// sub-point.
    			double theta = Math.acos(Math.sin(RadLat2)*Math.sin(RadLat1)+Math.cos(RadLat2)*Math.cos(RadLat1)*Math.cos(RadLon2-RadLon1));
    			
    			// Asin only gives -90..90, so the quadrant adjustments below map the result onto
    			// 0..360.
    			curr.SetAzimuth(( float )((Math.asin(Math.cos(RadLat2)*Math.sin(RadLon2-RadLon1)/(Math.sin(theta)))/Math.PI)*180));
    		
    			// Fix azimith
    			if(iLatRight > iLatLeft && iLonRight > iLonLeft){
    				// Done
    			} else if (iLatRight < iLatLeft && iLonRight < iLonLeft){
    				curr.SetAzimuth(180.0f - curr.GetAzimuth());
    			} else if (iLatRight < iLatLeft && iLonRight > iLonLeft){
    				curr.SetAzimuth(180.0f - curr.GetAzimuth());
    			} else if (iLatRight > iLatLeft && iLonRight < iLonLeft){
    				curr.SetAzimuth(360.0f + curr.GetAzimuth());
    			}
    		}
    		
    		double a = 0.0;
    	    /*Radius of earth in kilometers. Use 3956 for miles*/
    	    double R = 6371.0; 
    	    /*Radius above Earth's surface of geo-stationary orbit in km*/
    	    double H = 35786.0; 
    	     
    	    // With the satellite latitude at 0, the central angle satisfies cos a = cos(dLon) *
    	    // cos(lat).
    	    a = Math.acos(Math.cos(RadLon2-RadLon1)*Math.cos(RadLat1));
    	     
    	    
    	    /*Calculate length of vector from sat to subscriber*/
    	    d = Math.sqrt( R*R + (R+H)*(R+H) - 2.0*R*(R+H)*Math.cos(a));
    	     
    	    /*Calculate elevation angle and convert to degrees*/
    	    elev = Math.acos( (R + H)*Math.sin(a)/d) / Math.PI * 180.0;
    		
			curr.SetElevation(( float )(elev));
			
			sats.add(curr);
			
		}
		
		
	}
	
	return sats;
	
}

}
