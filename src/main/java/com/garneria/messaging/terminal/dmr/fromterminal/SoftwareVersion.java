/*
 * Reads the API version and two firmware bytes from a software version reply, decoding the
 * firmware differently for the two hardware types in the terminal configuration, then queues a
 * software version status item with a dotted version string and its parts.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.DMRTerminal;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 *  Get / Set command reply for software version
 */
public class SoftwareVersion extends FromTerminalMessage
{

	/* Local message indexes */
	private static final int apiVersInd = 3;
	private static final int firmHighInd = 4;
	private static final int firmLowInd = 5;
	
	// Local message fields
	private int apiVersion = 0;
	private int firmwareMajor = 0;
	private int firmwareMinor = 0;
	private int firmwarePatchNo = 0;
	private String firmware;
	
	public int GetApiVersion()
	{
		return apiVersion;
	}
	
	public int GetFirmwareMajor()
	{
		return firmwareMajor;
	}
	
	public int GetFirmwareMinor()
	{
		return firmwareMinor;
	}
	
	public int GetFirmwarePatchNumber()
	{
		return firmwarePatchNo;
	}
	
	public String getFirmware(){
		return this.firmware;
	}
	
	/**
	 * Creates the instance
	 */
	public SoftwareVersion(IncomingTerminalMessages msg)
	{
		super(msg);
	}
	
	@Override
	public void ParseMessageData()
	{
		int[] data = parsedMessage.GetData();
		
		apiVersion = data[apiVersInd];

		int firmwareVal;
		
		/* Note: 200W returns firmware in hex format:
		 *  - Need to handle 800 and 200 separately due to this */
		if (DMRTerminal.config.GetHardwareVersion().GetType() ==  HardwareVersion.HardwareType.DMR800 )
		{
			// The 16-bit value is read as decimal digits padded to four: first digit major, next
			// two minor, last patch, so 1234 gives 1.23.4 and 56 becomes "0056", shown as 0.5.6.
			firmwareVal = (data[firmHighInd] * 256) + data[firmLowInd];
			String fm = Integer.toString(firmwareVal);
			// Pad with leading zeros to four digits
			for ( int i = fm.length(); i < 4 ; i++ )
				fm = "0" + fm;
	
			firmwareMajor = Integer.parseInt(fm.substring(0, 1));
			firmwareMinor = Integer.parseInt(fm.substring(1, 3));
			firmwarePatchNo = Integer.parseInt(fm.substring(3, 4));
			StringBuffer sb = new StringBuffer();
			sb.append(firmwareMajor);
			sb.append('.');
			sb.append(firmwareMinor);
			sb.append('.');
			sb.append(firmwarePatchNo);
			
			firmware = sb.toString();								
		}
		else if (DMRTerminal.config.GetHardwareVersion().GetType() == HardwareVersion.HardwareType.DMR200 ) 
		{
			// -1 marks that this hardware has no patch number, so the description later skips it.
			firmwarePatchNo = -1;
			
			// Each byte's hex digits are read as decimal, so bytes 0x02 and 0x15 give 2.15; a byte
			// containing a hex letter makes parseInt throw NumberFormatException.
			String fmMajor = Integer.toHexString(data[firmHighInd]);
			String fmMinor = Integer.toHexString(data[firmLowInd]);
			
			firmwareMajor = Integer.parseInt(fmMajor);
			firmwareMinor = Integer.parseInt(fmMinor);
			
			StringBuffer sb = new StringBuffer();
			sb.append(firmwareMajor);
			sb.append('.');
			sb.append(firmwareMinor);
			
			firmware = sb.toString();
		}

		// This works for both 800W and 200W devices
		msgActions.add(Action.RequiredInfo);
		// For any other hardware type the version fields keep their zero defaults and firmware
		// stays null when passed as the short text.
		statusUpdate = new StatusItem(StatusItem.Type.SoftwareVersion, StatusItem.Level.OK);
		statusUpdate.SetShortText(firmware);
		statusUpdate.AppendToDescription("Firmware Info:");
		statusUpdate.AppendValueToDescription("Major", firmwareMajor);
		statusUpdate.AppendValueToDescription("Minor", firmwareMinor);
		if ( firmwarePatchNo != -1 )
			statusUpdate.AppendValueToDescription("Patch No.", firmwarePatchNo);
		
		msgActions.add(Action.UpdateStatus);
	}
}
