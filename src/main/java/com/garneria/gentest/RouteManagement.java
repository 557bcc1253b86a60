package com.garneria.gentest;

import com.garneria.gentest.imp.RouteManagementImp;

import java.util.Hashtable;

/**
 * Base class for routes and for the route-leg associations that link legs to a route.
 */
public abstract
class RouteManagement {

	/**
	 * The ROUTELEGS_ and ROUTES_ constants share the strings "DateCreated", "DateModified",
	 * "GroupID" and "RouteID", so the prefix alone tells the two tables apart.
	 */
	public static final String ROUTELEGS_DATECREATED = "DateCreated";
	public static final String ROUTELEGS_DATEMODIFIED = "DateModified";
	public static final String ROUTELEGS_GROUPID = "GroupID";
	public static final String ROUTELEGS_LEGID = "LegID";
	public static final String ROUTELEGS_ROUTEID = "RouteID";
	public static final String ROUTES_DATECREATED = "DateCreated";
	public static final String ROUTES_DATEMODIFIED = "DateModified";
	public static final String ROUTES_GROUPID = "GroupID";
	public static final String ROUTES_INCOMPLETE = "Incomplete";
	public static final String ROUTES_NAME = "Name";
	public static final String ROUTES_ROUTEID = "RouteID";

    /**
     * This is static, so it is shared by every RouteManagement instance.
     */
    public static String deviceId;

	public static
	RouteManagement getInstance()
	{
		// Each call returns a new object and nothing is cached here.
		return new RouteManagementImp();
	}

	/**
	 * Creates a Route using default values for field.
	 * @return ID of the created Route.
	 * @throws Exception If there's an error creating the Route.
	 */
	public
	String createRoute() throws Exception
	{
		Hashtable fields = defaultRouteFields();
		// Both convenience overloads always pass async=false.
		return createRoute(fields, false);
	}

	/**
	 * Creates a Route based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @return ID of the created Route.
	 * @throws Exception If there's an error creating the Route.
	 */
	public
	String createRoute(Hashtable fields) throws Exception
	{
        return createRoute(fields, false);
	}

	/**
	 * Creates a Route based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @param async			Whether to create asynchronously.
	 * @return ID of the created Route.
	 * @throws Exception If there's an error creating the Route.
	 */
	public abstract
	String createRoute(Hashtable fields, boolean async) throws Exception;

	/**
	 * Returns the default Fields and values for {@link #createRoute(Hashtable)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultRouteFields();

	/**
	 * Creates a Route Leg association using default values for fields.
	 * @param routeID		ID of Route Leg Parent.
	 * @throws Exception If there's an error creating the Route Leg.
	 */
	public
	void createRouteLeg(int routeID) throws Exception
	{
		Hashtable fields = defaultRouteLegFields();
		// The parent route ID is passed as its own argument, not as a key in the default fields.
		createRouteLeg(fields, routeID);
	}

	/**
	 * Creates a Route Leg association based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @param routeID		ID of Route Leg Parent.
	 * @throws Exception If there's an error creating the Route Leg.
	 */
	public abstract
	void createRouteLeg(Hashtable fields, int routeID) throws Exception;

	/**
	 * Returns the default Fields and values for {@link #createRouteLeg(Hashtable, int)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultRouteLegFields();

	/**
	 * Edits an existing Route based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @throws Exception If there's an error editing the Route.
	 */
	public abstract
	void editRoute(Hashtable fields) throws Exception;

	/**
	 * Deletes an existing Route based on row ID given.
	 * @param routeId		  ID.
	 * @throws Exception If there's an error deleting the Route.
	 */
	public abstract
	void deleteRoute(String routeId) throws Exception;

    /**
     * Runs the service.
     * @throws Exception If there's an error running the service.
     */
    public abstract
    void runService() throws Exception;
}
