package com.garneria.gentest;

import com.garneria.gentest.imp.PoiManagementImp;

import java.util.Hashtable;

/**
 * Base class for POI and POI approach warning operations. Records are Hashtables keyed by the
 * constants below.
 */
public abstract
class PoiManagement {
	public static final String POIAPPROACHWARNINGS_DISTANCE = "Distance";
	public static final String POIAPPROACHWARNINGS_GROUPID = "GroupID";
	/**
	 * This key and POI_POIID are both "PoiID", and the two GroupID keys also match, so warning
	 * fields and POI fields use the same key names.
	 */
	public static final String POIAPPROACHWARNINGS_POID = "PoiID";
	public static final String POI_DATECREATED = "DateCreated";
	public static final String POI_DATEMODIFIED = "DateModified";
	public static final String POI_GROUPID = "GroupID";
	public static final String POI_LAT = "Lat";
	public static final String POI_LEGID = "LegID";
	public static final String POI_LNG = "Lng";
	public static final String POI_NAME = "Name";
	/**
	 * The ne_ and sw_ keys are lowercase with underscores, unlike the other keys. Hashtable keys
	 * are case-sensitive, so these must match exactly.
	 */
	public static final String POI_NE_LAT = "ne_lat";
	public static final String POI_NE_LON = "ne_lon";
	public static final String POI_OFFROUTEVOICETEXT = "OffRouteVoiceText";
	public static final String POI_POIID = "PoiID";
	public static final String POI_RADIUS = "Radius";
	public static final String POI_SW_LAT = "sw_lat";
	public static final String POI_SW_LON = "sw_lon";
	public static final String POI_VOICETEXT = "VoiceText";

    /**
     * This is static, so it is shared by every PoiManagement instance.
     */
    public static String deviceId;

	public static
	PoiManagement getInstance()
	{
		// Each call returns a new object and nothing is cached here.
		return new PoiManagementImp();
	}

	/**
	 * Creates a POI using default values for field.
	 * @return ID of the created POI.
	 * @throws Exception If there's an error creating the POI.
	 */
	public
	String createPoi() throws Exception
	{
		Hashtable fields = defaultPoiFields();
		// Both convenience overloads always create synchronously.
		return createPoi(fields, false);
	}

	/**
	 * Creates a POI based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @return ID of the created POI.
	 * @throws Exception If there's an error creating the POI.
	 */
	public
	String createPoi(Hashtable fields) throws Exception
	{
        return createPoi(fields, false);
	}

	/**
	 * Creates a POI based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @param async			Whether to create asynchronously.
	 * @return ID of the created POI.
	 * @throws Exception If there's an error creating the POI.
	 */
	public abstract
	String createPoi(Hashtable fields, boolean async) throws Exception;

	/**
	 * Returns the default Fields and values for {@link #createPoi(Hashtable)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultPoiFields();

	/**
	 * Creates a POI Approach Warning using default values for fields.
	 * @param poiID			ID of Approach Warning Parent.
	 * @throws Exception If there's an error creating Poi Approach Warning.
	 */
	public
	void createPoiApproachWarning(int poiID) throws Exception
	{
		Hashtable poiFields = defaultPoiApproachWarningFields();
		// The parent POI ID is passed separately from the default fields, not as a key in them.
		createPoiApproachWarning(poiFields, poiID);
	}

	/**
	 * Creates a POI Approach Warning based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @param poiID			ID of Approach Warning Parent.
	 * @throws Exception If there's an error creating Poi Approach Warning.
	 */
	public abstract
	void createPoiApproachWarning(Hashtable fields, int poiID) throws Exception;

	/**
	 * Returns the default Fields and values for {@link #createPoiApproachWarning(Hashtable, int)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultPoiApproachWarningFields();

	/**
	 * Edits an existing POI based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @throws Exception If there's an error editing the POI.
	 */
	public abstract
	void editPoi(Hashtable fields) throws Exception;

	/**
	 * Deletes an existing POI based on row ID given.
	 * @param poiId		  ID.
	 * @throws Exception If there's an error deleting the POI.
	 */
	public abstract
	void deletePoi(String poiId) throws Exception;

    /**
     * Runs the service.
     * @throws Exception If there's an error running the service.
     */
    public abstract
    void runService() throws Exception;
}
