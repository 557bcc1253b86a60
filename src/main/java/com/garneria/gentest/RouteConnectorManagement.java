package com.garneria.gentest;

import com.garneria.gentest.imp.RouteConnectorManagementImp;

import java.util.Hashtable;

/**
 * Base class for route connector records. Each record has a start and end coordinate pair and a
 * RouteID key.
 */
public abstract
class RouteConnectorManagement {
	public static final String ROUTECONNECTORS_CONNECTORID = "ConnectorID";
	public static final String ROUTECONNECTORS_ENDLAT = "EndLat";
	public static final String ROUTECONNECTORS_ENDLNG = "EndLng";
	public static final String ROUTECONNECTORS_GROUPID = "GroupID";
	public static final String ROUTECONNECTORS_ROUTEID = "RouteID";
	public static final String ROUTECONNECTORS_STARTLAT = "StartLat";
	public static final String ROUTECONNECTORS_STARTLNG = "StartLng";
	/**
	 * "Value" is the same key string used by the leg and geofence tables.
	 */
	public static final String ROUTECONNECTORS_VALUE = "Value";

    /**
     * This is static, so it is shared by every RouteConnectorManagement instance.
     */
    public static String deviceId;

	public static
	RouteConnectorManagement getInstance()
	{
		// Each call returns a new object and nothing is cached here.
		return new RouteConnectorManagementImp();
	}

	/**
	 * Creates a RouteConnector Record Using Default Values.
	 * @return ID of the created RouteConnector.
	 * @throws Exception If there's an error creating the RouteConnector Record.
	 */
	public
	String createRouteConnector() throws Exception
 {
		Hashtable fields = defaultRouteConnectorFields();
		// This is always synchronous. Use createRouteConnector(Hashtable, boolean) to pass
		// async=true.
		return createRouteConnector(fields, false);
	}

	/**
	 * Creates a RouteConnector Record Based On External Values.
	 * @param fields            Hashtable of column names and values.
	 * @return ID of the created RouteConnector.
	 * @throws Exception If there's an error creating the RouteConnector Record.
	 */
	public
	String createRouteConnector(Hashtable fields) throws Exception
	{
        // This also passes async=false, whatever fields are given.
        return createRouteConnector(fields, false);
	}

	/**
	 * Returns a hashtable of field names and default value for {@link #createRouteConnector(Hashtable)}
	 * @return Hashtable of field names and default values
	 */
	public abstract
	Hashtable defaultRouteConnectorFields();

	/**
	 * Edits an Existing RouteConnector Record Based on Hashtable of field values.
	 * @param fields            Hashtable of column names and values.
	 */
	public abstract
	void editRouteConnector(Hashtable fields) throws Exception;

	/**
	 * Deletes a RouteConnector Record Based on ConnectorID.
	 * @param connectorId             ConnectorID.
	 */
	public abstract
	void deleteRouteConnector(String connectorId) throws Exception;

	/**
	 * Creates an asynchronous or synchronous RouteConnector record Based on field values given.
	 * @param fields			List of field values as String=String pairs.
	 * @param async             Asynchronous or Synchronous
	 * @throws Exception If there's an error creating the RouteConnector Record.
	 */
	public abstract
	String createRouteConnector(Hashtable fields, boolean async) throws Exception;

    /**
     * Runs the service.
     * @throws Exception If there's an error running the service.
     */
    public abstract
    void runService() throws Exception;
}
