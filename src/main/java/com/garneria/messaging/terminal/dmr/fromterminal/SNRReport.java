/*
 * Converts the terminal's signal-to-noise report into a signal status item: the status byte sets
 * the text and level, two bytes give the SNR in dB and an optional trailing byte names the beam
 * type, after which a status update is queued.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

/**
 * Parse out the status from the SNR Report
 */
public class SNRReport extends FromTerminalMessage
{

	/* Local message indexes */
	private static final int statusInd = 3;
	private static final int snrHighInd = 4;
	private static final int snrLowInd = 5;
	private static final int beamTypeInd = 6;
	
	// Local message fields
	private String beamType = "N/A";
	private String status = "N/A";
	private float value = 0f;

	/**
	 * Creates the instance
	 */
	public SNRReport(IncomingTerminalMessages msg)
	{
		super(msg);
	}

	@Override
	public void ParseMessageData()
	{
		msgActions.add(Action.RequiredInfo);
		statusUpdate = new StatusItem(StatusItem.Type.SignalStatus);

		int[] data = parsedMessage.GetData();
		
		// Status is the byte above the command id
		switch(data[statusInd])
		{
			// Status 0, or any value above 2, keeps the "N/A" text and sets no level.
			case 0:
				// No signal
				break;
			case 1:
				status = "Poor";
				statusUpdate.SetStatusLevel(StatusItem.Level.Warning);
				break;
			case 2:
				status = "Good";
				statusUpdate.SetStatusLevel(StatusItem.Level.OK);
				break;
		}
			
		// Integer division happens before the float conversion, so fractions are dropped: high 1
		// and low 32 give 288 / 16 = 18 dB.
		value = ((256 * data[snrHighInd]) + data[snrLowInd]) / 16;
		
		if (data.length > beamTypeInd)
		{
			switch(data[beamTypeInd])
			{
				case 1:
					beamType = "Bulletin board";
					break;
				case 2:
					beamType = "Traffic channel";
					break;
			}
		}
		
		statusUpdate.SetShortText("Signal status is " + status);
		statusUpdate.AppendValueToDescription("Signal-To-Noise Ratio", value, "dB");
		statusUpdate.AppendValueToDescription("Beam type", beamType);
		msgActions.add(Action.UpdateStatus);
	}
}
