/*
 * Drives a route test server through a CommsAdapter sync session: each add, update, delete or
 * leg-add call tags its field table with a "process" action, posts it with set, and treats the
 * reply as success only if it contains the matching marker text. Each of these calls opens a
 * session on the "JobDispatch" channel with the inherited deviceId and records any failure as a
 * message. It closes the session in finally and only then throws that message as a plain
 * Exception. The default field methods supply starting tables for callers to fill in and pass
 * back.
 */
package com.garneria.gentest.imp;

import com.garneria.comms.CommsAdapter;
import com.garneria.gentest.Hooks;
import com.garneria.gentest.RouteManagement;
import com.garneria.util.JSONConverter;

import java.io.IOException;
import java.util.Hashtable;

public class RouteManagementImp extends RouteManagement {
	/**
	 * The markers are matched with contains, so they may appear anywhere in the reply text.
	 */
	private static final String RESPONSE_UPDATED = "updated:";
	private static final String RESPONSE_ADDED = "added:";
	private static final String RESPONSE_DELETED = "deleted:";
	private static final String RESPONSE_ERROR = "error :";
	private static final String ROUTE_SERVER = "http://routes.example/routemanager/routes/unittest.php";

	@Override
	public String createRoute(Hashtable fields,boolean runService) throws Exception {
		
		CommsAdapter comms = new CommsAdapter();
		String err = null;
		String routeID = null;
		// This writes into the caller's table, so the same table passed again later still carries
		// this process value unless it is overwritten.
		fields.put("process", "ADD");
		try{
			comms.startSyncSession("JobDispatch", deviceId);
			String retVal = comms.set(ROUTE_SERVER,fields);		
			if(retVal.contains(RESPONSE_ADDED))
			{
			// The reply is parsed as JSON and its RouteID entry becomes the return value; any
			// exception here, including one from parsing, is caught below and becomes the thrown
			// error.
			routeID = JSONConverter.convertFromJSONObject(retVal).get("RouteID").toString();
	      Hooks.getInstance().v("Added Route : "+routeID);
			}
			else
			{
				err=retVal;
			}

		}catch (Exception e){
			Hooks.getInstance().e("Failed to add Route testing ", e);
			// Example: an IOException with message "timeout" becomes
			// "java.io.IOException-timeout"; the other methods put spaces around the dash.
			err = e.getClass().getName() + "-" + e.getMessage();
			e.getMessage();

		}
		finally{
			try{comms.closeSyncSession();}
			catch(IOException e){
				Hooks.getInstance().e("Failed to close sync session for adding testing route ", e);	
			}
		}
		// The error is thrown only after the session is closed, so a failed add still releases the
		// session; a failure to close is only logged.
		if (err != null){
			throw new Exception(err);
		}
		// The service runs only on success and only when the caller asks; editRoute and
		// deleteRoute always run it after success.
		if(runService){
		runService();}
		return routeID;
	}

	@Override
	public Hashtable defaultRouteFields() {
			
			Hashtable<String,String> field= new Hashtable<String,String>();
			field.put("GroupID", "1");
            field.put("Name", "Robin test");
            field.put("DateCreated", "2014-07-18"); 
            field.put("DateModified", "2014-07-18");
            field.put("Incomplete", "False");	
		return field;
	}

	@Override
	public void editRoute(Hashtable updateFields) throws Exception {

		updateFields.put("process", "UPDATE");
		String err = null;
		
		CommsAdapter comms = new CommsAdapter();	
		try{
			comms.startSyncSession("JobDispatch", deviceId);
			
			String retVal = comms.set(ROUTE_SERVER,updateFields);
			
			if(retVal.contains(RESPONSE_UPDATED))
			{
				String message=retVal.substring(RESPONSE_UPDATED.length());
				Hooks.getInstance().v("Error got");
			}
			else
			{
				err = retVal;
			}									
		}catch (Exception e){
			Hooks.getInstance().e("Failed to update route for testing", e);
			err = e.getClass().getName() + " - " + e.getMessage();			
		}
		finally{
			try{comms.closeSyncSession();}
			catch(IOException e){
				Hooks.getInstance().e("Failed to close sync session for updating a route ", e);	
			}
		}
				if (err != null){
				    throw new Exception(err);
			    }
		runService();
	}

	@Override
	public void deleteRoute(String routeID) throws Exception {
		CommsAdapter comms = new CommsAdapter();
		boolean exceptionHappen= false;
        String exceptioncontext=null;
		try{
			comms.startSyncSession("JobDispatch", deviceId);
			Hooks.getInstance().v("Deleting Route :"+routeID);
			Hashtable<String, String> fields =new Hashtable<String,String>();
			fields.put("RouteID", routeID);
	        fields.put("process", "DELETE");
			String delResponse = comms.set(ROUTE_SERVER,fields);	
			if(delResponse.contains(RESPONSE_DELETED))
			{
				
				Hooks.getInstance().v("The data deleted successfully :"+routeID);
			}
			else{
				// A reply without the deleted marker is thrown here and caught just below, so it
				// reaches the caller as "java.lang.Exception - " followed by the reply.
				throw new Exception(delResponse);
			}
			
		}catch(Exception e){
			Hooks.getInstance().e("Failed to delete a route for testing",e);	
			exceptionHappen = true;
			exceptioncontext = e.getClass().getName() + " - " + e.getMessage();
			
		}finally{
			try{comms.closeSyncSession();}
			catch(IOException e){
				Hooks.getInstance().e("Failed to close sync session for deleting a single Route",e);	
			}	
		}
		 if(exceptionHappen)
		 {
			 throw new Exception(exceptioncontext);
		 }
		 runService();
	}

	@Override
	public void runService() throws Exception {

	}

	/**
	 * This is needed because the raw table receives an Integer RouteID alongside the String
	 * entries that defaultRouteLegFields supplies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void createRouteLeg(Hashtable field,int routeId ) throws Exception {
		CommsAdapter comms= new CommsAdapter();
		String err=null;
		field.put("process", "ADDROUTELEG");
		field.put("RouteID", routeId);
		try{
			comms.startSyncSession("JobDispatch", deviceId);
			String retVal = comms.set(ROUTE_SERVER,field);
			if(retVal.contains(RESPONSE_ADDED))
			{
			JSONConverter.convertFromJSONObject(retVal);
			Hooks.getInstance().v("Added Route Leg");
			}
			else{
			err=retVal;
			}
		}catch(Exception e){
			Hooks.getInstance().e("Failed to add RouteLegs for testing ", e);
			err = e.getClass().getName() + " - " + e.getMessage();
			e.getMessage();
		}
		finally{
			try{comms.closeSyncSession();}
			catch(IOException e){
				Hooks.getInstance().e("Failed to close sync session for addinf testing Route Leg", e);	
			}
			
		}
		if (err != null){
			throw new Exception(err);
		}	
	}
	
	@Override
	public Hashtable defaultRouteLegFields() {
		Hashtable<String,String> field= new Hashtable<String,String>();
		field.put("GroupID", "1");
        field.put("LegID", "8");
        field.put("DateCreated", "2014-07-28"); 
        field.put("DateModified", "2014-07-28");
		return field;
	}

}
