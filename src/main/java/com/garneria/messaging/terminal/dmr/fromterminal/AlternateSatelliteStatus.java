/*
 * Decodes a report of the current satellite and beam plus an optional sampled satellite, whose IDs
 * and signal level SatelliteCoverage.UpdatedAlternateSatelliteStatus consumes. Bytes 3 and 4 are
 * always read. Each later field is read only when the data array reaches its index, so a short
 * message keeps the field defaults.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class AlternateSatelliteStatus extends FromTerminalMessage {
	
	
	/**
	 * Byte positions within the parsed data array.
	 */
	private int currSatInd = 3;
	private int currBeamInd = 4;

	private int sampleSatInd = 5;
	private int sampleSigLevelInd = 6; //signal level
	private int debounceInd = 9;
	private int chanNumHighInd = 10; //high byte of sample channel number
	private int chanNumLowInd = 11;  //low byte of sample channel number
	private int beamDetsInd = 12;    //beam type and id

	
	//current satellite id
	private int currSatId = 16;

	//current tc beam id
	private int currTCBeamId = 32;

	//Sample satellite ID
	private int sampleSatId = 16;

	//Sample signal level
	private int sampleSigLevel;
	
	//Debounce counter
	private int deBounceCounter;
	
	//Sample channel number
	private int sampleChanNum;

	//Sample TC beam ID
	private int sampleTCBeamId = 32;
	
	//current satellite beam type
	private String currBeamType = "N/A";
	
	//sample satellite beam type
	private String sampleBeamType = "N/A";

	
	public int GetCurrentSatelliteId() {
		return currSatId;
	}

	/**
	 * Defaults to 16 when the message is too short. That value matches no SatelliteCoverage key (0
	 * to 4), so it changes nothing there.
	 */
	public int GetSampleSatelliteId() {
		return sampleSatId;
	}
	
	public int GetSampleSignalLevel() {
		return sampleSigLevel;
	}

	public AlternateSatelliteStatus(IncomingTerminalMessages msg) {
		super(msg);
	}

	@Override
	public void ParseMessageData() {
    	msgActions.add(Action.RequiredInfo);
    	
    	int data[] = parsedMessage.GetData();
    	
    	//Get current satellite information
    	currSatId = data[currSatInd];

    	// The top two bits give the beam type and the low six bits the beam ID. For 0x85, (0x80 >>
    	// 6) = 2 gives "Traffic channel" and 0x85 & 0x3F gives 5. Values 0 and 3 keep "N/A".
    	switch((data[currBeamInd] & 0xC0) >> 6) {
    		case 0x01:
    			currBeamType = "Bulletin board";
    			break;
    		case 0x02:
    			currBeamType = "Traffic channel";
    			break;
    	}
    	
    	currTCBeamId = data[currBeamInd] & 0x3F;

    	//Get sample satellite information
    	if (data.length > sampleSatInd) {
    		sampleSatId = data[sampleSatInd];
    	}
    	
    	if (data.length > sampleSigLevelInd) {
    		sampleSigLevel = data[sampleSigLevelInd];
    	}

    	if (data.length > debounceInd) {
    		deBounceCounter = data[debounceInd];
    	}
    	
    	// Checking the low byte's index (11) also covers the high byte at 10. For bytes 0x01 and
    	// 0x2C the channel number is 256 + 44 = 300.
    	if (data.length > chanNumLowInd) {
    		sampleChanNum = (data[chanNumHighInd] * 256) + (data[chanNumLowInd]);  
    	}
    	
    	if (data.length > beamDetsInd) {
    		switch((data[beamDetsInd] & 0xC0) >> 6) {
    			case 0x01:
    				sampleBeamType = "Bulletin board";
    				break;
    			case 0x02:
    				sampleBeamType = "Traffic channel";
    				break;
    		}
    		
    		sampleTCBeamId = data[beamDetsInd] & 0x3F;
    	}
	}
	
    public String toString()
    {
    	StringBuilder sb = new StringBuilder(super.toString());
    	sb.append("\r\n\tCurrent Satellite ID: ").append(currSatId);
    	sb.append("\r\n\tCurrent Beam Type: ").append(currBeamType);
    	sb.append("\r\n\tCurrent TC Beam ID: ").append(currTCBeamId);

    	sb.append("\r\n\tSample Satellite ID: ").append(sampleSatId);
    	sb.append("\r\n\tSample Signal Level: ").append(sampleSigLevel);
    	sb.append("\r\n\tDebounce Counter: ").append(deBounceCounter);
    	sb.append("\r\n\tSample Channel Number: ").append(sampleChanNum);
    	sb.append("\r\n\tSample Beam Type: ").append(sampleBeamType);
    	sb.append("\r\n\tSample TC Beam ID: ").append(sampleTCBeamId);
    	
    	return sb.toString();
    }
}
