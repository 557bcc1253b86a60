package com.garneria.gentest;

import com.garneria.gentest.imp.GeofenceManagementImp;

import java.util.Hashtable;

/**
 * Base class for geofence operations. Callers get an implementation from getInstance and pass
 * records as Hashtables keyed by the constants below.
 */
public abstract
class GeofenceManagement {

	public static final String GEOFENCEAPPROACHWARNINGS_DISTANCE = "Distance";
	/**
	 * This key and GEOFENCE_GEOFENCEID are both "GeofenceID", and the two GroupID keys also match,
	 * so warning fields and geofence fields use the same key names.
	 */
	public static final String GEOFENCEAPPROACHWARNINGS_GEOFENCEID = "GeofenceID";
	public static final String GEOFENCEAPPROACHWARNINGS_GROUPID = "GroupID";
	public static final String GEOFENCE_COLOR = "Color";
	public static final String GEOFENCE_DATECREATED = "DateCreated";
	public static final String GEOFENCE_DATEMODIFIED = "DateModified";
	public static final String GEOFENCE_GEOFENCEID = "GeofenceID";
	public static final String GEOFENCE_GROUPID = "GroupID";
	public static final String GEOFENCE_NAME = "Name";
	public static final String GEOFENCE_SPEEDLIMIT = "SpeedLimit";
	public static final String GEOFENCE_VALUE = "Value";
	public static final String GEOFENCE_VOICETEXT = "VoiceText";

    /**
     * This is static, so one value is shared by every instance no matter which getInstance call
     * produced it.
     */
    public static String deviceId;

	public static
	GeofenceManagement getInstance() 
	{
		// Each call returns a new object and nothing is cached, so state held by one instance
		// isn't visible through another.
		return new GeofenceManagementImp();
	}

	/**
	 * Creates a Geofence using default values for field.
	 * @return ID of the created Geofence.
	 * @throws Exception If there's an error creating the Geofence.
	 */
	public
	String createGeofence() throws Exception
	{
		Hashtable fields = defaultGeofenceFields();
		// The convenience overloads always pass async=false. Use the two-argument form to create
		// asynchronously.
		return createGeofence(fields, false);
	}

	/**
	 * Creates a Geofence based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @return ID of the created Geofence.
	 * @throws Exception If there's an error creating the Geofence.
	 */
	public
	String createGeofence(Hashtable fields) throws Exception
	{
        return createGeofence(fields, false);
	}

	/**
	 * Creates a Geofence based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @param async			Whether to create asynchronously.
	 * @return ID of the created Geofence.
	 * @throws Exception If there's an error creating the Geofence.
	 */
	public abstract
	String createGeofence(Hashtable fields, boolean async) throws Exception;

	/**
	 * Returns the default Fields and values for {@link #createGeofence(Hashtable)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultGeofenceFields();

	/**
	 * Creates a GeofenceApproachWarning using the default values for fields.
	 * @param geofenceID	ID of Approach Warning Parent.
	 * @throws Exception If there's an error creating GeofenceApproachWarning.
	 */
	public
	void createGeofenceApproachWarning(int geofenceID) throws Exception
	{
		Hashtable fields = defaultGeofenceApproachWarningFields();
		// The parent ID is passed as its own argument, not as a key in the default fields.
		createGeofenceApproachWarning(fields, geofenceID);
	}

	/**
	 * Creates a GeofenceApproachWarning under a Geofence with the given
     * field values.
	 * @param fields		List of field values as String=String pairs.
	 * @param geofenceID	ID of Approach Warning Parent.
	 * @throws Exception If there's an error creating GeofenceApproachWarning.
	 */
	public abstract
	void createGeofenceApproachWarning(Hashtable fields, int geofenceID) throws Exception;

	/**
	 * Returns the default Fields and values for {@link #createGeofenceApproachWarning(Hashtable, int)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultGeofenceApproachWarningFields();

	/**
	 * Edits an existing Geofence based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @throws Exception If there's an error editing the Geofence.
	 */
	public abstract
	void editGeofence(Hashtable fields) throws Exception;

	/**
	 * Deletes an existing Geofence based on row ID given.
	 * @param geofenceId		  ID.
	 * @throws Exception If there's an error deleting the Geofence.
	 */
	public abstract
	void deleteGeofence(String geofenceId) throws Exception;

    /**
     * Runs the service.
     * @throws Exception If there's an error running the service.
     */
    public abstract
    void runService() throws Exception;

}
