package com.garneria.sync;

import com.garneria.comms.CommsAdapter;
import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.event.EventDispatcher;
import com.garneria.gentest.Hooks;
import com.garneria.json.JSONException;
import com.garneria.sync.events.BrowserEvents;
import com.garneria.sync.events.LocationEvents;
import com.garneria.sync.events.ModelEvents;
import com.garneria.sync.events.SyncEvents;
import com.garneria.util.JSONConverter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sync controller is the foundation of the sync package. It is responsible for maintaining
 * the sync session and also for controlling the sync thread.
 */
public class SyncController extends Thread {

	/**
	 * Set by the public constructor and cleared by close() once the thread has finished. Null
	 * before either happens and after close().
	 */
	protected static SyncController instance;
	
	public static SyncController getInstance() {
		return instance;
	}
	
	/** Default sync interval in minutes */
	public static int DEFAULT_SYNC_INTERVAL = 60;
	
	/** Sync interval after a network failure in minutes */
	public static int FAILURE_SYNC_INTERVAL = 2;
	
	/** Running state */
	protected boolean isRunning = false;
	
	/** Allow interrupts */
	private boolean allowInterrupt = false;

	/** True to enable sleep */
	private boolean allowSleep = true;

	
	/** Framework link object supplied by the host application */ 
	protected Object frameworkLink;
	
	/** The name of the application */
	protected String applicationName;
	
	/** The id of the device */
	private String deviceId;
	
	/** Reference to model events */
	private ModelEvents modelEvents;
	
	/** Reference to the sync events */
	private SyncEvents syncEvents;
	
	/** Reference to the browser events */
	private BrowserEvents browserEvents;
	
	/** Reference to the location events */
	private LocationEvents locationEvents;

	
	/**
	 * 
	 * @param newFrameworkLink
	 * @param newApplicationName
	 * @param newDeviceId
	 */
	public SyncController(Object newFrameworkLink, String newApplicationName, String newDeviceId) {
		super();
		instance = this;
		
		Hooks.init(newApplicationName);
		
		frameworkLink = newFrameworkLink;
		applicationName = newApplicationName;
		deviceId = newDeviceId;
		EventDispatcher.init(this);
		
		/*
		 * Create instances of each event source and register with event dispatcher
		 */
		modelEvents = new ModelEvents();
		modelEvents.register();
		
		syncEvents = new SyncEvents();
		syncEvents.register();
		
		browserEvents = new BrowserEvents();
		browserEvents.register();
		
		locationEvents = new LocationEvents();
		locationEvents.register();
		
		dataAdapter = SyncDataAdapter.getInstance(this);
	}
	
	
	protected SyncController() {
		super();
	}
	

	/**
	 * @return Application name
	 */
	public String getApplicationName() {
		return applicationName;
	}
	
	
	/**
	 * @return True if controller is running, false if not
	 */
	synchronized public boolean isRunning() {
		return isRunning;
	}
	
	public ModelEvents getModelEvents() {
		return modelEvents;
	}
	
	public SyncEvents getSyncEvents() {
		return syncEvents;
	}
	
	public BrowserEvents getBrowserEvents() {
		return browserEvents;
	}
	
	public LocationEvents getLocationEvents() {
		return locationEvents;
	}

	/**
	 * 
	 * @return
	 */
	public Object getFrameworkLink() {
		return frameworkLink;
	}
	
	public SyncDataAdapterImp getDataAdapter() {
		return dataAdapter;
	}
	
	/**
	 *  SyncDataAdapter
	 */
	private SyncDataAdapterImp dataAdapter;
	
	
	/** Stop the sync loop and wait for the thread to finish */
	public void close() {
		
		// Returns at once if already closed, or if run() has not yet marked the loop running.
		synchronized (this) {
			if (!isRunning)
				return;
			isRunning = false;
		}
		
		// During a pass this only cancels the next sleep, so join() can wait for the current pass
		// to finish.
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Hooks.getInstance().e("Caught exception waiting for sync thread to complete", e);
		}
		instance = null;
	}
	
	/**
	 * Interrupts the sleep if allowed, otherwise makes the next sleep be skipped
	 */
	synchronized public void interrupt() {
		// allowInterrupt is true only around the sleep. During a pass, any number of requests
		// collapse into one skipped sleep.
		if (allowInterrupt) {
			super.interrupt();
		}
		else
			allowSleep = false;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		Hooks.getInstance().i("SyncController thread started");
		
		// A failed database init is only logged, and the loop still starts.
		try {
			dataAdapter.initialiseDatabase();
		} catch (Exception e) {
			Hooks.getInstance().e("Failed to init database", e);
			e.printStackTrace();
		}

		CommsAdapter comms = new CommsAdapter();
		/*
		 * We need to create an event listener so we can detect particular events that
		 * affect sync operations
		 */
		ModelListener modelListener = new ModelListener();
		EventDispatcher.getInstance().registerEventListener(modelListener);
		
		synchronized (this) {
			isRunning = true;
			getSyncEvents().syncInit();
		}
				
		Hooks.getInstance().d("Database initialized, starting sync loop");
		
		/** Set after an uninterrupted default sleep period so the next pass runs a complete sync. */ 
		boolean fullSync = false;
		
		while (isRunning) {
			int syncInterval = DEFAULT_SYNC_INTERVAL;

			synchronized (this) {
				// From here until the sleep, interrupt() records a request instead of interrupting
				// the thread.
				allowInterrupt = false;
			}

			/*
			 * List all tables that have a model column
			 */
			try {
				
				// Only the checked exceptions below are caught. Any other exception leaves run()
				// after the session is closed and skips the cleanup after the loop.
				syncEvents.syncStarted();

				Vector modelList = dataAdapter.getModelList();
				
				if (modelList.size() > 0) {
					
					/** Don't allow any network monitor that has been instantiated
					 * to retry synchronization
					 */
					comms.setRetrySyncNetworkFailures(false);
					
 					comms.startSyncSession(applicationName, deviceId);
					
					Enumeration modelEnum = modelList.elements();
					
					while (modelEnum.hasMoreElements()) {
						DataModel currentModel = new DataModel(this, modelEnum.nextElement().toString());
						
						if (currentModel.exists()) {
							Hooks.getInstance().d("Syncing model: "+currentModel.getName());
							
							/** Don't allow any network monitor that has been instantiated
							 * to retry synchronization
							 */
							comms.setRetrySyncNetworkFailures(false);
							
							/*
							 * Obtain list of remote ids
							 */
							Hashtable remoteIds = syncModelIds(currentModel, comms);
							
							/*
							 * Newly added changes - need to be downloaded in their entirety
							 */
							Vector newItems = (Vector) remoteIds.get("new");
							/*
							 * Remove any records that have been removed centrally
							 */
							Vector delete = (Vector) remoteIds.get("deleted");
							// The id reply must hold "new" and "deleted" lists, plus "changed"
							// when not a full sync. A missing list throws NullPointerException.
							currentModel.deleteItems(delete);

							
							/**
							 *  List of ids for records that need to be synced
							 */
							Vector syncItems;
							
							/*
							 * Execute the sync, either complete or only for changed items
							 */
							if (fullSync) {
								Hooks.getInstance().d("Executing full sync");
								
								/**
								 * Obtain list of ids for all local items
								 */
								syncItems = currentModel.getIdentifiers();
								
							} else {
								Hooks.getInstance().d("Syncing changes");
								
								/**
								 * List of items that have changes server side, we need to check these
								 * against the locally updated records to determine whether there is a 
								 * conflict
								 */
								Vector changedRemote = (Vector) remoteIds.get("changed");
								
								/**
								 * Obtain list of locally changed items
								 */
								syncItems = currentModel.getLocallyUpdatedItems();
								// Union of local and server-side changes; an id in both is synced
								// once.
								Enumeration e = changedRemote.elements();
								
								while (e.hasMoreElements()) {
									String next = e.nextElement().toString();
									if (!syncItems.contains(next))
										syncItems.add(next);
								}
							}
							
							comms.setRetrySyncNetworkFailures(true);
							
							/** Start by downloading anything that is new 
							 */
							
							Enumeration e = newItems.elements();
							
							while (e.hasMoreElements()) {
								String next = e.nextElement().toString();
								currentModel.downloadItem(comms, next);
							}
							
							/** Now sync items identified as locally changed or to be determined to be changed 	
							 */
							e = syncItems.elements();
							while (e.hasMoreElements()) {
								String next = e.nextElement().toString();
								currentModel.syncModelItem(comms, next);
															
							}
							/** Close the model sync. */
							comms.set(currentModel.getUrl() + DataModel.CLOSE_PATH, new Hashtable());
							
						} else {
							Hooks.getInstance().d(currentModel.getName() + " no longer exists");
						}
					}					 
				}
				
				// Fired only when every model finished without a checked exception. Otherwise
				// syncError runs instead, with an empty message.
				syncEvents.syncCompleted();

			} catch (GeneralDatabaseException e) {
				syncEvents.syncError("", e);
				e.printStackTrace();
			} catch (QueryExecutionException e) {
				syncEvents.syncError("", e);
				e.printStackTrace();
			} catch (IOException e) {
				/* network failure, reset our sync interval to
				 * something shorter than the default
				 */
				syncInterval = FAILURE_SYNC_INTERVAL;
				
				// The shorter interval also means the next pass is never a full sync, since that
				// needs a default-length sleep.
				syncEvents.syncError("", e);
				e.printStackTrace();
			} catch (JSONException e) {
				syncEvents.syncError("", e);
				e.printStackTrace();
			} catch (ModelContentException e) {
				syncEvents.syncError("", e);
				e.printStackTrace();
			} finally {
				try {
					// The session is closed after every pass, even with no models or after an
					// error. If closing fails, a new adapter is used from the next pass on.
					comms.closeSyncSession();
				} catch (IOException e) {
					comms = new CommsAdapter();
					e.printStackTrace();
				}
			}
			
			
			// Sleep for sync interval
			long sleepTime;
			synchronized (this) {
				synchronized (this) {
					allowInterrupt = true;
					// A request made during the pass skips the sleep and starts the next pass at
					// once, with fullSync left as it was.
					if (!allowSleep) {
						allowSleep = true;
						continue;
					}
				}
				
				// Cleared before each sleep, so only the pass right after an uninterrupted
				// default-length sleep is a full sync.
				fullSync = false;
				// This is int arithmetic: 60 minutes gives 3,600,000 ms, and above 35,791 minutes
				// the product overflows.
				sleepTime = 1000 * 60 * syncInterval;
			}

			try {
				Thread.sleep(sleepTime);

				/**
				 * If there has been no interrupt in the default sync period then the next
				 * pass should be a &quot;full sync&quot;
				 */
				if (syncInterval == DEFAULT_SYNC_INTERVAL)
					fullSync = true;

			} catch (InterruptedException e) {
				// An interrupted sleep never sets fullSync; the loop then rechecks isRunning.
				e.printStackTrace();
			}
		
		}
		
		/*
		 * Close the database connection
		 */
		EventDispatcher.getInstance().deregisterEventLister(modelListener);
		try {
			dataAdapter.close();
		} catch (GeneralDatabaseException e) {
			Hooks.getInstance().e("Failed to close database", e);
			e.printStackTrace();
		}
		EventDispatcher.getInstance().close(this);
		
		Hooks.getInstance().i("SyncController thread completed");
	}
	
	
	/**
	 * Sends every local id to the model's IDSYNC_PATH endpoint and returns the parsed reply, whose
	 * "new", "deleted" and "changed" lists run() reads.
	 */
	protected Hashtable syncModelIds(DataModel model, CommsAdapter comms) throws GeneralDatabaseException, QueryExecutionException, ModelContentException, JSONException, IOException {
		
		// Request sync from server
		Vector modelIds = model.getIdentifiers();
		String response;
		response = comms.retrieve(model.getUrl() + DataModel.IDSYNC_PATH, modelIds);
		
		// process response
		return JSONConverter.convertFromJSONObject(response);
	}
	
	
	/**
	 * Model listener invokes a net sync if the model is updated
	 */
	private class ModelListener implements ModelEvents.Listener, SyncEvents.Listener {

		/** True if there is a sync in progress */
		private boolean syncInProgress = false;
		
		/**
		 * @see com.garneria.sync.events.ModelEvents#getListenerName()
		 */
		public String getListenerName() {
			return SyncController.this.getClass().getName();
		}

		synchronized public void onItemAdd(String modelClass, Hashtable item) {
			// Adds and deletes request a pass only while none is running. Updates and model
			// additions always do.
			if (!syncInProgress)
				interrupt();
		}
				
		/**
		 * Triggers a sync when an item is updated by the client (update mode 0)
		 */
		public void onItemUpdated(String modelClass, Hashtable item, Hashtable fields, int updateMode) {
			// Only client updates (mode 0) request a pass; items stored from the server by
			// DataModel use mode 1.
			if (updateMode == SyncDataAdapter.UPDATEMODE_CLIENT)
				interrupt();
				
		}

		synchronized public void onItemDeleted(String modelClass, Hashtable item) {
			// Deleting an activeplugins item removes every model listed in its ModelRegister
			// vector. A failure is logged, and the remaining models are still attempted.
			if ((modelClass.compareTo("activeplugins") == 0) && (item.containsKey("ModelRegister"))) {
				Object mrObj = item.get("ModelRegister");

				if (mrObj instanceof Vector) {
					Vector modelRegister = (Vector) mrObj;
	
					for (int i = 0; i < modelRegister.size(); i++) {
						String nextModel = modelRegister.elementAt(i).toString();
						
						try {
							getDataAdapter().removeModel(nextModel);
						} catch (Exception e) {
							e.printStackTrace();
							Hooks.getInstance().e("Failed to remove model", e);
						}
					}
				}
			}
			
			if (!syncInProgress)
				interrupt();
		}


		public void onModelAdded(String modelClass) {
			interrupt();
		}


		synchronized public void onSyncStarted() {
			syncInProgress = true;
		}


		synchronized public void onSyncCompleted() {
			syncInProgress = false;
		}


		public void onSyncStatus(String processingModelName, String status,	String message) {
			
		}


		synchronized public void onSyncError(String message, Exception e) {
			// syncCompleted is not fired after an error, so the flag is cleared here too.
			syncInProgress = false;
		}


		public void onSyncInit() {
			
		}
	}
}
