/*
 * Forwards manager callbacks to a Terminal, skipping them while it shuts down.
 */
package com.garneria.messaging.serialcomms;

import com.garneria.messaging.terminal.Terminal;

public class SerialReader implements SerialDataReader
{
	public Terminal instance;
	
	public void SerialDataRead(int[] rawData)
	{
		if(!instance.isShuttingDown())
		{
			instance.ProcessIncomingSerialData(rawData);
		}		
	}
	
	public void SerialDataDisconnected(String reason)
	{				
		if(Terminal.GetInstance().GetReader() != null)
		{
			Terminal.GetInstance().ResettingInstance();
		}
        
		// After resetting the singleton Terminal when it has a reader, this reader is pointed at a
		// fresh Terminal.
		instance = new Terminal();		
	}

	@Override
	public void SendConnectionCheck()
	{
		if(!instance.isShuttingDown())
		{
			instance.SendConnectionCheck();
		}		
	}
}
