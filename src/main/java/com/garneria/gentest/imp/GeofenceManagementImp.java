package com.garneria.gentest.imp;

import com.garneria.comms.CommsAdapter;
import com.garneria.gentest.GeofenceManagement;
import com.garneria.gentest.Hooks;
import com.garneria.util.JSONConverter;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A mobile geofence cloud interface.
 */
public class GeofenceManagementImp extends GeofenceManagement
{

    //
    //  Constants
    //

    /**
     * Cloud responses for processing each geofence operation.
     */
    private static final String RESPONSE_ADDED = "added:";
    /**
     * These markers are matched with contains, so a marker anywhere in the reply counts as success
     * for that operation.
     */
    private static final String RESPONSE_DELETED = "deleted:";
    private static final String RESPONSE_ERROR = "error :";
    private static final String RESPONSE_UPDATED = "updated:";


    //
    //  Geofence operations
    //

    /**
     * Creates a geofence for the method testing.
     *
     * @param fields   The attributes for the new geofence, typically obtained from {@link #defaultGeofenceFields}.
     * @param applyNow Indicates whether to run the service after adding the geofence.
     * @return The ID of the added geofence.
     * @throws Exception If any error occurs while adding the geofence.
     */
    @Override
    public String createGeofence(Hashtable fields, boolean applyNow) throws Exception
    {
        CommsAdapter comms = new CommsAdapter();
        String geofenceID = null;
        String error = null;
        // The shared endpoint chooses the operation from "process". The caller's table is changed
        // in place, and any earlier "process" value is overwritten.
        fields.put("process", "ADD");
        try
        {
            // The session is opened inside the try, so the finally block attempts to close it even
            // when opening fails.
            comms.startSyncSession("JobDispatch", deviceId);
            String response = comms.set("http://gps.host.example/routemanager/geofences/unittest.php", fields);
            // On a match, the whole reply must parse as JSON with a GeofenceID entry. If that
            // lookup or the parse throws, the catch below reports the add as failed.
            if (response.contains(RESPONSE_ADDED))
            {
                geofenceID = JSONConverter.convertFromJSONObject(response).get("GeofenceID").toString();
                Hooks.getInstance().v("Added Geofence :" + geofenceID);
            } else
            {
                // Any reply without the marker is a failure, and its full text becomes the
                // exception message.
                error = response;
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to add Geofence testing ", ex);
            // The exception is reduced to "ClassName-message". The stack trace appears only in the
            // log.
            error = ex.getClass().getName() + "-" + ex.getMessage();
            String errormsg = ex.getMessage();
        } finally
        {
            try
            {
                // A failed close is only logged. It never turns a successful add into a failure.
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for adding testing geofence ", ex);
            }
        }
        // The error is thrown only after the session is closed, so a failure never leaves the
        // session open.
        if (error != null)
        {
            throw new Exception(error);
        }
        if (applyNow)
        {
            runService();
        }
        // When this line is reached, the ID is always non-null, because every other path sets an
        // error.
        return geofenceID;
    }

    /**
     * Provides typical field values for creating a new geofence
     */
    @Override
    public Hashtable defaultGeofenceFields()
    {
        Hashtable field = new Hashtable();
        field.put("GroupID", "1");
        field.put("Name", "Test Val");
        field.put("VoiceText", "TestVoice");
        field.put("Color", "#f40e0e");
        field.put("Value", "hjkhkhkhgfy");
        field.put("DateCreated", "2014-07-16");
        field.put("DateModified", "2014-07-16");
        field.put("SpeedLimit", "90");
        return field;
    }

    /**
     * Updates a geofence.
     *
     * @param updateFields the attributes to update in the geofence.
     * @throws Exception If any error occurs while updating the geofence.
     */
    @Override
    public void editGeofence(Hashtable updateFields) throws Exception
    {
        updateFields.put("process", "UPDATE");
        String error = null;
        CommsAdapter comms = new CommsAdapter();
        try
        {

            comms.startSyncSession("JobDispatch", deviceId);
            String response = comms.set("http://gps.host.example/routemanager/geofences/unittest.php", updateFields);
            if (response.contains(RESPONSE_UPDATED))
            {
                // This assumes the reply starts with the marker, so "updated:42" logs "42". The
                // value is only logged.
                String geofenceID = response.substring(RESPONSE_UPDATED.length());
                Hooks.getInstance().v("Updated geofence :" + geofenceID);
            } else
            {
                error = response;
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to update geofence for testing ", ex);
            error = ex.getClass().getName() + " - " + ex.getMessage();
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for updating a geofence ", ex);
            }
        }
        if (error != null)
        {
            throw new Exception(error);
        }
        // Unlike createGeofence, this always runs the service after a successful update.
        runService();
    }

    /**
     * Deletes a geofence from the server using an {@link CommsAdapter#set} transaction.
     * A failed delete is only logged.
     */
    @Override
    public void deleteGeofence(String geofenceId) throws Exception
    {
        CommsAdapter comms = new CommsAdapter();
        boolean exceptionOccurred = false;
        String error = null;
        try
        {
            comms.startSyncSession("JobDispatch", deviceId);
            Hooks.getInstance().v("Deleting Geofence :" + geofenceId);
            Hashtable fields = new Hashtable();
            fields.put("GeofenceID", geofenceId);
            fields.put("process", "DELETE");
            String delResponse = comms.set("http://gps.host.example/routemanager/geofences/unittest.php", fields);
            // A reply without the marker is thrown here and caught just below. A failed delete is
            // therefore only logged, and runService still runs.
            if (!delResponse.contains(RESPONSE_DELETED))
            {
                throw new Exception(delResponse);
            }
            Hooks.getInstance().v("The data deleted successfully :" + geofenceId);
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to delete a geofence for testing", ex);
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for deleting a single Geofence", ex);
            }
        }
        if (exceptionOccurred)
        {
            throw new Exception(error);
        }
        runService( );
    }


    /**
     * Runs a service. Does nothing for geofences.
     *
     * @throws Exception Override to handle any service errors.
     */
    @Override
    public void runService() throws Exception
    {
        // The create, edit and delete methods call this after each change, so an override can act
        // after them.
        return;
    }


    /**
     * Create Geofence Approach Warning for an asset
     *
     * @param field      The attributes Needs for creating Geofence Approach Warning , typically obtained from {@link #defaultGeofenceApproachWarningFields}
     * @param geofenceID The ID of Geofence where the approach warnings are assigned.
     * @throws Exception If any error occurs while adding the Geofence Approach Warning.
     */
    @Override
    public void createGeofenceApproachWarning(Hashtable field, int geofenceID) throws Exception
    {
        CommsAdapter comms = new CommsAdapter();

        String error = null;

        field.put("process", "ADDGEOFENCEAPPROACHWARN");
        // The ID is stored as an Integer, overwriting any GeofenceID already in the caller's
        // table.
        field.put("GeofenceID", geofenceID);

        try
        {

            comms.startSyncSession("JobDispatch", deviceId);
            String response = comms.set("http://gps.host.example/routemanager/geofences/unittest.php", field);
            if (response.contains(RESPONSE_ADDED))
            {
                Hashtable responseNew = JSONConverter.convertFromJSONObject(response);
                Hooks.getInstance().v("Added GeofenceApproachWarning");

            } else
            {
                error = response;
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to add GeofenceApproachWarnings for testing ", ex);
            error = ex.getClass().getName() + " - " + ex.getMessage();
            String errormsg = ex.getMessage();
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for adding testing GeofenceApproachWarning", ex);
            }
        }
        if (error != null)
        {
            throw new Exception(error);
        }
    }

    /**
     * Provides typical field values for creating a new GeofenceApproachWarnings
     *
     * @return Hashtable
     */
    @Override
    public Hashtable defaultGeofenceApproachWarningFields()
    {

        Hashtable field = new Hashtable();
        // These values are Integers, unlike the String values in defaultGeofenceFields.
        field.put("GroupID", 1);
        field.put("Distance", 3450);
        return field;
    }
}
