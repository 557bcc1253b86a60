/*
 * Decodes a hardware version report from the terminal. It reads a two-byte boot firmware number
 * and a hardware code from the parsed data, maps the code to a model family and name, and
 * publishes the name as a status item. RequiredInfo is queued before UpdateStatus.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class HardwareVersion extends FromTerminalMessage {

	final private static int bootFmHighInd = 3;
	final private static int bootFmLowInd = 4;
	final private static int hardwareInd = 5;
	private int bootFirmware;
	private HardwareType hardwareType;
	private String terminalModel;

	public enum HardwareType {
		DMR200,
		DMR800
	};
	
	public int GetBootFirmware() {	return bootFirmware;	}
	public HardwareType GetType() {	return hardwareType;	}
	public String GetTerminalModel() { return terminalModel; }
	
	public HardwareVersion(IncomingTerminalMessages msg) {
		super(msg);
		this.hardwareType = HardwareType.DMR200;
		this.terminalModel = "Unknown";
	}
	
	public void ParseMessageData() {
		int[] data = parsedMessage.GetData();
		// Big-endian pair: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
		bootFirmware = data[bootFmHighInd] * 256 + data[bootFmLowInd];

		int hwVal = data[hardwareInd];
		// A code not listed here, such as 7, keeps the constructor defaults: type DMR200 with
		// model text "Unknown".
		switch (hwVal) {
			case 2:
			case 4:
			case 255:
			case 12:
			case 29:
			case 28:
				hardwareType = HardwareType.DMR200;
				terminalModel = "DMR-200";
				break;
			case 0x20:
			case 0x21:
			case 0x22:
			case 0x24:
				hardwareType = HardwareType.DMR800;
				terminalModel = "DMR-800";
				break;
		}

       	// This order is the order callers see from GetMessageActions.
       	msgActions.add(Action.RequiredInfo);
       	statusUpdate = new StatusItem(StatusItem.Type.HardwareVersion, StatusItem.Level.OK);
       	statusUpdate.SetShortText(terminalModel);
       	statusUpdate.AppendValueToDescription("Model", terminalModel);
       	msgActions.add(Action.UpdateStatus);
	}
}
