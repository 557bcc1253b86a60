package com.garneria.sync;

import com.garneria.database.DatabaseManager;
import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////
// Takes care of all interaction with the database.
///////////////////////////////////////////////////////////////////////////////////////

public abstract class SyncDataAdapter 
{
	/**
	 * Each call builds a new SyncDataAdapterImp around the given controller. Nothing is cached
	 * here, so callers must keep the instance they get back.
	 */
	public static SyncDataAdapterImp getInstance(SyncController controller)
	{
		return new SyncDataAdapterImp(controller);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////////////////

	protected static final String	SYNCCOLLECTION_TABLE = "SyncCollection";				// Main data model table.
    /**
     * Some column names are used by more than one table: ModelName is in both SyncCollection and
     * SyncCollectionUpdates, and the Loc* columns are in both SyncCollectionUpdates and Locations.
     */
    public static final String      SYNCCOLLECTION_MODELNAME = "ModelName";                 // Name of data model.
	public static final String 		SYNCCOLLECTION_REQUESTURL = "RequestURL";				// URL for the server side data model.
	public static final String 		SYNCCOLLECTION_IDFIELD = "IdField";						// Name of the identifying field.
		
	protected static final String 	SUBMODEL_TABLE = "SubModels";							// Sub model table.
	protected static final String 	SUBMODEL_NAME = "SubModelName";			   				// Name of the sub model.
	protected static final String 	SUBMODEL_PARENTMODEL = "ParentModel";					// Name of the parent data model.
	protected static final String 	SUBMODEL_PARENTID = "ParentId";							// Identifying value of the parent record for this sub model.
	protected static final String 	SUBMODEL_CONTENT = "Content";							// The content of this sub model.
	protected static final String 	SUBMODEL_TYPE_VECTOR = "subVector";						// Marker for vector sub-models
	protected static final String 	SUBMODEL_TYPE_HASHTABLE = "subHashtable";				// Marker for hashtable sub-models.
			
	protected static final String 	MODS_TABLE = "SyncCollectionUpdates";					// Model updates table
	protected static final String 	MODS_MODELNAME = "ModelName";							// Name of the data model marked as updated.
	protected static final String 	MODS_IDVALUE = "IdValue";								// Identifying value that marks this record as updated.
	protected static final String 	MODS_MODTIME = "ModTime";								// Last modified time on the device.
	
	protected static final String	LOCATIONS_TABLE = "Locations";							// Location result table
	public static final String		LOC_LAT = "LocLat";										// Latitude.
	public static final String		LOC_LNG = "LocLng";										// Longitude.
	public static final String		LOC_TS = "LocTs";										// Timestamp.
	public static final String		LOC_SPD = "LocSpd";										// Speed.
	public static final String		LOC_HDG = "LocHdg";										// Heading.
	public static final String		LOC_ALT = "LocAlt";										// Altitude.

    public static final int 	    UPDATEMODE_CLIENT = 0;									// Indicates the change came from the client and should be synced
    public static final int 	    UPDATEMODE_SERVER = 1;									// Indicates the change came from the server and should not be synced.

	///////////////////////////////////////////////////////////////////////////////////////
	// Public constants
	///////////////////////////////////////////////////////////////////////////////////////

	public static final String 		CLAUSE_LIMIT = "count";									// Limits the query to the given amount of records.
	public static final String 		CLAUSE_ORDER = "order";									// Indicates which flags to order by.
	public static final String 		CLAUSE_WHERE = "where";									// Indicates which field/values must match for result to be included.
	public static final String 		CLAUSE_SELECT = "select";								// Idicates which flags are required in the result.
	public static final String 		CLAUSE_DISTINCT = "distinct";
	public static final String 		CLAUSE_GROUPBY = "groupby";
	
    ///////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////

    protected SyncController controller; 			 								        // Main syncing controller.
    /**
     * Only initialiseDatabase sets this here. close() dereferences it, so close() must not run
     * before a successful initialise.
     */
    protected DatabaseManager db;																	// Connection to the database.

    ///////////////////////////////////////////////////////////////////////////////////////
    // Public interface
    ///////////////////////////////////////////////////////////////////////////////////////

	public synchronized void initialiseDatabase() throws GeneralDatabaseException, QueryExecutionException
	{
		// Opens or creates the application's database and makes sure all four tables exist with at
		// least the columns listed below. It can run against an existing database, because tables
		// already present are reconciled rather than recreated.
		Hooks.getInstance().v("Init database");
		db = DatabaseManager.databaseManagerFactory(controller.getFrameworkLink());
		// Spaces become underscores in the database name, e.g. "Field Tracker" gives
		// "Field_Tracker". Other characters pass through unchanged.
		String dbName = controller.getApplicationName().replace(' ', '_');
		db.openOrCreateDatabase(dbName);

		// Create the required tables.
		Vector fields = new Vector();
		fields.add(SYNCCOLLECTION_MODELNAME);
		fields.add(SYNCCOLLECTION_REQUESTURL);
		fields.add(SYNCCOLLECTION_IDFIELD);

		// Every table follows this pattern: create it with the list when absent, otherwise pass
		// the same list to syncTableColumns. To add a column, add it to the matching list only.
		if (!db.containsTable(SYNCCOLLECTION_TABLE)) 
		{
	    	db.createTable(SYNCCOLLECTION_TABLE, fields);
	    }
	    else
	    {
	    	// Ensure table fields are all there. 
	    	db.syncTableColumns(SYNCCOLLECTION_TABLE, fields);
	    }
	    
	    // Create the submodel table
	    fields = new Vector();
		fields.add(SUBMODEL_NAME);
		fields.add(SUBMODEL_PARENTMODEL);
		fields.add(SUBMODEL_PARENTID);
		fields.add(SUBMODEL_CONTENT);
	    
	    if (!db.containsTable(SUBMODEL_TABLE)) 
		{
	    	db.createTable(SUBMODEL_TABLE, fields);
	    }
	    else
	    {
	    	// Ensure table fields are all there. 
	    	db.syncTableColumns(SUBMODEL_TABLE, fields);
	    }	
	    
	    // Create the model updates table.
	    fields = new Vector();
		fields.add(MODS_MODELNAME);
		fields.add(MODS_IDVALUE);
		fields.add(MODS_MODTIME);
		// The updates table also holds the six location columns, under the same names as in the
		// Locations table.
		fields.add(LOC_LAT);
		fields.add(LOC_LNG);
		fields.add(LOC_TS);
		fields.add(LOC_SPD);
		fields.add(LOC_HDG);
		fields.add(LOC_ALT);

	    if (!db.containsTable(MODS_TABLE)) 
		{
	    	db.createTable(MODS_TABLE, fields);
	    }
	    else
	    {
	    	// Ensure table fields are all there. 
	    	db.syncTableColumns(MODS_TABLE, fields);
	    }

	    // Create the location table.
	    fields = new Vector();
		fields.add(LOC_LAT);
		fields.add(LOC_LNG);
		fields.add(LOC_TS);
		fields.add(LOC_SPD);
		fields.add(LOC_HDG);
		fields.add(LOC_ALT);
	    
	    if (!db.containsTable(LOCATIONS_TABLE)) 
		{
	    	db.createTable(LOCATIONS_TABLE, fields);
	    }
	    else
	    {
	    	// Ensure table fields are all there. 
	    	db.syncTableColumns(LOCATIONS_TABLE, fields);
	    }
	    
	}
	
	/**
	 * Closes the connection, retrying while it still reports itself open. If it is already closed,
	 * the loop never runs and nothing is thrown.
	 */
	public synchronized void close() throws GeneralDatabaseException
	{
		Hooks.getInstance().i("Closing database connection");
		
		// count is checked before it is incremented, so there are at most 21 close attempts, with
		// a 250 ms pause after each failure (21 x 250 = 5250 ms of waiting at most).
		int count = 0;
		GeneralDatabaseException lastError = null;
		while (count <= 20 && db.isOpen())
		{
			// Cleared at the start of each attempt, so an earlier failure followed by a successful
			// close throws nothing. Only a failure on the final attempt made is rethrown.
			lastError = null;
			count++;
			Hooks.getInstance().d("Closing database connection, attempt " + count);
			
			try
			{
				db.close();
				Hooks.getInstance().d("Database connection closed");
			}
			catch (GeneralDatabaseException closeError)
			{
				// Failed to close - retry a limited number of times.
				Hooks.getInstance().e("Failed to close database connection", closeError);
				lastError = closeError;
				
				try
				{
					// Give it a chance.
					Thread.sleep(250);
				}
				catch (InterruptedException sleepError)
				{
					// Ignored - just retry.
				}
			}
		}
		
		if (lastError != null)
		{
			throw lastError;
		}
	}

	// ----- Control

	public abstract void requiredModel(String modelName, String requestUrl, String idField)
		throws GeneralDatabaseException, QueryExecutionException;

	public abstract void removeModel(String modelName)
		throws GeneralDatabaseException, QueryExecutionException;

	// ----- Model data
	
	public abstract int modelSize(String modelName);
	
	public abstract Vector getModelList()
		throws GeneralDatabaseException, QueryExecutionException;
	
	public abstract Hashtable getModelSpecification(String modelName)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;

	public abstract Vector getModelContents(String modelName)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;
	
	public abstract Vector getModelIdentifiers(String modelName)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;
  		
	public abstract Vector queryModel(String modelName, Hashtable query)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;
	
	public abstract Hashtable getModelItem(String modelName, String id)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;
		
	public abstract void deleteModelItem(String modelName, String id)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;
		
	/**
	 * updateMode is expected to be UPDATEMODE_CLIENT or UPDATEMODE_SERVER. Per those constants,
	 * only client changes are meant to be synced.
	 */
	public abstract void setModelItem(String modelName, Hashtable item, int updateMode)
		throws GeneralDatabaseException, QueryExecutionException, ModelContentException;
	
	// ----- Model info
	
	public abstract Hashtable lastClientUpdate(String modelName, String syncType)
		throws GeneralDatabaseException, QueryExecutionException;

	/**
	 * The argument order differs between these two: markAsSynced takes the model name first, while
	 * setClientUpdated takes the id first.
	 */
	protected abstract void markAsSynced(String modelName, String id) 
		throws GeneralDatabaseException, QueryExecutionException;
	
	protected abstract void setClientUpdated(String id, String modelName) 
		throws GeneralDatabaseException, QueryExecutionException;
	
	// ----- Location based
	
	public abstract Hashtable getLastKnownLocation()
		throws GeneralDatabaseException, QueryExecutionException;
}
