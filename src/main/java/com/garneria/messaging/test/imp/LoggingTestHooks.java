package com.garneria.messaging.test.imp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.terminal.Terminal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Concrete implementation of test hooks that spit data to the sdcard in addition to the logcat.
 */
public class LoggingTestHooks extends LogCatTestHooks implements Runnable
{
	private boolean sdAvailable = false;
	private Hashtable<String, Vector<String>> entries = new Hashtable<String, Vector<String>>();
	private BroadcastReceiver storageState;
	private boolean waiting = false;
	private Thread me;

	/**
	 * Initialize this instance and start the writer thread.
	 */
	public LoggingTestHooks()
	{
		updateSDCardState();
		storageState = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				updateSDCardState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		MessagingService.instance.registerReceiver(storageState, filter);
		me = new Thread(this);
		me.setName("Logging");
		me.start();
	}
	
	@Override
	public void shutdown()
	{
		// Stop listening for storage changes, wake the writer thread and wait for it to finish.
		try
		{
			MessagingService.instance.unregisterReceiver(storageState);
			me.interrupt();
			me.join();
			super.shutdown();
		}
		catch (Exception e)
		{
			// Nothing to do when shutting down fails.
		}
	}
	
	@Override
	@SuppressWarnings("nls")
	protected void output(String msg, String filename)
	{
		super.output(msg, filename);
		
		// Append into the synch list for writing the output.
		String timestamp = new Date(System.currentTimeMillis()).toLocaleString();
		append(timestamp + ": " + msg + "\n", filename);
	}
	
	/**
	 * Add an entry into the lookup for txt files by filename.
	 * <p>
	 * We do this to buffer and reduce impact on the phone from the test hooks.
	 * </p>
	 * @param entry The string to append to the log file.
	 * @param logFilename The string to write to.
	 */
	@SuppressWarnings("nls")
	public synchronized void append(String entry, String logFilename)
	{
		// Append the new entry onto the list for the log file.
		String logFile = Environment.getExternalStorageDirectory() + "/" + logFilename + ".txt";
		Vector<String> curr;
		if (!entries.containsKey(logFile))
		{
			curr = new Vector<String>();
			entries.put(logFile, curr);
		}
		else
		{
			curr = entries.get(logFile);
		}
		
		// Either queue the entry and awake the writer thread, or ditch the oldest entry to save memory.
		if (curr != null && sdAvailable)
		{
			curr.addElement(entry);
			if (waiting)
				this.notify();
		}
		else if (curr.size() > 100)
		{
			// ditch the top entry to free memory so the application doesn't suck up all the
			// device memory keeping track of entries to log.
			curr.remove(0);
		}
	}
	
	/**
	 * Check for the sdcard connect notifications and use them to mask and unmask if we can write or not.
	 * If there is no sdcard we just have the logcat.
	 */
	private synchronized void updateSDCardState()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			sdAvailable = true;
			if (waiting)
				this.notify(); // Job to do, wake up worker thread to do it!
		} 
		else
		{
			sdAvailable = false;
		}
	}
	
	/**
	 * The background thread that keeps writing to the external storage and draining out the queue
	 * of outstanding messages to write.
	 */
	@Override
	@SuppressWarnings("nls")
	public void run()
	{
		while(!Terminal.shuttingDown)
		{
			if (sdAvailable)
			{
				Enumeration<String> currFiles = entries.keys();
				while (currFiles.hasMoreElements())
				{
					String logFile = currFiles.nextElement();
					Vector<String> currWrite = entries.get(logFile);
					if (currWrite.size() > 0)
					{
						FileOutputStream out = null;
						try
						{
							out = new FileOutputStream(new File(logFile), true);
							while (currWrite.size() > 0)
							{
								String higestPriority = currWrite.elementAt(0);
								if (higestPriority != null)
								{
									out.write(higestPriority.getBytes());
								}
								// Drop the entry just written.
								currWrite.remove(0);
							}
							
							Thread.yield();
							
							out.flush();
							Thread.yield();
						}
						catch (Exception e)
						{
							// blocked for some reason, can't help it
						}
						finally
						{
							if (out != null)
							{
								try
								{
									out.close();
								}
								catch (IOException e)
								{
									// Don't care, can't fix
								}
								out = null;
							}
						}
					}
				}
			}
			
			// Sleep until there is more to do; append or a storage change wakes us up.
			synchronized (this)
			{
				waiting = true;
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// Shutting down?
				}
				waiting = false;
			}
		} // While to run in the first place...
	}
}
