/*
 * Exposes the messaging connection settings held in the synced model named by MODEL_NAME. The
 * constructor registers with the event dispatcher and declares the model to the sync data adapter.
 * It then keeps the model's first row, if there is one. Add and update events replace that row
 * later, and an update with changes also resets the DataManager. close must be called to
 * deregister the listener.
 */
package com.garneria.messaging;

import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.event.EventDispatcher;
import com.garneria.messaging.serialcomms.DataManager;
import com.garneria.sync.ModelContentException;
import com.garneria.sync.SyncController;
import com.garneria.sync.events.ModelEvents;

import java.util.Hashtable;
import java.util.Vector;

public class Preferences implements ModelEvents.Listener{

  /**
   * The first row of the model as a raw Hashtable; it stays null until a row exists.
   */
  private Hashtable internals=null;	
  private static final String MODEL_NAME="msgprefs";
  private static final String MODEL_URL="http://sync.example/msgprefs/";
  private static final String MODEL_IDFIELD="AutoID";
  
  private static final String KEY_CONNTYPE="ConnectionType";
  private static final String KEY_BTDEVICENAME="BTDeviceName";  
  private static final String KEY_TCPHOSTIP="TCPHostIP";
  private static final String KEY_TCPHOSTPORT="TCPHostPort";  

  /**
   * Static and empty by default; getTCPHostIP returns whatever was last stored here.
   */
  public static String piAddr = "";

  public Preferences() throws GeneralDatabaseException, QueryExecutionException, ModelContentException
  {
     EventDispatcher.getInstance().registerEventListener(this);   
     // The model is declared to the data adapter before its contents are read.
     SyncController.getInstance().getDataAdapter().requiredModel(MODEL_NAME, MODEL_URL, MODEL_IDFIELD);
     Vector config=SyncController.getInstance().getDataAdapter().getModelContents(MODEL_NAME);
     // Only the first row is used; an empty model leaves internals null.
     if(config.size()!=0)
       this.internals = (Hashtable)config.firstElement();
  }
  
   public synchronized void close()
  {
	   EventDispatcher.getInstance().deregisterEventLister(this);
  }
   
   /**
    * Returns without checking anything, so MessagingService's retry loop ends as soon as the
    * constructor succeeds.
    */
   public synchronized void validateSettings() throws InterruptedException
   { 
   }

  
	public synchronized String getConnectionType()
	{
		return "TCP";
	}
	
	public synchronized String getBTDeviceName()
	  {
		// Falls back to an empty string when there is no row or no BTDeviceName key.
		if(internals!=null)
			  if(internals.containsKey(KEY_BTDEVICENAME))
				  return internals.get(KEY_BTDEVICENAME).toString();
		return "";
	  }
	
  
   public synchronized String getTCPHostIP()
  {
       return piAddr;	
  }
  
   public synchronized int getTCPPort()
  {
      return 5001;
   }
	
	public String getListenerName()
	{
		return "Messaging service preferences";
	}

	public synchronized void onItemAdd(String modelClass, Hashtable item) {
		if(modelClass.compareTo(MODEL_NAME)==0)
		{
		 // The new row replaces the old one, and notify wakes a thread waiting on this object's
		 // monitor, if any.
		 internals = item;
	     this.notify();
		}
	}


	public synchronized void onItemUpdated(String modelClass, Hashtable item, Hashtable changes, int updateMode) {
	 
	  if(modelClass.compareTo(MODEL_NAME)==0)
	  {
	    // Updates with no changed fields are ignored; otherwise the row is replaced and
	    // DataManager.instance is reset with the reason "Config updated".
	    if(changes.size()>0) 
	    {
		 this.internals=item;
		 DataManager.instance.Reset("Config updated");
	    }
      }
	}


	/**
	 * Model additions and item deletions are ignored, so a deleted row stays in internals.
	 */
	@Override
	public void onModelAdded(String modelClass) {}

	@Override
	public void onItemDeleted(String modelClass, Hashtable item) {}


}
