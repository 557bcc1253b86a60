/*
 * Runs as an Android service that brings up the messaging side and tears it down. onCreate sets
 * the static state and instance, then starts a multicast listener and a settings thread. That
 * thread waits for the sync controller, builds Preferences until it succeeds, and only then
 * initialises the Terminal. onDestroy acts only while the state is RUNNING: it closes preferences,
 * stops the listener, deletes outgoing messages and shuts the Terminal down. It finishes by
 * swapping the sticky connection broadcasts for a single sticky DISCONNECTED. PlayAudio drives one
 * shared MediaPlayer.
 */
package com.garneria.messaging;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.messaging.rpi.MulticastListener;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.test.TestHooks;
import com.garneria.sync.ModelContentException;
import com.garneria.sync.SyncController;

public class MessagingService extends Service {
	
  public static final int SERVICESTATE_RUNNING=0;
  public static final int SERVICESTATE_SHUTTINGDOWN=1;
  public static final int SERVICESTATE_SHUTDOWN=2;
  private static MediaPlayer mPlayer;
  
  /**
   * Static, so other classes can read it; it starts as SHUTDOWN, onCreate sets RUNNING, and
   * onDestroy tears down only when it finds RUNNING.
   */
  public static int serviceState=SERVICESTATE_SHUTDOWN;
  
  
  public Preferences prefs;
  
  public static MessagingService instance;
  public static TestHooks hooks;
  private Thread settingsRunner;  
  private static MulticastListener mListener;
  
  private Thread disconnectThread;
  
	  /**
	   * Only logs the action and the class of each extra's value; registered in onCreate for the
	   * PI_ADDR_UPDATE and PI_GPIO_UPDATE actions and unregistered in onDestroy.
	   */
	  BroadcastReceiver gpioReceiver = new BroadcastReceiver()
	  {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Log.i("GpioTcp", "Intent: " + intent.getAction());
			 if(intent.getExtras() != null)
				 for(String key : intent.getExtras().keySet())
					 Log.i("GpioTcp", "extra["+key+"]" + (intent.getExtras().get(key) != null ? intent.getExtras().get(key).getClass() : null));
		 }
	  };


	  
	  /**
	   * Repeats the Terminal and hooks part of onDestroy's shutdown. It joins the settings thread
	   * so the disconnected broadcast goes out only after that thread has finished; any exception
	   * from the join is swallowed.
	   */
	  private Thread PerformDisconnect=new Thread(){
		  public void run()
		  {
			  Terminal.shuttingDown=true;
			  if(Terminal.GetInstance()!=null)
			     Terminal.GetInstance().Shutdown();
			  serviceState=SERVICESTATE_SHUTDOWN;
			  hooks.DebugMessage("Shutting down TerminalService");
			  if(hooks!=null)
			     hooks.shutdown();
			  try{ if(settingsRunner.isAlive())
			  	 settingsRunner.join();}
			  catch(Exception exc){}
			 
			  
			  SendDisconnectedBroadcast();
		  }
	  };
	  
	  public void onCreate(){
	    if(serviceState!=SERVICESTATE_SHUTDOWN)
	    {
	    	hooks.DebugMessage("Tried to start the service while it was already running.");
	    	super.onCreate();
	    }
	    
	    // A new player is created on each start and kept in a static field that PlayAudio reuses
	    // for every clip.
	    mPlayer = new MediaPlayer();
	    serviceState=SERVICESTATE_RUNNING;

	    instance=this;
	    hooks=TestHooks.init();
	    mListener = new MulticastListener();
	    mListener.start();
	    // Settings are loaded on their own thread because SettingsRunner can sleep and retry
	    // indefinitely.
	    settingsRunner = new Thread(new SettingsRunner());
	    settingsRunner.setName("SettingsRunner");
	    settingsRunner.start();


	    disconnectThread = new Thread(PerformDisconnect);
	    disconnectThread.setName("Disconnect Thread");
	   
	    IntentFilter ifilt = new IntentFilter();
	    ifilt.addAction("PI_ADDR_UPDATE");
	    ifilt.addAction("PI_GPIO_UPDATE");
	    registerReceiver(gpioReceiver, ifilt);
	
	    super.onCreate();
	  }
	  
		/**
		 * Returns an empty anonymous TestHooks when none is set, so callers can log without a null
		 * check; a new fallback object is made on each such call.
		 */
		public static TestHooks getHooks(){
		  return hooks!=null?
				  hooks:
				  new TestHooks(){} ;
		}	  

	  @Override
	  public void onDestroy() {

	   if(serviceState==SERVICESTATE_RUNNING)
	   {
		  if(prefs!=null)
		     prefs.close();
		  
		  unregisterReceiver(gpioReceiver);

		  mListener.active=false;
		  mListener.shutdown();
		  // Unsent messages in Outgoing are deleted as part of stopping the service.
		  DatabaseHelper dbhelp= new DatabaseHelper(this);
		  dbhelp.RemoveAllOutgoingMessages();
		  
		  //Sets the flag saying that the service is shutting down
		  Terminal.shuttingDown=true;
		  
		  // Terminal.shuttingDown is set before Shutdown is called on the instance.
		  if(Terminal.GetInstance()!=null)
		     Terminal.GetInstance().Shutdown();
		  
		  serviceState=MessagingService.SERVICESTATE_SHUTDOWN;
		  hooks.DebugMessage("Shutting down TerminalService");
		  if(hooks!=null)
			 hooks.shutdown();
		  
		  SendDisconnectedBroadcast();
		  hooks.shutdown();
	      dbhelp.close();
	      
	      super.onDestroy();
	   }	
	  }

		/**
		 * Removes each of the four sticky connection-state broadcasts, then sends a sticky
		 * DISCONNECTED, so a receiver registering later is handed only the disconnected state.
		 */
		private void SendDisconnectedBroadcast()
		{
		    Intent cancel = new Intent();
		    cancel.setAction("com.garneria.messaging.ACTION_CON_CONNECTED");
		    removeStickyBroadcast(cancel);
		    cancel.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTING");
		    removeStickyBroadcast(cancel);
		    cancel.setAction("com.garneria.messaging.ACTION_CON_CONNECTING");
		    removeStickyBroadcast(cancel);
		    cancel.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTED");
		    removeStickyBroadcast(cancel);
		    
		    Intent disco = new Intent();
		    disco.setAction("com.garneria.messaging.ACTION_CON_DISCONNECTED");
		    sendStickyBroadcast(disco);
		    
		}


	@Override
		public int onStartCommand(Intent intent, int flags,
				int startId) {
			
			// START_STICKY asks the system to recreate the service after it is killed; the intent
			// itself is ignored.
			return START_STICKY;
		}

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service is only started.
    return null;
  }
  
  
  private class SettingsRunner implements Runnable {
	  public void run(){
		  hooks.DebugMessage("Starting TS Startup Thread");
		  boolean settingsCorrect=false;
		  // Polls every five seconds until the sync controller exists and is running, because the
		  // Preferences constructor uses its data adapter.
		  while((SyncController.getInstance()==null)||(!SyncController.getInstance().isRunning()))
			  try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		  
		  // Retries immediately, with no delay, after any of the listed exceptions until
		  // construction and validation both succeed.
		  while(!settingsCorrect){
			  try {
				  prefs = new Preferences();
				  prefs.validateSettings();
				  settingsCorrect=true;
			  } catch (GeneralDatabaseException e) {
				  e.printStackTrace();
			  } catch (QueryExecutionException e) {
				  e.printStackTrace();
			  } catch (InterruptedException e) {
				  e.printStackTrace();
			  } catch (ModelContentException e) {
				  e.printStackTrace();
			  }
		  }
		  
		  // The Terminal is initialised only after preferences are in place; the field is then
		  // cleared to mark the thread as finished.
		  Terminal.Init();
		  settingsRunner=null;
	  }
  }
  public void PlayAudio(String location)
  {
	  // A non-empty path stops any clip, resets the player, loads and prepares the file
	  // synchronously and starts it; an empty path only stops playback. A null path throws here
	  // and is reported through hooks.
	  try{
		  if(location.compareTo("")!=0)
		  {
            if(mPlayer.isPlaying())
			{
               mPlayer.stop();
			}
            // A finished or failed clip leaves the player needing a reset too.
            mPlayer.reset();
            mPlayer.setDataSource(location);
            mPlayer.prepare();
		    mPlayer.start();
		  }
		  else
		  {
			  // With an empty path and nothing playing, the player is left as it is.
			  if(mPlayer.isPlaying())
			  {
				  mPlayer.stop();
				  mPlayer.reset();
			  }
		  }
	  }catch(Exception exc)
	   {
		   hooks.ErrorMessage("TerminalService: Error starting audio - "+exc.getMessage());
		   exc.printStackTrace();
	   }
  }

 
}
