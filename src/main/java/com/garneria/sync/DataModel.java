package com.garneria.sync;

import com.garneria.comms.CommsAdapter;
import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;
import com.garneria.util.md5.MD5;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Data modelling for sync
 */
public class DataModel {
	
	
	/**
	 * Fields of interest to the sync process:
	 * 
	 * LastKnownLoc 
	 * GenHash
	 * RequestURL - initial model info endpoint and model base url
	 * IdField - the field in the model that is it's key/index
	 */
	private static final String SYNCMODEL_HASHFIELD = "GenHash";
	/**
	 * Key that carries the last known location when downloading an item, and the last client
	 * update record when pushing a changed item.
	 */
	private static final String SYNCMODEL_REPORTFIELD = "LastKnownLoc";
	
	/** Sync controller */
	private SyncController controller;
	
	/** Model name */
	private String name;
	
	/**
	 * Default path for entire model ID sync 
	 */
	public static String IDSYNC_PATH = "ids/";
	
	/**
	 * Default path for retrieving an individual record
	 */
	public static String GETMODEL_PATH = "get/";
	
	/**
	 * Default path for syncing an individual record
	 */
	public static String SYNCMODEL_PATH = "sync/";
	
	/**
	 * Default path for closing a sync
	 */
	public static String CLOSE_PATH = "close/";
	
	/** Model specification */
	private Hashtable spec;
	
	private static String HASHSPEC_PATH = "hashspec/";
	
	/**
	 * @param newController The specified controller
	 * @param modelName The specified model
	 */
	public DataModel(SyncController newController, String modelName) throws GeneralDatabaseException, QueryExecutionException {
		controller = newController;
		name = modelName;
		
		// A ModelContentException here leaves spec null, so exists() returns false. Callers must
		// check exists() before getUrl() or getIdField(), which read from spec.
		try {
			spec = controller.getDataAdapter().getModelSpecification(name);
		} catch (ModelContentException mce) {
			spec = null;
		}

	}

	public boolean exists() {
		return (spec != null);
	}
	
	/**
	 * @return The model name
	 */
	public String getName() {
		return name;
	}

	
	/**
	 * @return The url to the model data
	 */
	public String getUrl() {
		// Adds a trailing slash so the path constants append directly, e.g. "api/items" becomes
		// "api/items/" and then "api/items/get/".
		String url = spec.get("RequestURL").toString();
		if (!url.endsWith("/"))
			url = url.concat("/");
		
		return url;
	}
	
	/**
	 * Get the name of the model id field
	 * @return
	 */
	public String getIdField() {
		return spec.get("IdField").toString();
	}
	
	/**
	 * Obtain list of model identifiers
	 * @return
	 */
	public Vector getIdentifiers() throws GeneralDatabaseException, QueryExecutionException, ModelContentException {
		return controller.getDataAdapter().getModelIdentifiers(name);
	}
	
	/**
	 * Delete items
	 * @param itemIds
	 */
	public void deleteItems(Vector itemIds) throws GeneralDatabaseException, QueryExecutionException, ModelContentException {
		Enumeration e = itemIds.elements();
		
		while (e.hasMoreElements()) {
			controller.getDataAdapter().deleteModelItem(name, e.nextElement().toString());
		}
	}

	
	/**
	 * @return Entire model content
	 */
	public Vector getItems() throws GeneralDatabaseException, QueryExecutionException, ModelContentException {
		return controller.getDataAdapter().getModelContents(name);
	}
	
	
	/**
	 * @return List of items that have been updated locally
	 */
	public Vector getLocallyUpdatedItems() throws GeneralDatabaseException, QueryExecutionException {
		return controller.getDataAdapter().getClientUpdates(name);
	}
	
	
	/**
	 * @return Model size
	 */
	public int size() {
		return controller.getDataAdapter().modelSize(name);
	}

	
	/**
	 * Download a single model item from the server
	 * 
	 * @param comms
	 * @param id
	 */
	public void downloadItem(CommsAdapter comms, String id) throws JSONException, IOException, GeneralDatabaseException, QueryExecutionException, ModelContentException {
			Hashtable args = new Hashtable();
			args.put(getIdField(), id);
			Hashtable lkl = controller.getDataAdapter().getLastKnownLocation();
			if (lkl != null)
				args.put(SYNCMODEL_REPORTFIELD, lkl);
			
			String response = comms.retrieve(getUrl()+GETMODEL_PATH, args);
			Hashtable item =	JSONConverter.convertFromJSONObject(response);
			
			controller.getDataAdapter().setModelItem(name, item, SyncDataAdapter.UPDATEMODE_SERVER);

	}
	


	/**
	 * With no pending client update, only an MD5 of the local item is sent, and the server may
	 * answer with a newer copy. Otherwise the whole item is sent with the update record attached.
	 */
	public void syncModelItem(CommsAdapter comms, String id) throws GeneralDatabaseException, QueryExecutionException, ModelContentException, JSONException, IOException {
		
		Hashtable mi = controller.getDataAdapter().getModelItem(name, id);
		
		if (mi == null)
			throw new ModelContentException("The model item "+id+" does not exist for "+name);
		
		
		Hashtable args = new Hashtable();
		
		Hashtable lcu = controller.getDataAdapter().lastClientUpdate(name, id);
		StringBuilder sb;
		
		if (lcu == null) {
			sb = new StringBuilder();
			generateHash(mi,sb);
			
			// The hash is the hex MD5 of the values' text in the platform default encoding, so any
			// change to generateHash changes what is compared remotely.
			MD5 md5 = new MD5(sb.toString().getBytes());
			byte[] hashResult = md5.doFinal();
			
			String hash = MD5.toHex(hashResult);
			args.put(SYNCMODEL_HASHFIELD, hash);
			
			args.put(getIdField(), id);
			
			String response = comms.retrieve(getUrl()+SYNCMODEL_PATH, args);
			// An empty reply stores nothing and leaves the local item as it was.
			if (response.length() > 0) {
				Hashtable item = JSONConverter.convertFromJSONObject(response);
				controller.getDataAdapter().setModelItem(name, item, SyncDataAdapter.UPDATEMODE_SERVER);
			}
			
		} else {

			mi.put(SYNCMODEL_REPORTFIELD, lcu);
			String response =  comms.set(getUrl()+SYNCMODEL_PATH, mi);
			if (response.length() > 0) {
				Hashtable item = JSONConverter.convertFromJSONObject(response);
				if (item.containsKey(getIdField())) {
					controller.getDataAdapter().setModelItem(name, item, SyncDataAdapter.UPDATEMODE_SERVER);
				} else {
					// A reply without the id field is given the requested id, so the stored item
					// still carries its key.
					item.put(getIdField(), id);
					controller.getDataAdapter().setModelItem(name, item, SyncDataAdapter.UPDATEMODE_SERVER);
				}
			}
			// Reached only if the upload did not throw, so a network failure leaves the item
			// pending for the next pass.
			controller.getDataAdapter().markAsSynced(name, id);
		}
		
	}
	
	/**
	 * Generate a hash representation of a model entry for comparison with remote hash
	 * @param spec The model entry
	 * @param sb Hash representation
	 */
	protected void generateHash(Hashtable spec, StringBuilder sb) {
		
		// Only values go into the string, never keys, and there are no separators. {b=2, a=1}
		// yields "12", the same as {a="12", b=""}.
		Enumeration keys = spec.keys();

		// Sort the keys into alphabetical order so the hash is stable
		Vector orderedKeys = new Vector();
		
		// Insertion sort on the keys' toString() forms using String.compareTo, which is case
		// sensitive: "Zip" sorts before "age".
		while (keys.hasMoreElements()) {
			String nextKey = keys.nextElement().toString();
			if (orderedKeys.size() == 0) {
				orderedKeys.add(nextKey);
			} else {
				int target = 0;
				int c = 0;
				do {
					c = orderedKeys.elementAt(target).toString().compareTo(nextKey);
					
					if (c < 0) {
						target++;
					}
				} while ((c < 0) && (target < orderedKeys.size()));
				
				// Every existing key is smaller, so nextKey goes at the end.
				if (target == orderedKeys.size()) {
					orderedKeys.add(nextKey);
				} else {
					orderedKeys.insertElementAt(nextKey, target);
				}
			}
		}
		
		
		keys = orderedKeys.elements();

		while (keys.hasMoreElements()) {
			Object nextKey = keys.nextElement();
			Object nextVal = spec.get(nextKey);
			appendValToHash(nextVal,sb);
		}
	}


	/**
	 * Vector elements keep their own order and are not sorted.
	 */
	protected void generateHash(Vector v, StringBuilder sb) {
		Enumeration keys = v.elements();

		while (keys.hasMoreElements()) {
			Object nextVal = keys.nextElement();
			appendValToHash(nextVal,sb);
		}
		
		
	}





	/**
	 * @param nextVal
	 * @param sb
	 */
	protected void appendValToHash(Object nextVal, StringBuilder sb) {
		if (nextVal instanceof Hashtable) {
			generateHash((Hashtable)nextVal, sb);
		} else if (nextVal instanceof Vector) {
			generateHash((Vector)nextVal, sb);			
		} else {
			String val = nextVal.toString();
			// A value whose text is "null" adds nothing, so it hashes the same as an empty string.
			if(val.compareTo("null") != 0){
				sb.append(val);
			}
		}
	}
}
