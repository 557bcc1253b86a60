/*
 * Sends add, update and delete requests for points of interest, plus an add request for POI
 * approach warnings, to a remote route-management endpoint over a CommsAdapter sync session. Each
 * request method writes a "process" key into a field table, opens a "JobDispatch" session with the
 * inherited deviceId, posts the table, and checks the reply text for a marker. The session is
 * closed in finally, and only after that does the method throw an Exception if an error was
 * recorded. createPoi, editPoi and deletePoi call runService after success, while
 * createPoiApproachWarning does not. The two default-field methods supply starter tables for the
 * create calls.
 */
package com.garneria.gentest.imp;

import com.garneria.comms.CommsAdapter;
import com.garneria.gentest.Hooks;
import com.garneria.gentest.PoiManagement;
import com.garneria.util.JSONConverter;

import java.io.IOException;
import java.util.Hashtable;

public class PoiManagementImp extends PoiManagement {
	
	/**
	 * These markers are tested with contains, so the marker may sit anywhere in the reply.
	 */
	private static final String RESPONSE_ADDED = "added:";
	private static final String RESPONSE_DELETED = "deleted:";
	private static final String RESPONSE_ERROR = "error : ";
	private static final String RESPONSE_UPDATED = "updated:";
	
	@Override
	public String createPoi(Hashtable fields, boolean runService) throws Exception {
		CommsAdapter comms = new CommsAdapter();
		String poiID = null;
		String error = null;
		// The caller's table gains the process key and keeps it after the call returns.
		fields.put("process", "ADD");
		try{
			comms.startSyncSession("JobDispatch",deviceId);
			String response = comms.set("http://routes.example/routemanager/pois/unittest.php", fields);
			if( response.contains(RESPONSE_ADDED) ){
				// The whole "added:" reply is passed to JSONConverter, and its PoiID entry is
				// returned as text to the caller.
				poiID = JSONConverter.convertFromJSONObject(response).get("PoiID").toString(); 
				Hooks.getInstance().v("Added Pois :" + poiID);
			}else{
				error = response;
				
			}
		}catch(Exception ex){
			Hooks.getInstance().e("Failed to add Poi for testing ",ex);
			// Failures are recorded here instead of rethrown, so closeSyncSession in finally runs
			// before the throw below.
			error = ex.getClass().getName() +" -" +ex.getMessage();
			ex.getMessage();
		}finally{
			// A close failure is only logged, so it cannot turn a successful add into an
			// exception.
			try{
			comms.closeSyncSession();
			}catch(IOException ex){
				Hooks.getInstance().e("Failed to close sync session for adding testing poi ",ex);
			}
		}
		if( error != null){
			throw new Exception( error );
		}
		// runService is skipped when the caller passes false.
		if(runService){
			runService();
		}
		return poiID;
	}

	@Override
	public Hashtable defaultPoiFields() {
		// Each call returns a new raw table whose values are all strings, including the four
		// corner-coordinate keys set to "Placeholder".
		Hashtable field = new Hashtable();
		field.put("GroupID", "1");
		field.put("Name", "Demo Test");
		field.put("Lat", "-23.7646009765");
		field.put("Lng", "153.7865443367");
		field.put("DateCreated", "2014-07-17");
		field.put("DateModified", "2014-07-17");
		field.put("VoiceText", "DemoVoice");
		field.put("Radius", "400");
		field.put("LegID", "4");
		field.put("OffRouteVoiceText", "Test");
		field.put("sw_lat","Placeholder");
		field.put("ne_lat","Placeholder");
		field.put("sw_lon","Placeholder");
		field.put("ne_lon","Placeholder");
		
		return field;
	}

	@Override
	public void editPoi(Hashtable updateFields) throws Exception {
		// The process key is set to UPDATE on the caller's table; any ID the update needs must
		// already be in that table.
		updateFields.put("process", "UPDATE");
        String error = null;
		CommsAdapter comms = new CommsAdapter();
		try{
			comms.startSyncSession("JobDispatch",deviceId);
            String response = comms.set("http://routes.example/routemanager/pois/unittest.php", updateFields);
            if (response.contains(RESPONSE_UPDATED))
            {
                String poiId = response.substring((RESPONSE_UPDATED).length( ));
                Hooks.getInstance().v("Updated poi: " + poiId);
                
            }else
            	{
            	// A reply without "updated:" is printed to standard output and also kept as the
            	// error.
            	System.out.println( "Error got"+ response);
                error = response;
            	}
            	
		}catch(Exception ex){
			Hooks.getInstance().e("Failed to update poi for testing ",ex);
			error = ex.getClass().getName()+" - " +ex.getMessage();
		}finally{
			try{
			comms.closeSyncSession();
			}catch(IOException ex){
				Hooks.getInstance().e("Failed to close sync session for updating a poi",ex);
			}
		}
		if( error != null ){
			throw new Exception( );
			}
		// runService runs unconditionally after a successful update.
		runService();
		
	}

	@Override
	public void deletePoi(String poiId) throws Exception {
		//using POST to delete a single poi
			
			CommsAdapter comms = new CommsAdapter();
			// code turns to 1 only in the catch, and that flag rather than error decides whether
			// the method throws.
			int code = 0;
			String error = null;
			    	
	    	
			try{
	    		 comms.startSyncSession("JobDispatch",deviceId);
	    		 Hooks.getInstance().v("Deleting Poi: " + poiId);
	    		 Hashtable fields = new Hashtable();
				 //adding the poi id
				 fields.put("PoiID", poiId); 
				 //Adding the process for the delete function
				 fields.put("process","DELETE");
				 //doing post http request to delete
				 String delResponse = comms.set("http://routes.example/routemanager/pois/unittest.php", fields);
				 
				 if(delResponse.contains(RESPONSE_DELETED)){
			    		Hooks.getInstance().v("The data deleted successfully :"+poiId);
			    	}else{
			    		// A reply without "deleted:" is thrown into the catch below, so its
			    		// message becomes, for example, "java.lang.Exception - error : x".
			    		throw new Exception(delResponse);
			    	}
			}catch(Exception ex ){
				Hooks.getInstance().e("Failed to delete a poi for testing",ex);
				error = ex.getClass().getName()+" - "+ ex.getMessage();
				code = 1;
					
			}finally{
			    try{
			    	comms.closeSyncSession();
			    }catch(IOException ex){
			    		Hooks.getInstance().e("Failed to close sync session for deleting a single Poi",ex);
			    }
			}
			if( code != 0 ){
				throw new Exception( error );
			}
			runService();
	}
	@Override
	public void runService() throws Exception {
		
	}

	/**
	 * Sends process ADDPOIAPPROACHWARN for the given POI id.
	 */
	@Override
	public void createPoiApproachWarning(Hashtable fields, int poiId) throws Exception {
		CommsAdapter comms = new CommsAdapter();
		String error = null;
		fields.put("process", "ADDPOIAPPROACHWARN");
		// PoiID is stored as an Integer from the int parameter, and it replaces any PoiID already
		// in the caller's table.
		fields.put("PoiID",poiId);
		try{
			comms.startSyncSession("JobDispatch",deviceId);
			String response = comms.set("http://routes.example/routemanager/pois/unittest.php", fields);
			
			if(response.contains(RESPONSE_ADDED)){
				// The reply is parsed but the result is not kept, so nothing from it is returned.
				JSONConverter.convertFromJSONObject(response);
				Hooks.getInstance().v("Added PoiApproachWarning");
			}else{
				error =response;
			}
			
		}catch(Exception ex){
			Hooks.getInstance().e("Failed to add PoiApproachWarning  for testing",ex);
			error = (ex.getClass().getName()+" - "+ ex.getMessage());
			ex.getMessage();
		}finally{
			try{
				comms.closeSyncSession();
			}catch(IOException ex){
				Hooks.getInstance().e("Failed to close sync session for adding testing PoiApproachWarning",ex);
			}
		}
		// No runService call follows this request, unlike the other request methods.
		if(error != null){
			throw new Exception(error);
		}
		
		
	}

	@Override
	public Hashtable defaultPoiApproachWarningFields() {
		// The values here are Integers, not strings as in defaultPoiFields, and a new table is
		// built on each call.
		Hashtable fields = new Hashtable();
		fields.put("GroupID", 1);
		fields.put("Distance", 5600);
		return fields;
	}
	
	}
