package com.garneria.gentest;

import com.garneria.gentest.imp.LegManagementImp;

import java.util.Hashtable;

/**
 * Base class for leg records keyed by the column names below. Start and end points use separate
 * Lat and Lng keys.
 */
public abstract
class LegManagement {
	public static final String LEGS_DATECREATED = "DateCreated";
	public static final String LEGS_DATEMODIFIED = "DateModified";
	public static final String LEGS_ENDLAT = "EndLat";
	public static final String LEGS_ENDLNG = "EndLng";
	public static final String LEGS_GROUPID = "GroupID";
	public static final String LEGS_LEGID = "LegID";
	public static final String LEGS_NAME = "Name";
	public static final String LEGS_STARTLAT = "StartLat";
	public static final String LEGS_STARTLNG = "StartLng";
	public static final String LEGS_VALUE = "Value";

    /**
     * This is static, so it is shared by every LegManagement instance.
     */
    public static String deviceId;

	public static
	LegManagement getInstance()
	{
		// Each call returns a new object and nothing is cached here.
		return new LegManagementImp();
	}

	/**
	 * Creates a Leg Record Using Default Values.
	 * @return ID of the created Leg.
	 * @throws Exception If there's an error creating the Leg Record.
	 */
	public
	String createLeg() throws Exception
 {
		Hashtable fields = defaultLegFields();
		// This is always synchronous. Use createLeg(Hashtable, boolean) to pass async=true.
		return createLeg(fields, false);
	}

	/**
	 * Creates a Leg Record Based On External Values.
	 * @param fields            Hashtable of column names and values.
	 * @return ID of the created Leg.
	 * @throws Exception If there's an error creating the Leg Record.
	 */
	public
	String createLeg(Hashtable fields) throws Exception
	{
        // This also passes async=false, whatever fields are given.
        return createLeg(fields, false);
	}

	/**
	 * Returns a hashtable of field names and default value for {@link #createLeg(Hashtable)}
	 * @return Hashtable of field names and default values
	 */
	public abstract
	Hashtable defaultLegFields();

	/**
	 * Edits an Existing Leg Record Based on Hashtable of field values.
	 * @param fields            Hashtable of column names and values.
	 */
	public abstract
	void editLeg(Hashtable fields) throws Exception;

	/**
	 * Deletes a Leg Record Based on LegID.
	 * @param legId             LegID.
	 */
	public abstract
	void deleteLeg(String legId) throws Exception;

	/**
	 * Creates an asynchronous or synchronous Leg record Based on field values given.
	 * @param fields			List of field values as String=String pairs.
	 * @param async             Asynchronous or Synchronous
	 * @throws Exception If there's an error creating the Leg Record.
	 */
	public abstract
	String createLeg(Hashtable fields, boolean async) throws Exception;

    /**
     * Runs the service.
     * @throws Exception If there's an error running the service.
     */
    public abstract
    void runService() throws Exception;
}
