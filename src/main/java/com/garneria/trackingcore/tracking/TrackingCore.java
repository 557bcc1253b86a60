/*
 * Runs the tracking service's main background thread, which loops sending position reports at the
 * configured interval and reacts to new configuration. It also handles the nightly sleep window:
 * it schedules the sleep, asks the user through broadcasts, sets a wake-up alarm and shuts down.
 * Static flags such as shuttingDown, configUpdated, inDuress and shutdownMode are shared with the
 * receivers, timers and server-response handling here, and wakeup() interrupts the loop's sleep so
 * they are acted on at once. A one-integer file records the sleep or stopped state so it survives
 * a restart, and a receiver swaps the position manager between internal and external feeds.
 */
package com.garneria.trackingcore.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.tracking.upload.FileUpload;
import com.garneria.trackingcore.tracking.upload.UploadQueue;
import com.garneria.trackingcore.util.Config;
import com.garneria.trackingcore.util.Constants;
import com.garneria.trackingcore.util.Device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingCore extends Thread {
	/**
	 * Checked by the loop condition in run(); the teardown at the end of run() only happens once
	 * this becomes true.
	 */
	public static boolean shuttingDown = false;
	/**
	 * Created lazily by postUpload() or by the loop when the config allows the camera, and set
	 * back to null when it does not.
	 */
	public static UploadQueue uploads;
	
	public static boolean gotConfig;
	/**
	 * Set by processServerResponse() and cleared by the loop, which then reapplies upload, sleep
	 * and device-name settings instead of sending a report on that pass.
	 */
	public static boolean configUpdated;
	
	/**
	 * While true, no sleep shutdown starts and the loop waits primaryDuress minutes instead of
	 * primaryReport.
	 */
	public static boolean inDuress;
	public static boolean sentDuress;
	public static boolean testDuress;
	
	public static PositionManager position;
	
	/**
	 * Paired with sleepTimerDue: both describe the single pending sleep-start timer, and every
	 * path that cancels or drops the timer also clears the due date.
	 */
	public Timer sleepBeginTimer = null;
	public Date sleepTimerDue = null;
	public BroadcastReceiver sleepPrompt;
	public static boolean sendSleepOverride;
	public static boolean wokenFromSleep;
	/**
	 * Holds Constants.SHUTDOWN_NULL until shutdown() records a mode; any other value makes each
	 * loop pass save the tracking state.
	 */
	public static int shutdownMode;
	
	public static String hudPin;
	public static boolean hudLoggedIn = false;
	
	/**
	 * Resets every static flag to its starting value and drops the upload queue. Because the
	 * method is static, setName renames the calling thread, not a TrackingCore instance.
	 */
	public static void init()
	{
		Thread.currentThread().setName("TrackingCore");
		
		TrackingCore.shutdownMode = Constants.SHUTDOWN_NULL;
		TrackingCore.shuttingDown = false;
		TrackingCore.gotConfig = false;
		TrackingCore.configUpdated = false;
		TrackingCore.inDuress = false;
		TrackingCore.sentDuress = false;
		TrackingCore.testDuress = false;
		
		TrackingCore.uploads = null;
		
		TrackingCore.sendSleepOverride = false;
		TrackingCore.wokenFromSleep = false;
	}
	
	/**
	 * Only records the mode and interrupts the loop. The next pass sees a mode other than
	 * SHUTDOWN_NULL and saves state; with SHUTDOWN_SLEEP the saved state is sleep.
	 */
	public void shutdown(final int mode)
	{
		TrackingCore.shutdownMode = mode;
		wakeup();
	}
	
	/**
	 * Creates the queue on first use. It does not wake the loop, so the upload waits for the next
	 * pass unless something else calls wakeup().
	 */
	public void postUpload(final String identifier, final int jobId)
	{
		if(uploads == null)
		{
			uploads = new UploadQueue();
		}
		
		uploads.append(new FileUpload(identifier, jobId));
	}
	
	/**
	 * An interrupt cuts short the loop's sleep. If the thread is not sleeping, the interrupt flag
	 * stays set and its next sleep() throws at once, so the wake-up is not lost.
	 */
	public void wakeup()
	{
		TrackingService.getHooks().reportTimerRun();
		this.interrupt();
	}
	
	/**
	 * Does something only for responses that start with CONFIG. It applies the config, then sends
	 * a GET describing this device and build to the configured host. Only a reply that
	 * validateServerResponse() accepts sets gotConfig and configUpdated and wakes the tracking
	 * thread. Any exception, such as a failed request, is swallowed and leaves both flags
	 * unchanged.
	 */
	public static void processServerResponse(final String response, final boolean duress)
	{
		if(response != null && response.startsWith("CONFIG"))
		{
			Config.applyAppConfig(response, duress);
			
			StringBuffer confUrl = new StringBuffer();
			confUrl.append(Config.host);
			confUrl.append("/d.php?id=");
			confUrl.append(Device.deviceId);
			confUrl.append("&configId=");
			confUrl.append(Config.configId);
			confUrl.append("&tz=");
			// getRawOffset() is in milliseconds and leaves out daylight saving, so for example
			// UTC+10 gives 36000000/1000/60 = 600 minutes.
			confUrl.append(TimeZone.getDefault().getRawOffset()/1000/60);
			confUrl.append("&b=");
			confUrl.append(URLEncoder.encode("reachgps"));
			confUrl.append("&v=");
			confUrl.append(URLEncoder.encode("2_0_7"));
			confUrl.append("&man=");
			confUrl.append(URLEncoder.encode(Build.MANUFACTURER));
			confUrl.append("&pf=android");
			confUrl.append("&m=");
			confUrl.append(URLEncoder.encode(Build.MODEL));
			confUrl.append("&sv=");
			confUrl.append(URLEncoder.encode(Build.VERSION.RELEASE));
			confUrl.append("&nt=");
			TelephonyManager telMan = (TelephonyManager)TrackingService.instance.getSystemService(Context.TELEPHONY_SERVICE);
			// Phone types other than CDMA and GSM are all reported as none.
			switch(telMan.getPhoneType())
			{
			case TelephonyManager.PHONE_TYPE_CDMA:
				confUrl.append("CDMA");
				break;
				
			case TelephonyManager.PHONE_TYPE_GSM:
				confUrl.append("GSM");
				break;
				
			default:
				confUrl.append("none");
				break;
			}
			
			confUrl.append("&nn=");
			confUrl.append(URLEncoder.encode(telMan.getNetworkOperatorName()));
			
			try
			{
				String result = DataTransfer.doHttpGet(confUrl.toString());
				if(validateServerResponse(result) == true)
				{
					TrackingCore.gotConfig = true;
					TrackingCore.configUpdated = true;
					TrackingService.tracking.wakeup();
				}
			} catch(final Exception ex) {}
		}				
	}

	/**
	 * Null or FAIL in any letter case gives false; any other string gives true, even when it
	 * matches none of the prefixes. For example, J3 calls alertNewJobs(3), while a bare J is too
	 * short to dispatch but still returns true. A non-numeric tail after J or M makes parseInt
	 * throw NumberFormatException to the caller.
	 */
	public static boolean validateServerResponse(final String resp)
	{
		if(resp != null && resp.compareToIgnoreCase("FAIL") != 0)
		{
			if(resp.startsWith("J") && resp.length() >= 2)
			{
				Broadcaster.alertNewJobs(Integer.parseInt(resp.substring(1)));
			}
			else if(resp.startsWith("M") && resp.length() >= 2)
			{
				Broadcaster.alertNewMessage(Integer.parseInt(resp.substring(1)));
			}
			else if(resp.startsWith("REFRESH"))
			{
				Broadcaster.doBroadcast("com.garneria.sattrack.broadcasts.ACTION_REFRESH_BROWSER");
			}
			else if(resp.startsWith("OK:GPS:"))
			{
				// Passes on everything after the seven-character OK:GPS: prefix.
				Config.applyGPSConfig(resp.substring(7));
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Equal start and end strings mean no sleep window. Otherwise the HHMM start time decides
	 * between three actions: schedule a timer, keep the current one, or begin the sleep prompt at
	 * once. Hours are compared in GMT. Paths that schedule or keep a timer return early. Only the
	 * no-window and already-passed paths reach the reset at the end.
	 */
	public synchronized void startSleepModeTimer()
	{
		if(Config.secondaryStart.compareTo(Config.secondaryEnd) == 0)
		{
			TrackingService.getHooks().detailedDebugMessage("Setting wokenFromSleep to false");
			TrackingCore.wokenFromSleep = false;
		}
		else
		{
			TrackingService.getHooks().detailedDebugMessage("running startSleepModeTimer");
			
			// Assumes secondaryStart holds at least four digits, HHMM.
			int startHour = Integer.parseInt(Config.secondaryStart.substring(0, 2));
			int startMin = Integer.parseInt(Config.secondaryStart.substring(2, 4));
			
			GregorianCalendar currentDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			currentDate.clear(Calendar.SECOND); currentDate.clear(Calendar.MILLISECOND);
			
			//Seconds are cleared so that a few seconds of delay don't push the
			//current time past the configured start time.
			
			TrackingService.getHooks().detailedDebugMessage("Start time: " + startHour + ":" + startMin);
						
			int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
			int currentMin = currentDate.get(Calendar.MINUTE);
				
			// False means the start is later today. For example, start 22:30 at 21:10 gives false
			// and a timer is set, while start 22:30 at 22:45 gives true. A current hour of 0 with
			// a start hour of 23 also counts as already passed.
			boolean startMorning = !(startHour >= currentHour && (currentHour != 0 || startHour != 23) && (startHour != currentHour || startMin > currentMin));
			
			if(startMorning == false)
			{
				TrackingService.getHooks().detailedDebugMessage("Time to start sleep is sometime in the future");
				
				GregorianCalendar startCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
				startCalendar.set(Calendar.MINUTE, startMin);
				startCalendar.clear(Calendar.SECOND); startCalendar.clear(Calendar.MILLISECOND);
				
				TrackingService.getHooks().detailedDebugMessage("Start due: " + startCalendar.getTime().toLocaleString());
	
				// With no earlier due date there is nothing to compare, so the code goes straight
				// to scheduling.
				if(sleepTimerDue != null) 
				{
					if(startCalendar.getTime().equals(sleepTimerDue) == true)
					{
						//Time for sleep hasn't changed so leave this timer alone
						
						TrackingService.getHooks().detailedDebugMessage("Time to start sleep hasn't changed - leave the timer going as is");
						return;  
					}
					else
					{								
						if(startCalendar.getTime().after(currentDate.getTime()) == true)
						{
							if(sleepBeginTimer != null) 
							{								
								long startMills = startCalendar.getTimeInMillis();
								long curMills = currentDate.getTimeInMillis();
								
								long diff = startMills - curMills;
								TrackingService.getHooks().detailedDebugMessage("Time to start changed (diff: " + diff + ")");
								
								// 300000 ms is five minutes. For example, a new start 3 minutes
								// away gives diff 180000, and the existing timer and its due date
								// are kept.
								if(diff <= 300000L)
								{
									//Time will come up sooner than 5 minutes from now.
									//Might as well just leave the timer running.
									TrackingService.getHooks().detailedDebugMessage("Leave timer as is");
									return;
								}
								else
								{
									//Time has changed to more than 5 minutes from now. Cancel this timer
									//and start a new one
									TrackingService.getHooks().detailedDebugMessage("Start time has changed so cancel the timer to start a new one");
									sleepBeginTimer.cancel();
								}
							}								
						}								
					}
				}
				
				// A timer is scheduled only when the start is strictly after now; otherwise the
				// prompt begins immediately.
				if(startCalendar.before(currentDate) == false && startCalendar.equals(currentDate) == false)
				{
					TrackingService.getHooks().detailedDebugMessage("Starting timer");
					
					this.sleepTimerDue = startCalendar.getTime();
					this.sleepBeginTimer = new Timer();
					// The task calls beginSleepModeShutdown() on the Timer's own thread; that
					// method is synchronized on this object, as this one is.
					this.sleepBeginTimer.schedule(new TimerTask() { 
						@Override public void run() {beginSleepModeShutdown();}
					}, this.sleepTimerDue);
					
					TrackingService.getHooks().detailedDebugMessage("Scheduled sleep shutdown for " + this.sleepTimerDue.toLocaleString() + " at " + currentDate.getTime().toLocaleString());
					return;
				}	
				else
				{
					TrackingService.getHooks().detailedDebugMessage("Not starting timer");
					beginSleepModeShutdown();
					return;
				}							
			}
			else if(startMorning == true)
			{
				TrackingService.getHooks().detailedDebugMessage("Time to start sleep has already passed");
				beginSleepModeShutdown();
			}
		}
		
		TrackingService.getHooks().detailedDebugMessage("Resetting sleep timer vars");
		
		// Also runs after beginSleepModeShutdown() on the already-passed path, so the timer fields
		// end up cleared either way.
		if(this.sleepBeginTimer != null){this.sleepBeginTimer.cancel(); this.sleepBeginTimer = null;}
		this.sleepTimerDue = null;
	}
	
	/**
	 * Skipped while in duress. The sleepPrompt null check makes repeated calls register only one
	 * receiver and send one alert. The receiver then turns the user's answer into
	 * cancelSleepModeShutdown() or doSleepModeShutdown(), while either duress broadcast just
	 * unregisters it. Clearing the timer fields here means a timer that has fired is not reused.
	 */
	public synchronized void beginSleepModeShutdown()
	{
		if(inDuress == true)
		{
			return;
		}
		
		TrackingService.getHooks().detailedDebugMessage("beginSleepModeShutdown");
		
		if(this.sleepPrompt == null)
		{
			Broadcaster.doBroadcast("com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT");
			
			this.sleepPrompt = new BroadcastReceiver() {
				@Override
				public void onReceive(Context pContext, Intent pIntent) 
				{	
					if(pIntent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL") == 0)							
					{
						cancelSleepModeShutdown();
					}
					else if(pIntent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN") == 0)
					{
						doSleepModeShutdown();
					}
					else
					{
						//Something else was caught.
						//Any sort of response to the alert should cause the 
						//sleep intent prompt to be unregistered.
						
						TrackingService.instance.unregisterReceiver(sleepPrompt);
						sleepPrompt = null;
					}
				}
			};
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN");
			filter.addAction("com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL");
			filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
			filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
			
			// Only senders holding the app broadcast permission can reach this receiver. A null
			// handler delivers onReceive on the main thread, which then enters this object's
			// synchronized methods.
			TrackingService.instance.registerReceiver(sleepPrompt, filter, "com.garneria.sattrack.permission.APP_BROADCAST", null);	
			
			if(this.sleepBeginTimer != null) this.sleepBeginTimer.cancel();
			this.sleepBeginTimer = null;
			this.sleepTimerDue = null;
		}
	}
	
	/**
	 * Setting both window times to 0000 makes the next startSleepModeTimer() take the no-window
	 * branch, so sleep stays off until new config arrives. The wakeup() call makes the loop run
	 * its next pass at once, with sendSleepOverride set.
	 */
	private synchronized void cancelSleepModeShutdown()
	{
		TrackingService.getHooks().detailedDebugMessage("cancelSleepModeShutdown");
		
		if(this.sleepPrompt != null) TrackingService.instance.unregisterReceiver(this.sleepPrompt);					
		Broadcaster.doBroadcast("com.garneria.sattrack.broadcasts.EVENT_SLEEP_CANCEL");
		
		this.sleepPrompt = null;
		
		this.sleepBeginTimer = null;
		this.sleepTimerDue = null;
		
		Config.secondaryEnd = "0000";
		Config.secondaryStart = "0000";
		
		TrackingCore.sendSleepOverride = true;
		
		wakeup();
	}
	
	/**
	 * Sets a wake-up alarm secondaryReport minutes from now and then shuts the loop down in sleep
	 * mode. For example, at 23:10:42 with secondaryReport 480, the alarm is due at 07:10:00 the
	 * next day, because seconds are cleared after the minutes are added.
	 */
	private synchronized void doSleepModeShutdown()
	{
		TrackingService.getHooks().detailedDebugMessage("doSleepModeShutdown");
		
		if(this.sleepPrompt != null) 
		{
			TrackingService.instance.unregisterReceiver(this.sleepPrompt);
		}													
		
		this.sleepPrompt = null;
		this.sleepBeginTimer = null;
		this.sleepTimerDue = null;
		
		GregorianCalendar morning = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		TrackingService.getHooks().detailedDebugMessage("Current Time (Local): " + morning.getTime().toLocaleString());
		TrackingService.getHooks().detailedDebugMessage("Adding " + Config.secondaryReport + " minutes to this time");
		
		morning.add(Calendar.MINUTE, (int)Config.secondaryReport);
		morning.clear(Calendar.SECOND); morning.clear(Calendar.MILLISECOND);
		
		TrackingService.getHooks().detailedDebugMessage("Scheduling to wake up at: " + morning.getTime().toLocaleString());
		TrackingService.getHooks().detailedDebugMessage("As unix timestamp: " + morning.getTimeInMillis());

		final Intent intent = new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_WOKEN");
		// The same action and request code are used in run(), so the cancel at startup matches
		// this alarm.
		final PendingIntent sender = PendingIntent.getBroadcast(TrackingService.instance, Constants.SLEEP_WAKE_UP_REQUEST_CODE, intent, 0);
		final AlarmManager am = (AlarmManager)TrackingService.instance.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, morning.getTimeInMillis(), sender);
		
		Broadcaster.doBroadcast("com.garneria.sattrack.broadcasts.EVENT_SLEEP_BEGIN");
		shutdown(Constants.SHUTDOWN_SLEEP);
	}
	
	/**
	 * Reads a single Integer from the private file. A missing or unreadable file is only logged
	 * and leaves the default flags as they were. Setting sentStop with stopped keeps the loop's
	 * first save condition from firing again just because of the restored state.
	 */
	private synchronized void loadTrackingState()
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		Integer state = null;
		
		try
		{
			fis = TrackingService.instance.openFileInput("ststate.dat");
			ois = new ObjectInputStream(fis);			
			state = (Integer)ois.readObject();
		}
		catch(final Exception ex)
		{
			TrackingService.getHooks().detailedDebugMessage("Failed to read tracking state file: " + ex.getClass().getName() + " - " + ex.getMessage());
		}
		finally
		{
			if(ois != null) try { ois.close(); } catch(final IOException ex) {}
			if(fis != null) try { fis.close(); } catch(final IOException ex) {}
		}
		
		if(state != null)
		{
			switch(state.intValue())
			{
				case Constants.TRACKING_STATE_SLEEP:
					TrackingService.getHooks().detailedDebugMessage("Loaded Constants.TRACKING_STATE_SLEEP");
					TrackingCore.wokenFromSleep = true;
					PositionManager.stopped = true;
					PositionManager.sentStop = true;
					break;
				case Constants.TRACKING_STATE_STOPPED:
					TrackingService.getHooks().detailedDebugMessage("Loaded Constants.TRACKING_STATE_STOPPED");
					PositionManager.stopped = true;
					PositionManager.sentStop = true;
					break;
				default:
					TrackingService.getHooks().detailedDebugMessage("Loaded defaults");
					break;
			}
		}
	}
	
	/**
	 * Sleep takes priority over stopped, and stopped over default. Sleep is chosen when the
	 * shutdown mode is SHUTDOWN_SLEEP, or during shutdown after waking from sleep. Opening with
	 * MODE_PRIVATE replaces the previous file. Write failures are logged and not thrown.
	 */
	private synchronized void saveTrackingState()
	{
		TrackingService.getHooks().detailedDebugMessage("Saving tracking state");
	
		Integer state = null;
		
		if(TrackingCore.shutdownMode == Constants.SHUTDOWN_SLEEP || (TrackingCore.shuttingDown == true && TrackingCore.wokenFromSleep == true))
		{
			//MUST persist as set to sleep
			
			TrackingService.getHooks().detailedDebugMessage("Constants.TRACKING_STATE_SLEEP");
			state = new Integer(Constants.TRACKING_STATE_SLEEP);
		}
		else if(PositionManager.stopped == true)
		{
			//Write the state as stopped so it persists in case the service is shutdown at this point
			
			TrackingService.getHooks().detailedDebugMessage("Writing Constants.TRACKING_STATE_STOPPED");
			state = new Integer(Constants.TRACKING_STATE_STOPPED);			
		}
		else
		{
			TrackingService.getHooks().detailedDebugMessage("Writing Constants.TRACKING_STATE_DEFAULT");
			state = new Integer(Constants.TRACKING_STATE_DEFAULT);
		}

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try
		{
			fos = TrackingService.instance.openFileOutput("ststate.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			
			oos.writeObject(state);
			oos.flush();
		}
		catch(final Exception ex)
		{
			TrackingService.getHooks().detailedDebugMessage("Failed to write tracking state to file: " + ex.getClass().getName() + " - " + ex.getMessage());
		}
		finally
		{
			if(oos != null) try { oos.close(); } catch(final IOException ex) {}
			if(fos != null) try { fos.close(); } catch(final IOException ex) {}
		}
	}
	
	/**
	 * The synchronized onReceive locks this receiver object, the same lock run() holds while
	 * creating the first position manager, so a feed change cannot slip in between its check and
	 * its creation.
	 */
	private BroadcastReceiver satChatStatus = new BroadcastReceiver() 
	{
		@Override
		public synchronized void onReceive(Context pContext, Intent pIntent) 
		{
			String rxedAction = pIntent.getAction().toString();
			TrackingService.getHooks().detailedDebugMessage("Received a broadcast of: " + rxedAction);
			
			if(pIntent.getAction().equals("com.garneria.messaging.ACTION_CON_CONNECTED"))
			{				
				if(feedType != PositionManager.ManagerType.Eexternal)
				{
					feedType = PositionManager.ManagerType.Eexternal;
					// Before the position manager exists, run() starts it on this feed
					if(position == null) return;
					
					// The reset runs on its own thread because it joins the old manager, which
					// would otherwise hold up this receiver while it waits.
					PositionManagerReset posManReset = new PositionManagerReset();
					posManReset.setName("ResettingPositionManager");
					posManReset.init(PositionManager.ManagerType.Eexternal);
					posManReset.start();
				}	
			}
			else if(pIntent.getAction().equals("com.garneria.messaging.ACTION_CON_DISCONNECTED"))
			{
				// A disconnect before the first manager exists only updates feedType, because
				// PositionManagerReset does nothing when position is null.
				if(feedType != PositionManager.ManagerType.Einternal)
				{
					feedType = PositionManager.ManagerType.Einternal;
					
					PositionManagerReset posManReset = new PositionManagerReset();
					posManReset.setName("ResettingPositionManager");
					posManReset.init(PositionManager.ManagerType.Einternal);
					posManReset.start();
				}
			}
		}
	};	
	
	/**
	 * Tracks the feed chosen by the latest connect or disconnect broadcast; run() reads it when it
	 * creates the first position manager.
	 */
	private PositionManager.ManagerType feedType = PositionManager.ManagerType.Einternal;
	
	/**
	 * init() must be called before start() to choose the feed type. The thread stops the current
	 * manager, waits until it is dead, and starts a new one of that type. It does nothing if no
	 * manager exists.
	 */
	private class PositionManagerReset extends Thread 
	{
		private PositionManager.ManagerType _type;
		
		public void init(PositionManager.ManagerType type)
		{
			_type = type;
		}
		
		@Override
		public void run()
		{
			TrackingService.getHooks().detailedDebugMessage("Trying to kill position");
			
			if(position != null)
			{
				position.shutdown();
				
				// The join is retried after an interrupt, so a new manager never starts while the
				// old one is alive.
				while(position.isAlive())
				{
					try
					{
						position.join();
					}
					catch(InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			
				TrackingService.getHooks().detailedDebugMessage("Successfully killed position");
				position = null;				
				
				position = PositionManager.getInstance(_type);
				position.start();
			}
		}
	}
	
	@Override
	public void run()	
	{
		// Order matters here. Helpers are initialised before the receiver and saved state are
		// used. Saved state is restored before the first manager starts. Any wake-up alarm left
		// from an earlier sleep is cancelled before the loop begins.
		TrackingService.getHooks().detailedDebugMessage("Started TrackingCore Thread");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garneria.messaging.ACTION_CON_CONNECTED");
		filter.addAction("com.garneria.messaging.ACTION_CON_DISCONNECTED");
		
		Broadcaster.init();
		Device.init();
		Config.init();
		DataTransfer.init();
		PositionManager.init();
		
		TrackingService.instance.registerReceiver(satChatStatus, filter);		
		
		//Restore the tracking state stored on disk.
		//If the phone reboots or the service dies then we need to have the timers come up
		//in the right state
				
		loadTrackingState();
		
		//Start relevant initialisation 
		
		// Against the receiver, which chooses the feed on the main thread meanwhile
		synchronized(satChatStatus)
		{
			if(TrackingCore.position == null)
			{
				// On the feed a sticky terminal connection has already chosen
				TrackingCore.position = PositionManager.getInstance(feedType);
				TrackingCore.position.start();
			}
		}
		
		//Clear the existing "wakeup from sleep" alarm.
		
		final Intent intent = new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_WOKEN");
		// FLAG_CANCEL_CURRENT together with am.cancel removes an alarm set by
		// doSleepModeShutdown(), since the action and request code match.
		final PendingIntent sender = PendingIntent.getBroadcast(TrackingService.instance, Constants.SLEEP_WAKE_UP_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final AlarmManager am = (AlarmManager)TrackingService.instance.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		Broadcaster.broadcastStartupStatus(true);
		
		while(TrackingCore.shuttingDown == false)
		{			
			// State is saved when a stop has not yet been reported, when tracking has started, or
			// when a shutdown mode is set.
			if((PositionManager.stopped == true && PositionManager.sentStop == false) || PositionManager.started == true || TrackingCore.shutdownMode != Constants.SHUTDOWN_NULL)
			{
				//Update state whenever its changed or on startup
				
				saveTrackingState();
			}
			
			if(TrackingCore.configUpdated == true)
			{
				TrackingService.getHooks().detailedDebugMessage("Updated config");
				
				//Does the app config say anything about uploads?
							
				TrackingCore.configUpdated = false;
				
				if(Config.allowCamera)
				{
					// An existing queue is kept as is; a new one wakes the loop only if it finds
					// upload data left from a previous session.
					if(TrackingCore.uploads == null)
					{
						TrackingService.getHooks().fileUploadMessage("Constructing upload queue");
						
						TrackingCore.uploads = new UploadQueue();
						
						//There is data to upload from last session
						
						if(TrackingCore.uploads.hasUploadData()) wakeup();
					}
					else
					{
						TrackingService.getHooks().fileUploadMessage("Upload queue exists already");
					}
				}
				else
				{
					TrackingCore.uploads = null;
					
					TrackingService.getHooks().fileUploadMessage("Removing upload queue");
				}
				
				Broadcaster.doBroadcast("com.garneria.sattrack.broadcasts.ACTION_CONFIG_UPDATED");
				
				// Sleep scheduling is skipped entirely while in duress.
				if(inDuress == false) startSleepModeTimer();
				
				Device.ResetDeviceName();
				Device.LoadDeviceName();
			}
			else
			{				
				TrackingService.getHooks().detailedDebugMessage("Sending report");
				
				// A pass either applies new config or sends a report, never both, so the pass that
				// applies config sends no report.
				DataTransfer.sendReport();
			}
			
			Broadcaster.broadcastNextReport();
			
			try
			{
				// Intervals are in minutes; for example, primaryReport 15 sleeps 900000 ms. An
				// interrupt from wakeup() ends the sleep early and starts the next pass.
				if(TrackingCore.inDuress ==  false) sleep(Config.primaryReport * 60000L);
				else sleep(Config.primaryDuress * 60000L);
			}
			catch(InterruptedException ex)
			{
			}
		}
		
		TrackingService.getHooks().detailedDebugMessage("Stopping tracking core thread");
		
		// Uses the same lock as the sleep methods, so a sleep timer or the prompt receiver cannot
		// act on fields that are being cleared.
		synchronized(this)
		{
			//Try to cancel any timer set to begin sleeping whilst the service gets shutdown
			
			if(this.sleepBeginTimer != null) this.sleepBeginTimer.cancel();
			this.sleepBeginTimer = null;
			
			if(this.sleepPrompt != null) TrackingService.instance.unregisterReceiver(this.sleepPrompt);
			this.sleepPrompt = null;
		}

		//Save state in case the phone reboots 
		//							OR the service gets killed just after this while loop
		
		saveTrackingState();
		
		//Clean up code - stop those objects we create
		
		if(TrackingCore.position != null)
		{
			TrackingCore.position.shutdown();
			
			try
			{
				TrackingCore.position.join();
			}
			catch(final InterruptedException ex)
			{
				// If the first join is interrupted, joining is retried until the manager is dead,
				// so position is only cleared once its thread has ended.
				while(TrackingCore.position.isAlive())
				{
					try
					{
						TrackingCore.position.join();
					}
					catch(InterruptedException ex2)
					{
						ex2.printStackTrace();
					}
				}
			}
			
			TrackingCore.position = null;
		}
		
		// Unregistered only after the manager is gone and position is null, so a late broadcast
		// cannot start a reset against a half-stopped manager.
		TrackingService.instance.unregisterReceiver(satChatStatus);
		Broadcaster.broadcastStartupStatus(false);
		
		DataTransfer.Destroy();
		Device.Destroy();
		Config.init();
		
		Broadcaster.destroy();
		
		TrackingService.getHooks().detailedDebugMessage("TrackingCore has completed");
	}
}
