/*
 * Decodes a battery report into flags and a voltage and packages them as a Battery status item.
 * Byte 3 holds threshold flags, and bytes 4 and 5 hold the voltage in thousandths of a volt.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class BatteryStatus extends FromTerminalMessage {
	private static final int statusMapInd = 3;
	private static final int voltageHighInd = 4;
	private static final int voltageLowInd = 5;
	
	
	private boolean lastReadingUsed = false;
	private boolean aboveUpperThreshold = false;
	private boolean belowLowerThreshold = false;
	private float voltage = 0;

	public BatteryStatus(IncomingTerminalMessages msg) {
		super(msg);
	}

	@Override
	public void ParseMessageData() {
    	msgActions.add(Action.RequiredInfo);
    	
    	int data[] = parsedMessage.GetData();
    	int statusMap = data[statusMapInd];
    	
    	if (statusMap != 0x00) {
    		// Bit 0x10 sets lastReadingUsed, 0x04 the above-upper flag and 0x02 the below-lower
    		// flag. Flags are only ever set, never cleared, within one parse.
    		if ((statusMap & 0x10) >> 4 == 1) {
    			lastReadingUsed = true;
    		}
    		
    		if ((statusMap & 0x04) >> 2 == 1) {
    			aboveUpperThreshold = true;
    		}
    		
    		if ((statusMap & 0x02) >> 1 == 1) {
    			belowLowerThreshold = true;
    		}
    	}
    	
    	// High byte times 256 plus low byte, then divided by 1000. Bytes 0x0C and 0xE4 give 3300,
    	// shown as 3.3 V.
    	voltage = (data[voltageHighInd] * 256) + data[voltageLowInd];
    	voltage = voltage / 1000;
    	
    	statusUpdate  = new StatusItem(StatusItem.Type.Battery);
    	
    	// A breach of either threshold makes the level Warning. The description then states each
    	// threshold separately.
    	if ((aboveUpperThreshold) || (belowLowerThreshold)) {
            statusUpdate.SetStatusLevel(StatusItem.Level.Warning);
            statusUpdate.SetShortText("Check battery status");
    	} else {
            statusUpdate.SetStatusLevel(StatusItem.Level.OK);
            statusUpdate.SetShortText("Battery functioning normally");    		
    	}
    	
        statusUpdate.AppendValueToDescription("Voltage", voltage, "V");
       
        if (aboveUpperThreshold) {
            statusUpdate.AppendToDescription("Currently above upper threshold");
        } else {
            statusUpdate.AppendToDescription("Currently within upper threshold");
        }
        
        if (belowLowerThreshold) {
            statusUpdate.AppendToDescription("Currently below lower threshold");
        } else {
            statusUpdate.AppendToDescription("Currently within lower threshold");
        }

        
    	msgActions.add(Action.UpdateStatus);
	}

}
