package com.garneria.messaging.test.imp;

import android.util.Log;

import com.garneria.messaging.StatusItem;
import com.garneria.messaging.test.TestHooks;

/**
 * Simple implementation of the Test Hooks.  Sends all the different messages
 * to the Logcat system using different strings so they can be searched.
 * 
 *
 */
public class LogCatTestHooks extends TestHooks
{
	/** 
	 * All output is bunched together with one of these names so they can be filtered 
	 * in the logcat.
	 */
	protected static final String errorMessages         = "STMerrorMessages"; //$NON-NLS-1$
	protected static final String statusUpdates         = "STMstatusUpdates"; //$NON-NLS-1$
	protected static final String debugMessages         = "STMdebugMessage";  //$NON-NLS-1$
	protected static final String incomingSerial        = "STMincomingSerial"; //$NON-NLS-1$
	protected static final String outgoingSerial        = "STMoutgoingSerial"; //$NON-NLS-1$
	protected static final String incomingTerminal      = "STMincomingTerminalMsg"; //$NON-NLS-1$
	protected static final String rawNmea               = "STMrawNMEA"; //$NON-NLS-1$
	protected static final String positionDebug         = "STMPositionProcessorDebug"; //$NON-NLS-1$

	@Override
	public void shutdown()
	{
		// not relavant to the logcat
	}
	
	@Override
	public void ErrorMessage(String msg, Exception e)
	{
		if (e == null)
			output(msg, errorMessages);
		else
			output(msg + ": " + e.getClass().getName() + " - " + e.getMessage(), errorMessages); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void StatusUpdates(StatusItem val)
	{
		output(val.toString() + "\r\n================================================================\r\n", statusUpdates); //$NON-NLS-1$
		output(StatusItem.LevelAsString(val.GetStatusLevel()) + "' status update of type " + StatusItem.TypeAsString(val.GetType()), debugMessages); //$NON-NLS-1$
	}
	
	@Override
	public void DebugMessage(String msg)
	{
		output(msg, debugMessages); 
	}
	
	@Override
	public void LogIncomingSerial(String msg)
	{
		output("rx: " + msg, incomingSerial); //$NON-NLS-1$
	}
	
	@Override
	public void LogOutgoingSerial(String msg)
	{
		output("tx: " + msg, outgoingSerial); //$NON-NLS-1$
	}
	
	@Override
	public void LogIncomingTerminalMessage(String msg)
	{
		output(msg, incomingTerminal);
	}
	
	@Override
	public void LogNMEA(String msg)
	{
		output(msg, rawNmea);
	}
	
	@Override
	public void PositionProcessorDebug(String msg)
	{
		output(msg, positionDebug);
	}
	
	@SuppressWarnings("nls")
	protected void output(String msg, String filename)
	{
		if (msg == null || filename == null)
			return;
		
		if (filename.equals(errorMessages))
		{
			Log.w(filename, msg);
		}
		else if (filename.equals(statusUpdates))
		{
			Log.d(filename, msg);
		}
		else if (filename.equals(debugMessages))
		{
			Log.v(filename, msg);
		}
		else if (filename.equals(incomingSerial))
		{
			Log.d(filename, msg);
		}
		else if (filename.equals(outgoingSerial))
		{
			Log.d(filename, msg);
		}
		else if (filename.equals(incomingTerminal))
		{
			Log.d(filename, msg);
		}
		else if (filename.equals(rawNmea))
		{
			Log.v(filename, msg);
		}
		else if (filename.equals(positionDebug))
		{
			Log.v(filename, msg);
		}
	}
}
