/*
 * Sends add, update and delete requests for route connectors to a remote route-management endpoint
 * through a CommsAdapter sync session. Each request method tags a field table with a "process"
 * key, opens a "JobDispatch" session with the inherited deviceId, posts the table with set, and
 * looks for a marker in the reply text. Closing the session happens in finally, and any recorded
 * error is thrown only after that. runService follows a successful request; in
 * createRouteConnector it depends on a flag. defaultRouteConnectorFields supplies a starter table.
 */
package com.garneria.gentest.imp;

import com.garneria.comms.CommsAdapter;
import com.garneria.gentest.Hooks;
import com.garneria.gentest.RouteConnectorManagement;
import com.garneria.util.JSONConverter;

import java.io.IOException;
import java.util.Hashtable;

public class RouteConnectorManagementImp extends RouteConnectorManagement {

	/**
	 * The markers are matched with contains anywhere in the reply text.
	 */
	private static final String RESPONSE_ADDED = "added:";
	private static final String RESPONSE_UPDATED = "updated:";
	private static final String RESPONSE_ERROR = "error :";
	private static final String RESPONSE_DELETED = "deleted:";
	@Override
	public String createRouteConnector(Hashtable fields, boolean runService) throws Exception {
		CommsAdapter comms= new CommsAdapter();
		String connectorID = null;
		String error = null;
    	// The process key is written into the caller's table and stays there after the call.
    	fields.put("process","ADD");
    	try{
    		comms.startSyncSession("JobDispatch",deviceId);
    		String response = comms.set("http://routes.example/routemanager/routeconnectors/unittest.php", fields);
    		
    		if(response.contains(RESPONSE_ADDED)){
    			// On an "added:" reply the response is converted through JSONConverter, and its
    			// ConnectorID entry is returned as text.
    			connectorID = JSONConverter.convertFromJSONObject(response).get("ConnectorID").toString();
    			Hooks.getInstance().v("Added RouteConnector :" +connectorID);
    		}else{
    			error = response;
    			
    		}
    	}catch(Exception ex){
    		Hooks.getInstance().e("Failed to add RouteConnector testing ",ex);
    		// Exceptions are captured as "ClassName-message" rather than rethrown, so the session
    		// still closes in finally before the throw below.
    		error = (ex.getClass().getName()+"-" + ex.getMessage());
    		ex.getMessage();
    	}finally{
    		try{
    			// Errors from closing are only logged and never reach error, so they cannot fail
    			// an otherwise successful request.
    			comms.closeSyncSession();
    		}catch(IOException ex){
    			Hooks.getInstance().e("Failed to close sync session for adding testing routeConnector ",ex);
    		}
    	}
    	if (error != null){
    		throw new Exception( error );
    	}
    	// If the caller passes false, no runService call is made after a successful add.
    	if(runService){
    		runService();
    	}
    	return connectorID;
	}

	
	/*
	 * Models to be used for creating or updating a connector
	 */
	@Override
	public Hashtable defaultRouteConnectorFields() {
		// A new string-valued table is built on every call, so callers can mutate it freely.
		Hashtable<String,String> field = new Hashtable<String,String>();		
			field.put("RouteID", "2");
			field.put("GroupID", "1");
			field.put("Value", "ertthghgfhghfghgh");			
			field.put("StartLat","-27.4120542");
			field.put("EndLat","-27.3749546");
			field.put("StartLng","153.07462859999998");
			field.put("EndLng","153.05533790000004");
		
    	return field;
	}

	@Override
	public void editRouteConnector(Hashtable updateFields) throws Exception {
		// Only the process key is added, so the connector's identifying key must already be in the
		// caller's table.
		updateFields.put("process", "UPDATE");
		String error = null;
		CommsAdapter comms = new CommsAdapter();
		try
		{
			comms.startSyncSession("JobDispatch",deviceId);
			// Making Post Request to update RouteConnector
			String response = comms.set("http://routes.example/routemanager/routeconnectors/unittest.php", updateFields);
			// Analyzing Response
			if(response.contains(RESPONSE_UPDATED)){
				String legId = response.substring((RESPONSE_UPDATED).length( ));
				Hooks.getInstance().v("Error got");
					
			}else{
				// Any reply lacking "updated:" is treated as failure, and its text becomes the
				// recorded error.
				error = response;
			}
		}catch(Exception ex){
			Hooks.getInstance().e("Failed to update routeConnector for testing",ex);
			error = ex.getClass().getName()+" - "+ ex.getMessage();
		}finally{
			try{
				comms.closeSyncSession();
			}catch(IOException ex){
				Hooks.getInstance().e("Failed to close sync session for updating a routeConnector",ex);
			}
		}
		if( error !=null ){
			throw new Exception();
			}
		// Every successful update calls runService, since this method has no flag.
		runService();
	}

	@Override
	public void deleteRouteConnector(String connectorID)
			throws Exception {
		//using POST to delete a single route connector
		
				CommsAdapter comms = new CommsAdapter();
				// Only the catch sets code to 1, so the throw below happens exactly when the
				// request path failed.
				int code = 0;
				String error = null;
				    	
		    	
				try{
		    		 comms.startSyncSession("JobDispatch",deviceId);
		    		 Hooks.getInstance().v("Deleting RouteConnector :" + connectorID);
		    		 Hashtable<String,String> fields = new Hashtable<String,String>();
					 //adding the connector id
					 fields.put("ConnectorID", connectorID);
					 //Adding the process for the delete function
					 fields.put("process","DELETE");
					 //doing post http request to delete
					 String delResponse = comms.set("http://routes.example/routemanager/routeconnectors/unittest.php", fields);
					 
					 if(delResponse.contains(RESPONSE_DELETED)){
				    		Hooks.getInstance().v("The data deleted successfully :"+connectorID);
				    	}else{
				    		// A reply without "deleted:" is thrown so it reaches the catch, giving
				    		// a message such as "java.lang.Exception - error : x".
				    		throw new Exception(delResponse);
				    	}
				}catch(Exception ex ){
					Hooks.getInstance().e("Failed to delete a routeConnector for testing ",ex);
					error = ex.getClass().getName()+" - "+ ex.getMessage();
					code = 1;
						
				}finally{
				    try{
				    	comms.closeSyncSession();
				    }catch(IOException ex){
				    		Hooks.getInstance().e("Failed to close sync session for deleting a single RouteConnector",ex);
				    }
				}
				// The check follows finally, so the session is closed before the error is
				// rethrown.
				if( code != 0 ){
					throw new Exception( error );
				}
				// This runs once the session is closed, only after a successful delete.
				runService();
			}
		
		
	/**
	 * This body is empty, so the runService calls above do nothing in this class.
	 */
	@Override
	public void runService() throws Exception {
		
	}

	
}
