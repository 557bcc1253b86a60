package com.garneria.gentest.imp;

import android.util.Log;

import com.garneria.gentest.Hooks;
import com.garneria.logging.LogWriter;

/**
 * The Hooks implementation that Hooks loads by name: every line goes to the logcat and, through
 * LogWriter, to skynetlogs/<application name>.txt on external storage.
 */
public class FileLoggingHooks extends Hooks
{
	private LogWriter writer;
	private String appName;

	@Override
	protected void initInstance(String appName)
	{
		this.appName = appName;
		writer = new LogWriter();
	}

	private void log(int priority, String type, String msg)
	{
		Log.println(priority, appName, msg);
		writer.append(type + ": " + msg, appName);
	}

	@Override
	public void w(String msg)
	{
		log(Log.WARN, LOG_WARN, msg);
	}

	@Override
	public void v(String msg)
	{
		log(Log.VERBOSE, LOG_VERB, msg);
	}

	@Override
	public void uiDebug(String msg)
	{
		log(Log.DEBUG, LOG_UI, msg);
	}

	@Override
	public void i(String msg)
	{
		log(Log.INFO, LOG_INFO, msg);
	}

	@Override
	public void e(String msg)
	{
		log(Log.ERROR, LOG_ERROR, msg);
	}

	@Override
	public void d(String msg)
	{
		log(Log.DEBUG, LOG_DEBUG, msg);
	}

	@Override
	public void browserRequest(Object arg) throws Exception
	{
		log(Log.DEBUG, LOG_UI, "Browser request: " + arg);
	}

	@Override
	public void browserReady(Object browserWin, Object debugAndIsLoginPageFlag)
	{
		log(Log.DEBUG, LOG_UI, "Browser ready: " + debugAndIsLoginPageFlag);
	}

	@Override
	public void browserLoadFailed(Object browserWin)
	{
		log(Log.WARN, LOG_UI, "Browser load failed");
	}
}
