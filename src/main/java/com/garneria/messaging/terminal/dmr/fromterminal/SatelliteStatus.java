/*
 * Decodes the terminal's satellite status report into a satellite status item without touching any
 * stored message. Fixed bytes carry the satellite id, a flag bitmap, line-of-sight and AORS state
 * and signal quality; later bytes for beam, channel, SID and PSN are read only when the report is
 * long enough, so shorter reports keep the field defaults. The line-of-sight and signal results
 * then pick the item's level and short text, and every decoded value is appended to its
 * description before a status update is queued.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Use information from the satellite status for status update, but
 * will not provide progress / to result for any individual message
 */
public class SatelliteStatus extends FromTerminalMessage
{

	/* Local message indexes */
	private static final int currSatInd = 3;
	private static final int statusBitmapInd = 4;
	private static final int satSelInd = 5;
	private static final int currSatSigInd = 6;		
	private static final int beamInd = 7;
	private static final int chanNumHighInd = 8;
	private static final int chanNumLowInd = 9;
	private static final int sidInd = 10;
	private static final int psnInd = 11;
	
	// Local message fields
	private int satId = 16;
	private boolean blockage = false;
	private boolean cachedGPSavail = false;
	private boolean backgroundSNRMonitor = false;
	private boolean unitInSatLimits = false;
	private boolean gpsPosAvail = false;
	private boolean AORS = false;

	private int numSats = 0;

	private String beamType = "N/A";
	private String sigQuality = "N/A";
	private String AORSstate = "N/A";
	private String losState = "N/A";

	private int beamId = 32;	// Invalid entry
	private int chanNum = 0;
	private int sid = 0;
	private boolean tcMode = false;
	private int psn = 0;
	
	public int GetSatelliteId()
	{
		return satId;
	}

	/**
	 * Create message object from incoming message
	 */
	public SatelliteStatus(IncomingTerminalMessages msg)
	{
		super(msg);
	}

	@Override
	public void ParseMessageData()
	{
		// Action will not have any change in message state but will have status update
		msgActions.add(Action.RequiredInfo);
		int[] data = parsedMessage.GetData();

		satId = data[currSatInd];
		int statusbm = data[statusBitmapInd];
		
		// Bits 6, 5, 3, 2, 1 and 0 are read as flags; bits 7 and 4 are ignored.
		if((statusbm & 0x40) >> 6 == 1)
			blockage = true;
		if((statusbm & 0x20) >> 5 == 1)
			cachedGPSavail = true;
		if((statusbm & 0x08) >> 3 == 1)
			backgroundSNRMonitor = true;
		if((statusbm & 0x04) >> 2 == 1)
			unitInSatLimits = true;
		if((statusbm & 0x02) >> 1 == 1)
			gpsPosAvail = true;
		if((statusbm & 0x01) == 1)
			AORS = true;
		
		int satSelect = data[satSelInd];
		// The top three bits give the satellite count, so it ranges from 0 to 7.
		numSats = (satSelect & 0xE0) >> 5;
		
		boolean losOk = false;
		
		// Only code 0 counts as clear line of sight; code 3 leaves losOk false and the state text
		// "N/A".
		switch((satSelect & 0x18) >> 3)
		{
			case 0:
				losOk = true;
				losState = "Current beam is unobstructed"; break;
			case 1:
				losState = "Current beam is obstructed"; break;
			case 2:
				losState = "All beams obstructed"; break;
		}

		// Codes 6 and 7 keep the "N/A" AORS text.
		switch(satSelect & 0x07)
		{
			case 0:
				AORSstate = "Tracking TC/Idle"; break;
			case 1:
				AORSstate = "Processing GPS Info"; break;
			case 2:
				AORSstate = "Measuring BB SNR"; break;
			case 3:
				AORSstate = "Acquiring BB"; break;
			case 4:
				AORSstate = "Measuring TC SNR"; break;
			case 5:
				AORSstate = "Acquiring TC"; break;
		} 
		
		boolean sigStatusOk = true;
		boolean sigStatusWarn = false;
		
		// Only the low two bits are used, so every value hits a case; signal counts as OK only for
		// 2 and 3, while 1 is flagged as a warning.
		switch(data[currSatSigInd] & 0x03)
		{
			case 0:
				sigStatusOk = false;
				sigQuality = "No signal";
				break;
			case 1:
				sigStatusWarn = true;
				sigStatusOk = false;
				sigQuality = "Poor"; break;
			case 2:
				sigQuality = "Acceptable"; break;
			case 3:
				sigQuality = "Very good"; break;
		}

		if (data.length > beamInd)
		{
			switch((data[beamInd] & 0xC0) >> 6)
			{
				case 1:
					beamType = "Bulletin board";
					break;
				case 2:
					beamType = "Traffic channel";
					break;
			}
			// The low six bits give the beam id, 0 to 63, replacing the default of 32.
			beamId = data[beamInd] & 0x3F;
		}

		// Checking the low index also covers the high byte, which sits just before it.
		if (data.length > chanNumLowInd)
			chanNum = (data[chanNumHighInd] * 256) + data[chanNumLowInd];
		
		if (data.length > sidInd)
			sid = data[sidInd];
		
		if (data.length > psnInd)
		{
			// The top bit sets traffic channel mode and the low nibble gives the PSN, 0 to 15;
			// bits 4 to 6 are ignored.
			if((data[psnInd] & 0x80) >> 7 == 1)
				tcMode = true;
			psn = data[psnInd] & 0x0F;
		}
		
		statusUpdate = new StatusItem(StatusItem.Type.SatStatus);
		
		// Decide status level
		if(losOk == true && sigStatusOk == true && sigStatusWarn == false)
		{
			statusUpdate.SetStatusLevel(StatusItem.Level.OK);
			statusUpdate.SetShortText("Clear line of sight with " + sigQuality + " signal");
		}
		else if(losOk == false && sigStatusOk == true && sigStatusWarn == false)
		{
			statusUpdate.SetStatusLevel(StatusItem.Level.Warning);
			statusUpdate.SetShortText(losState + " with " + sigQuality + " signal");
		}
		else if(sigStatusWarn == true)
		{
			statusUpdate.SetStatusLevel(StatusItem.Level.Warning);
			statusUpdate.SetShortText(sigQuality + " signal");
		}
		else if(sigStatusOk == false)
		{
			statusUpdate.SetStatusLevel(StatusItem.Level.Error);
			statusUpdate.SetShortText(sigQuality + " signal");
		}
		else
		{
			MessagingService.hooks.ErrorMessage("Unhandled case for setting status level:\r\n\r\n" + this.toString());
		}

		statusUpdate.AppendValueToDescription("Satellite ID", satId);
		statusUpdate.AppendValueToDescription("Number of Satellites in view", numSats);
		statusUpdate.AppendValueToDescription("GPS position available", gpsPosAvail);
		
		statusUpdate.AddLineBreak();
		
		statusUpdate.AppendValueToDescription("Line of sight state", losState);
		statusUpdate.AppendValueToDescription("AORS state", AORSstate);
		statusUpdate.AppendValueToDescription("Signal quality", sigQuality);
		statusUpdate.AppendValueToDescription("Beam type", beamType);
		
		statusUpdate.AddLineBreak();
		
		statusUpdate.AppendValueToDescription("Blockage", blockage);
		statusUpdate.AppendValueToDescription("Cached GPS available", cachedGPSavail);
		statusUpdate.AppendValueToDescription("Background SNR Monitor", backgroundSNRMonitor);
		statusUpdate.AppendValueToDescription("Unit inside satellite limits", unitInSatLimits);
		statusUpdate.AppendValueToDescription("AORS", AORS);

		msgActions.add(Action.UpdateStatus);
	}
}
