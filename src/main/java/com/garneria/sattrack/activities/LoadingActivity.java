/*
 * Shows a loading screen, starts the three app services, and waits for the sync service to
 * announce that it is active. It then reads the single "uiconfig" record from the sync data
 * adapter to choose which activity to open next. If the model specification is not known yet, it
 * registers uiconfig as a required model. Later sync events, such as the sync starting up or a
 * uiconfig item being added or updated, call initActivity again. onPause removes both listeners
 * and finishes the activity, so it never returns after leaving the screen.
 */
package com.garneria.sattrack.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import com.garneria.event.EventDispatcher;
import com.garneria.generic.ServiceLauncher;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.R;
import com.garneria.sattrack.SatTrackSyncService;
import com.garneria.sattrack.loading.UiConfigModel;
import com.garneria.sync.SyncController;
import com.garneria.sync.events.ModelEvents;
import com.garneria.sync.events.SyncEvents;

import java.util.Hashtable;
import java.util.Vector;

public class LoadingActivity extends Activity implements ModelEvents.Listener, SyncEvents.Listener 
{
	/**
	 * The model name that is looked up, checked in the item callbacks, and registered along with
	 * the id field and the URL below.
	 */
	protected final static String UICONFIG_MODELNAME = "uiconfig";
	protected final static String UICONFIG_IDFIELD = "DeviceID";
	protected final static String UICONFIG_URL = 
			"http://tracking.example/uiconfig/";

	/**
	 * Only the sync-service-active action leads to setupSync. The filter built in onResume holds
	 * just that action.
	 */
	private BroadcastReceiver syncStateReceiver = new BroadcastReceiver() 
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if( action.compareTo( SatTrackSyncService.SYNCSERVICE_ACTIVE ) == 0 )
			{
				setupSync();
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		ServiceLauncher
				.launchService(this, "LoadingActivity", "com.garneria.sattrack",
						"SatTrackSyncService");
		
		ServiceLauncher
			.launchService(this, "LoadingActivity", "com.garneria.sattrack",
					"SatTrackTrackingService");

		ServiceLauncher
				.launchService(this, "LoadingActivity", "com.garneria.sattrack",
						"SatTrackDuressService");
	}

	@Override
	protected void onPause() 
	{
		// Undoes the receiver registration from onResume and the listener registration from
		// setupSync. Deregistering happens even if setupSync never ran.
		unregisterReceiver(syncStateReceiver);
		EventDispatcher.getInstance().deregisterEventLister( this );
		super.onPause();
		finish();
	}

	@Override protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction( SatTrackSyncService.SYNCSERVICE_ACTIVE );
				
		// Registered in onResume so that it pairs with the unregister in onPause on every cycle.
		registerReceiver(syncStateReceiver, filter);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}
	
	protected void setupSync()
	{
		// The listener is registered before the running check, so if the controller is not yet
		// running, onSyncInit can still reach initActivity later.
		EventDispatcher.getInstance().registerEventListener( this ); 

		if( (SyncController.getInstance() != null) &&
		    SyncController.getInstance().isRunning() )
		{
			initActivity(); 
		}
	}

	protected void initActivity()
	{
		// Stays null if the lookup throws, which sends control to the required-model branch.
		Hashtable model=null;
		try
		{
			model = SyncController.getInstance().getDataAdapter().
					getModelSpecification( UICONFIG_MODELNAME );
		}
		catch ( Exception e )
		{
			Hooks.getInstance().e("Failed to lookup model specification for "+UICONFIG_MODELNAME, e);
		}
		if (model != null)
		{
			try
			{
				Vector v = SyncController.getInstance().getDataAdapter().
						getModelContents(UICONFIG_MODELNAME);
				UiConfigModel uicm;
				// Exactly one item is expected. For example, two items throw, the error is logged,
				// and nothing is launched.
				if ( (v==null) || (v.size()==1) )
					uicm = new UiConfigModel( (Hashtable)v.firstElement() );
				else
					throw new Exception( UICONFIG_MODELNAME+" does not contain 1 item"+
									 	 " as expected" );
				launchActivity( uicm );
				
			}
			catch (Exception e)
			{
				Hooks.getInstance().e("Failed to load "+UICONFIG_MODELNAME, e);
			}
		}
		else //Model not known yet: register it as a required model.
		{
			try
			{
				// Once the model syncs, onItemAdd for uiconfig calls initActivity again, and that
				// call then finds the specification.
				SyncController.getInstance().getDataAdapter()
							.requiredModel( UICONFIG_MODELNAME, UICONFIG_URL, UICONFIG_IDFIELD );
			}
			catch (Exception e)
			{
				Hooks.getInstance().e(
						"Failed to set "+UICONFIG_MODELNAME+" as a required model", e);
			}
		}
	}

	/**
	 * Runs on the UI thread so that startActivity works whichever thread the sync callbacks use.
	 * The activity class name must match one of three names exactly; any other name launches
	 * nothing.
	 */
	protected void launchActivity(final UiConfigModel uicm)
	{
		//Launch the Activity named in the uiconfig, passing on its home page.
		runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				if (uicm.getActivityClass().compareTo("SatTrackActivity")==0)
				{
					Intent launcher = new Intent( LoadingActivity.this,
	                									SatTrackActivity.class );
					launcher.putExtra( "HomePage", uicm.getHomePage() );
					startActivity( launcher );
				}
				else if (uicm.getActivityClass().compareTo("HomeActivity")==0)
				{
					Intent launcher = new Intent( LoadingActivity.this,
							HomeActivity.class );
					launcher.putExtra( "HomePage", uicm.getHomePage() );
					startActivity( launcher );
				}
				else if (uicm.getActivityClass().compareTo("AngularActivity")==0)
				{
					Intent launcher = new Intent(LoadingActivity.this, AngularActivity.class);
					launcher.putExtra("HomePage", uicm.getHomePage());
					startActivity(launcher);
				}
			}
		});
	}
	
	// Listener implementation
	public String getListenerName()
	{
		return "LoadingActivity";
	}
	
    /**
     * The sync controller's init event runs the same uiconfig check that setupSync runs when the
     * controller is already running.
     */
    public void onSyncInit()
    {
		initActivity();
    }

    public void onSyncStarted() { }
    
    public void onSyncCompleted() { }
    
    public void onModelAdded( String modelClass )  { }
    
    public void onSyncStatus( String modelClass, String state, String error ) { }

    public void onSyncError( String errorMessage, Exception exception ) { }
    
    /**
     * Item events for any other model are ignored.
     */
    public void onItemAdd( String modelClass, Hashtable item )
    {
		if( modelClass.compareTo(UICONFIG_MODELNAME)==0 )
		{
			initActivity();
		}
    }

    /**
     * An updated uiconfig runs initActivity again, so a changed record can launch an activity
     * again.
     */
    public void onItemUpdated( String modelClass, Hashtable oldVersion, Hashtable newVersion,
    						   int changeSource )
	{
		if( modelClass.compareTo(UICONFIG_MODELNAME)==0 ) 
		{
			initActivity();
		}
	}

	public void onItemDeleted( String modelClass, Hashtable oldVersion ) { }
}
