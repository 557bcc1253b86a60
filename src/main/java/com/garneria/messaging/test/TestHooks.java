package com.garneria.messaging.test;

import com.garneria.messaging.StatusItem;

/**
 * Test hooks that can stay in release builds and allow test information to be gathered from the target device.
 * 
 * Included are Loggers that can be left in place.  They are stubbed out
 * by this base class so no harm is done to anyone's phone.
 * 
 */
public abstract class TestHooks
{
	/**
	 * Initialize the delegate.
	 * @return A delegate that writes output to the android logcat system, writes to the sdcard, or noop version that does nothing
	 */
	@SuppressWarnings("nls")
	public static final TestHooks init()
	{
		TestHooks hooks = null;
		
		// sd card writer first.  It also writes to the logcat, so it does a superset of what the logcat version does.
		{
			try
			{
				Class<?> loggingClass = Class.forName("com.garneria.messaging.test.imp.LoggingTestHooks");
				hooks = (TestHooks)loggingClass.newInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// now the logcat only version.
		if (hooks == null)
		{
			try
			{
				Class<?> logCatClass = Class.forName("com.garneria.messaging.test.imp.LogCatTestHooks");
				hooks = (TestHooks)logCatClass.newInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// All else fails, noop version
		if (hooks == null)
		{
			hooks = new TestHooks()
			{
			};
		}
		
		return hooks;
	}
	/**
	 * Run shutdown calls; for the logging this waits for the background writer thread.
	 */
	public void shutdown()
	{
		
	}
	
	/**
	 * A message indicating something that happened that is bad.
	 * @param msg Message indicating what went wrong.
	 */
	public void ErrorMessage(String msg) { ErrorMessage(msg, null); }
	
	/**
	 * A message indicating something that happened that is bad.
	 * @param msg Message indicating what went wrong.
	 * @param e An Exception that occurred.
	 */
    public void ErrorMessage(String msg, Exception e) { }

    /**
     * Status updates.
     * @param item The status item to dump to the extended debug file.
     */
	public void StatusUpdates(StatusItem item) { }
	
	/**
	 * General debug information and trace.
	 * @param msg The debug message to record.
	 */
	public void DebugMessage(String msg) { }
	
	/**
	 * Dump of the serial port messages we RECEIVE.
	 * 
	 * @param msg The string to output
	 */
	public void LogIncomingSerial(String msg) { }
	
	/**
	 * Dump of the serial port messages we SEND.
	 * 
	 * @param msg The string to output
	 */
	public void LogOutgoingSerial(String msg) { }
	
	/**
	 *  Incoming terminal messages.  Stored with the various other traces for order.
	 *  
	 * @param msg The string to output
	 */
	public void LogIncomingTerminalMessage(String msg)  { }
	
	/**
	 * Keep internal record of raw NMEA.
	 * 
	 * @param msg
	 */
	public void LogNMEA(String msg) { }
	
	/**
	 * Debugging the position processor...
	 * 
	 * @param msg
	 */
	public void PositionProcessorDebug(String msg) { }
}
