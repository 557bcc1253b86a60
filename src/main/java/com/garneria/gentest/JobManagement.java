package com.garneria.gentest;

import com.garneria.gentest.imp.JobManagementImp;

import java.util.Hashtable;

/**
 * Base class for job operations. Records are Hashtables keyed by the constants below.
 */
public abstract
class JobManagement {

	public static final String JOB_ADMINTIME = "AdminTime";
	public static final String JOB_ASSIGNEDTO = "AssignedTo";
	public static final String JOB_AUTOID = "AutoID";
	public static final String JOB_CANCELLEDBY = "CancelledBy";
	public static final String JOB_CANCELLEDREASON = "CancelledReason";
	public static final String JOB_CANCELLEDTIME = "CancelledTime";
	public static final String JOB_CREATEDTIME = "CreatedTime";
	public static final String JOB_CUSTOMFIELDS = "CustomFields";
	public static final String JOB_DESCRIPTION = "Description";
	public static final String JOB_ENDTIME = "EndTime";
	public static final String JOB_LAT = "Latitude";
	public static final String JOB_LNG = "Longitude";
	public static final String JOB_LOCALITY = "Locality";
	public static final String JOB_LOCATION = "Location";
	public static final String JOB_NOTES = "Notes";
	public static final String JOB_PAUSETIMES = "PauseTimes";
	public static final String JOB_PRIORITY = "Priority";
	/**
	 * The constant name is spelled SCEDULED, but the key is "ScheduledCompletion". Refer to the
	 * constant by its name as written.
	 */
	public static final String JOB_SCEDULEDCOMPLETION = "ScheduledCompletion";
	public static final String JOB_SCHEDULED = "Scheduled";
	public static final String JOB_SHORTDESC = "ShortDesc";
	public static final String JOB_STARTTIME = "StartTime";
	public static final String JOB_TIMEZONEOFFSET = "TimezoneOffset";

    /**
     * This is static, so it is shared by every JobManagement instance.
     */
    public static String deviceId;

	public static
	JobManagement getInstance()
	{
		// Each call returns a new object and nothing is cached here.
		return new JobManagementImp();
	}

	/**
	 * Creates a Job using default values for field.
	 * @throws Exception If there's an error creating the Job.
	 */
	public
	String createJob() throws Exception
	{
		Hashtable fields = defaultJobFields();
		// Creating from the defaults is always synchronous.
		return createJob(fields, false);
	}

	/**
	 * Creates a Job based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @throws Exception If there's an error creating the Job.
	 */
	public
	String createJob(Hashtable fields) throws Exception
	{
		// Both convenience overloads pass async=false. Only createJob(Hashtable, boolean) can
		// create asynchronously.
		return createJob(fields, false);
	}

	/**
	 * Returns the default Fields and values for {@link #createJob(Hashtable)}.
	 * @return Hashtable of default field values.
	 */
	public abstract
	Hashtable defaultJobFields();

	/**
	 * Creates a Job based on field values given.
	 * @param fields		List of field values as String=String pairs.
	 * @param async			Whether to create asynchronously.
	 * @throws Exception If there's an error creating the Job.
	 */
	public abstract
	String createJob(Hashtable fields, boolean async) throws Exception;

	/**
	 * Edits an existing Job based on field values given.
	 * @param jobId			ID of the Job.
	 * @param fields		List of field values as String=String pairs.
	 * @throws Exception If there's an error editing the Job.
	 */
	public abstract
	void editJob(String jobId, Hashtable fields) throws Exception;

	/**
	 * Deletes an existing Job based on row ID given.
	 * @param jobId		    ID.
	 * @throws Exception If there's an error deleting the Job.
	 */
	public abstract
	void deleteJob(String jobId) throws Exception;

	/**
	 * Deletes all Jobs for a specified device ID.
	 * @param deviceID			Device ID.
	 * @throws Exception If there's an error deleting the Jobs.
	 */
	public abstract
	void deleteJobsForDevice(String deviceID) throws Exception;

    /**
     * Runs the service.
     * @throws Exception If there's an error running the service.
     */
    public abstract
    void runService() throws Exception;
}
