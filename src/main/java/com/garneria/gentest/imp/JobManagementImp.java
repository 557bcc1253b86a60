package com.garneria.gentest.imp;

import com.garneria.comms.CommsAdapter;
import com.garneria.gentest.Hooks;
import com.garneria.gentest.JobManagement;
import com.garneria.util.JSONConverter;
import com.garneria.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

/**
 * A mobile J.D cloud interface. Create and Edit and Delete New jobs. Schedule the Job and Run JobSync Service.
 */
public class JobManagementImp extends JobManagement
{
    //
    //  Constants
    //

    /**
     * Cloud responses for processing each job operation.
     */
    private static final String RESPONSE_ADDED = "added: ";
    /**
     * These markers include a trailing space and are matched with startsWith. A reply of "added:
     * 5021" yields the ID "5021".
     */
    private static final String RESPONSE_ERROR = "error: ";
    private static final String RESPONSE_UPDATED = "updated: ";
    private static final String RESPONSE_DELETED = "deleted: ";


    /**
     * Username value sent to the cloud job gateway.
     */
    private static final String FIS_USERNAME = "ciuser@example.com";

    /**
     * Password value sent to the cloud job gateway.
     */
    private static final String FIS_PASSWORD = "PASSWORD_PLACEHOLDER";


    //
    //  Job operations
    //

    /**
     * Creates a job for the method testing.
     *
     * @param fields   The attributes for the new job, typically obtained from {@link #defaultJobFields}.
     * @param applyNow Indicates whether to run the JobSync service now after adding the job.
     * @return The ID of the added job.
     * @throws Exception If any error occurs while adding the job.
     */
    @Override
    public String createJob(Hashtable fields, boolean applyNow) throws Exception
    {
        CommsAdapter comms = new CommsAdapter();
        String autoID = null;
        String error = null;

        try
        {
            comms.startSyncSession("JobDispatch", deviceId);
            String response = comms.set("http://jobs.host.example/JD/upload/aptgateway.php", fields);
            // The reply must begin with the exact marker. A marker later in the text counts as a
            // failure.
            if (response.startsWith(RESPONSE_ADDED))
            {
                autoID = response.substring(RESPONSE_ADDED.length());
                Hooks.getInstance().v("Added job: " + autoID);
            } else
            {
                error = response;
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to create job for testing", ex);
            error = ex.getClass().getName() + " - " + ex.getMessage();
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for creating a job", ex);
            }
        }
        if (error != null)
        {
            throw new Exception(error);
        }
        // The JobSync service runs only after a successful add, and only when asked.
        if (applyNow)
        {
            runService();
        }

        return autoID;
    }

    /**
     * Runs the JobSync service on the server and checks its response.
     *
     * @throws Exception Override to handle any service errors.
     */
    @Override
    public void runService() throws Exception
    {

        // These are sent as query parameters via httpGet, not through CommsAdapter, so every value
        // is a String.
        Hashtable args = new Hashtable();
        args.put("service", "JobSync");
        args.put("loop", "0");
        args.put("debug", "0");
        args.put("wait", "90");

        String response = httpGet(System.getProperty("sattrack.jobsync",
                "http://gps.host.example/platform/Test/TestService/LoopServiceInBrowser.php"), args);
        Hooks.getInstance().v("JobSync response: " + response);
        // "TIMED OUT" is tested before "FAILED", so a body that contains both raises
        // TimeoutException.
        int foundError = response.indexOf("TIMED OUT");
        if (foundError >= 0)
        {
            // The distinct exception type lets callers tell a timeout apart from a failed run.
            throw new TimeoutException("Timed out waiting for JobSync service to run");
        }
        if (response.indexOf("FAILED") >= 0)
        {
            throw new Exception("The JobSync service failed to execute correctly");
        }

    }

    /**
     * Provides typical field values for creating a new job.
     *
     * @return HashTable containing the default job values
     */
    @Override
    public Hashtable defaultJobFields()
    {

        Hashtable fields = new Hashtable();
        fields.put("Username", FIS_USERNAME);
        fields.put("Password", FIS_PASSWORD);
        fields.put("ShortDesc", "Test short description");
        fields.put("Description", "Test full description");
        fields.put("AssignedTo", deviceId);
        fields.put("CreatedTime", TimeUtils.currentTimeSql(true));
        fields.put("Latitude", "-27.412942");
        fields.put("Longitude", "153.075400");
        fields.put("Location", "12 Example St Testville");
        fields.put("Locality", "Example Office Testville");
        fields.put("Priority", "2");
        // This is one hour ahead: 1 * 60 * 60 * 1000 = 3,600,000 ms. A call at 10:00 schedules the
        // job for 11:00.
        long scheduledTime = System.currentTimeMillis() + 1 * 60 * 60 * 1000;
        fields.put("Scheduled", TimeUtils.convertTimestampToSql(scheduledTime, true));
        // editJob forces the same value, so an edited job keeps this offset.
        fields.put("TimezoneOffset", "600");

        return fields;
    }

    /**
     * Updates a job having a particular ID.
     *
     * @param autoId       The auto ID of the job to update.
     * @param updateFields the attributes to update in the job.
     * @throws Exception If any error occurs while updating the job.
     */
    @Override
    public void editJob(String autoId, Hashtable updateFields) throws Exception
    {
        // Credentials and CreatedTime overwrite whatever the caller passed. The caller's table is
        // changed in place.
        updateFields.put("Username", FIS_USERNAME);
        updateFields.put("Password", FIS_PASSWORD);
        updateFields.put("CreatedTime", TimeUtils.currentTimeSql(true));
        // AssignedTo must be present. If it holds the text "null", this device takes the job.
        if (updateFields.get("AssignedTo").toString().compareTo("null") == 0)
        {
            updateFields.put("AssignedTo", deviceId);
        }
        // The short keys Lat and Lng are renamed only when the long key is absent. If both are
        // present, both are sent unchanged.
        if (!updateFields.containsKey("Latitude") && updateFields.containsKey("Lat"))
        {
            updateFields.put("Latitude", updateFields.get("Lat"));
            updateFields.remove("Lat");
        }

        if (!updateFields.containsKey("Longitude") && updateFields.containsKey("Lng"))
        {
            updateFields.put("Longitude", updateFields.get("Lng"));
            updateFields.remove("Lng");
        }
        updateFields.put("TimezoneOffset", "600");
        // Both ID and Update carry the same auto ID.
        updateFields.put("ID", autoId);
        updateFields.put("Update", autoId);

        String error = null;
        CommsAdapter comms = new CommsAdapter();
        try
        {
            comms.startSyncSession("JobDispatch", deviceId);
            String response = comms.set("http://jobs.host.example/JD/upload/aptgateway.php", updateFields);
            if (response.startsWith(RESPONSE_UPDATED))
            {
                String autoID = response.substring(RESPONSE_UPDATED.length());
                Hooks.getInstance().v("Updated job: " + autoID);
            } else
            {
                error = response;
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to update job for testing", ex);
            error = ex.getClass().getName() + " - " + ex.getMessage();
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for updating a job", ex);
            }
        }
        if (error != null)
        {
            throw new Exception(error);
        }
        runService();
    }

    /**
     * Deletes a job from the server using an {@link CommsAdapter#set} transaction, then runs the JobSync service.
     */
    @Override
    public void deleteJob(String autoId) throws Exception
    {
        CommsAdapter comms = new CommsAdapter();
        String error = null;
        try
        {
            comms.startSyncSession("JobDispatch", deviceId);

            Hooks.getInstance().v("Deleting job: " + autoId);
            Hashtable fields = new Hashtable();
            fields.put("Username", FIS_USERNAME);
            fields.put("Password", FIS_PASSWORD);
            // The gateway recognises a delete by the DeleteJob key. No "process" field is used
            // here.
            fields.put("DeleteJob", autoId);

            String delResponse = comms.set("http://jobs.host.example/JD/upload/aptgateway.php", fields);


            // A rejected delete goes through the same catch as transport errors and is rethrown
            // after the session closes.
            if (!delResponse.startsWith(RESPONSE_DELETED))
            {
                throw new Exception(delResponse);
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to create delete a single for testing", ex);
            error = ex.getClass().getName() + " - " + ex.getMessage();
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for deleting a single job", ex);
            }
        }
        if (error != null)
        {
            throw new Exception(error);
        }
        runService();
    }

    /**
     * Deletes the new jobs listed for the particular device.
     */
    @Override
    public void deleteJobsForDevice(String deviceId) throws Exception
    {
        CommsAdapter comms = new CommsAdapter();
        String error = null;
        try
        {
            // The session is opened for the deviceId parameter, which hides the field of the same
            // name.
            comms.startSyncSession("JobDispatch", deviceId);

            // The reply must be JSON whose "new" entry is a Vector of IDs. If it is missing or of
            // another type, the catch below reports a failure.
            String idResponse = comms.retrieve("http://gps.host.example/oj/ids/", new Vector());
            Hashtable idData = JSONConverter.convertFromJSONObject(idResponse);
            Vector newIds = (Vector) idData.get("new");
            // An empty list deletes nothing but still runs the service. The first rejected delete
            // stops the loop, and jobs already deleted stay deleted.
            for (int i = 0; i < newIds.size(); i++)
            {
                String delId = newIds.elementAt(i).toString();
                Hooks.getInstance().v("Deleting job: " + delId);
                Hashtable fields = new Hashtable();
                fields.put("Username", FIS_USERNAME);
                fields.put("Password", FIS_PASSWORD);
                fields.put("DeleteJob", delId);
                String delResponse = comms.set("http://jobs.host.example/JD/upload/aptgateway.php", fields);
                if (!delResponse.startsWith(RESPONSE_DELETED))
                {
                    throw new Exception(delResponse);
                }
            }
        } catch (Exception ex)
        {
            Hooks.getInstance().e("Failed to create job for testing", ex);
            error = ex.getClass().getName() + " - " + ex.getMessage();
        } finally
        {
            try
            {
                comms.closeSyncSession();
            } catch (IOException ex)
            {
                Hooks.getInstance().e("Failed to close sync session for creating a job", ex);
            }
        }
        if (error != null)
        {
            throw new Exception(error);
        }
        runService();
    }

    //
    //  Internal functions
    //

    /**
     * Makes a GET request to another server directly, *not* through {@link CommsAdapter#retrieve} etc.
     *
     * @param ws   The URL of the web service.
     * @param args Arguments to the web service. May be empty but not null.
     * @return The answer from the server as a String.
     * @throws IOException Thrown for typical I/O errors.
     */
    protected final String httpGet(String ws, Hashtable args) throws IOException
    {
        StringBuilder query = new StringBuilder(ws);
        if (args.size() > 0)
        {
            Enumeration keys = args.keys();
            while (keys.hasMoreElements())
            {
                // The builder still has the same length as ws only before the first parameter, so
                // the first parameter gets '?' and the rest get '&'.
                if (query.length() == ws.length())
                {
                    query.append('?');
                } else
                {
                    query.append('&');
                }
                String next = keys.nextElement().toString();
                query.append(URLEncoder.encode(next, "UTF-8"));
                query.append('=');
                query.append(URLEncoder.encode(args.get(next).toString(), "UTF-8"));
            }
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        try
        {
            URL url = new URL(query.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            is = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            int read;
            // Each byte becomes one char, so the result matches the body only for single-byte
            // text.
            while ((read = is.read()) != -1)
            {
                sb.append((char) read);
            }
            // For 4xx and 5xx codes, getInputStream already throws. This check catches other
            // non-200 codes, such as 204 or redirects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("Server returned an error response: "
                        + connection.getResponseCode());
            }
            return sb.toString();
        } catch (IOException ex)
        {
            // The exception is printed and then rethrown unchanged to the caller.
            ex.printStackTrace();
            throw ex;
        } finally
        {
            if (is != null)
            {
                try
                {
                    // A close failure is ignored so it cannot replace the returned body or the
                    // original exception.
                    is.close();
                } catch (IOException e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

}
