/*
 * Sends add, update and delete requests for legs to a remote route-management endpoint through a
 * CommsAdapter sync session, turning any failure into a thrown Exception. Each request method puts
 * a "process" key into a field table, opens a "JobDispatch" session with the inherited deviceId,
 * posts the table with set, and checks the reply text for a marker. The session is closed in a
 * finally block before the method decides whether to throw, so it is released on both success and
 * failure. runService is called only after a successful request, and defaultLegFields supplies a
 * starter table for createLeg.
 */
package com.garneria.gentest.imp;

import com.garneria.comms.CommsAdapter;
import com.garneria.gentest.Hooks;
import com.garneria.gentest.LegManagement;
import com.garneria.util.JSONConverter;

import java.io.IOException;
import java.util.Hashtable;

public class LegManagementImp extends LegManagement{
	/**
	 * These markers are matched with contains, so a marker anywhere in the reply text counts, not
	 * only at its start.
	 */
	private static final String RESPONSE_UPDATED = "updated:";
	private static final String RESPONSE_ADDED = "added:";
	private static final String RESPONSE_ERROR = "error :";
	private static final String RESPONSE_DELETED = "deleted:";
	@Override
	public String createLeg( Hashtable fields,boolean runService)
			throws Exception {
		//Using HTTP Post, Add Leg
		CommsAdapter comms = new CommsAdapter();
		String legID = null;
		String error = null;
		// This changes the caller's table, and the process key stays in it after the call, so
		// reusing the same table later overwrites the key with another process value.
		fields.put("process", "ADD");
		try{
			comms.startSyncSession("JobDispatch",deviceId);
			String response = comms.set("http://routes.example/routemanager/legs/unittest.php", fields);
			
			if(response.contains(RESPONSE_ADDED)){
				// On an "added:" reply the whole response goes to JSONConverter and its LegID
				// entry is returned as text.
				legID = JSONConverter.convertFromJSONObject(response).get("LegID").toString();
				Hooks.getInstance().v("Added Leg :" + legID);
			}else{
				error =response;
			}
			
		}catch(Exception ex){
			Hooks.getInstance().e("Failed to add Leg resting ",ex);
			// Any exception from startSyncSession, set or the JSON step is stored as class name
			// plus message rather than rethrown, so the session close in finally still runs first.
			error = (ex.getClass().getName()+"-"+ ex.getMessage());
			ex.getMessage();
		}finally{
			// A failed close is only logged and never sets error, so a request that otherwise
			// succeeded still returns normally.
			try{
				comms.closeSyncSession();
			}catch(IOException ex){
				Hooks.getInstance().e("Failed to close sync session for adding testing leg ",ex);
			}
		}
		// The throw comes after finally, so the session is already closed; its message is either
		// the raw server reply or the class-and-message text.
		if(error != null){
			throw new Exception(error);
		}
		// When the caller passes false, runService is skipped, and an error throws before this
		// line is reached.
		if(runService){
			runService();
		}
		return legID;	
	}
	//Populates a Hashtable with models of fields used to load a Leg.
	@Override
	public Hashtable defaultLegFields() {
		
		// Each call builds a new table, so adding a process key to it does not affect later
		// default tables.
		Hashtable<String, String> field = new Hashtable<String, String>();
		field.put("GroupID", "1");
		field.put("Name", "Test Leg");
		field.put("Value", "Test");
		field.put("DateCreated","2014-07-23");
		field.put("DateModified","2014-07-23");            
		field.put("StartLat","-27.4192422");
		field.put("EndLat","-27.4120542");
		field.put("StartLng","153.0737011");
		field.put("EndLng","153.07462859999998");
	
		return field;
	}
	@Override
	public void editLeg(Hashtable updateFields) throws Exception {
		// The request flow matches createLeg, but no ID key is added here, so whatever identifies
		// the leg has to come from the caller's table.
		updateFields.put("process", "UPDATE");
		String error = null;
		CommsAdapter comms = new CommsAdapter();
		try
		{
			comms.startSyncSession("JobDispatch",deviceId);
			// Making Post Request to update Leg
			String response = comms.set("http://routes.example/routemanager/legs/unittest.php", updateFields);
			// Analyzing Response
			if(response.contains(RESPONSE_UPDATED)){
				String legId = response.substring((RESPONSE_UPDATED).length( ));
				Hooks.getInstance().v("Error got");
					
			}else{
				error = response;
			}
		}catch(Exception ex){
			Hooks.getInstance().e("Failed to update leg for testing",ex);
			error = ex.getClass().getName()+" - "+ ex.getMessage();
		}finally{
			try{
				comms.closeSyncSession();
			}catch(IOException ex){
				Hooks.getInstance().e("Failed to close sync session for updating a leg ",ex);
			}
		}
		if( error !=null ){
			throw new Exception();
			}
		// Unlike createLeg there is no flag, so a successful update always calls runService.
		runService();
		
	}
	@Override
	public void deleteLeg(String legID)
			throws Exception {
		//using POST to delete a single leg
		
			CommsAdapter comms = new CommsAdapter();
			// code acts as the failure flag: only the catch sets it to 1, and error holds the
			// message for the throw below.
			int code = 0;
			String error = null;
			    	
	    	
			try{
	    		 comms.startSyncSession("JobDispatch",deviceId);
	    		 Hooks.getInstance().v("Deleting Leg :" + legID);
	    		 Hashtable<String,String> fields = new Hashtable<String,String>();
				 //adding the leg id
				 fields.put("LegID", legID);
				 //Adding the process for the delete function
				 fields.put("process","DELETE");
				 //doing post http request to delete
				 String delResponse = comms.set("http://routes.example/routemanager/legs/unittest.php", fields);
				 if(delResponse.contains(RESPONSE_DELETED)){
			    		Hooks.getInstance().v("The data deleted successfully :"+legID);
			    	}else{
			    		// A reply without "deleted:" is thrown so that it takes the same catch
			    		// path as a transport failure; for example, a reply "error : x" becomes
			    		// "java.lang.Exception - error : x".
			    		throw new Exception(delResponse);
			    	}
			}catch(Exception ex ){
				Hooks.getInstance().e("Failed to delete a leg for testing ",ex);
				error = ex.getClass().getName()+" - "+ ex.getMessage();
				code = 1;
			}finally{
				try{
			    	comms.closeSyncSession();
			    }catch(IOException ex){
			    		Hooks.getInstance().e("Failed to close sync session for deleting a single Leg",ex);
			    }
			}
			if( code != 0 ){
				throw new Exception( error );
			}
			runService();
		}
	
	/**
	 * The body is empty, so the runService calls in the request methods have no effect in this
	 * class.
	 */
	@Override
	public void runService() throws Exception {
		
	}
	}
