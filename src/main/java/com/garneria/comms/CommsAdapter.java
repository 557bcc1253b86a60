/*
 * Keeps one framed connection to a sync proxy and turns retrieve and set calls into HTTP-style
 * request messages sent over it. startSyncSession opens the socket, wraps its streams and
 * exchanges an auth message. sync sends each request through doSync, which reads one response and
 * either returns its body or throws. The fields io, input, output and sessionOpen are shared
 * state: closeSyncSession clears them, and when retries are enabled, sync reopens the session from
 * the stored appName and deviceId after each IO failure.
 */
package com.garneria.comms;

import com.garneria.comms.messages.ResponseMessage;
import com.garneria.gentest.Hooks;
import com.garneria.json.JSONException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class CommsAdapter
{
	private static final int retrySpecAttempts = 3;
	/**
	 * Back-off ranges in seconds, tried in order and each used for retrySpecAttempts failures; a
	 * wait is drawn from min inclusive to max exclusive.
	 */
	private static final int[][] retrySpec = { { 1, 5 }, { 5, 30 }, { 30, 60 }, { 60, 120 } };
	private NetworkIO io;
	private DataInputStream input;
	private DataOutputStream output;
	private String appName;
	private String deviceId;
	private boolean retrySyncNetworkFailures = false;
	private boolean sessionOpen = false;
	private Random random = new Random();

	/**
	 * Acts only when no connection object is held, so a second call while one exists is ignored;
	 * the names stored here are reused by every reconnect in sync.
	 */
	public void startSyncSession(String appName, String deviceId) throws IOException, JSONException
	{
		if (io == null)
		{
			this.appName = appName;
			this.deviceId = deviceId;
			startSyncSession();
		}
	}
	
	private void startSyncSession() throws IOException, JSONException
	{
		Hooks.getInstance().i("Starting sync session for " + appName);
		io = NetworkIO.getInstance();
		try
		{
			io.open(InetAddress.getByName(System.getProperty("sattrack.syncproxy.host", "syncproxy.example")).getHostAddress(),
					Integer.getInteger("sattrack.syncproxy.port", 23513));
			output = new DataOutputStream(io.openOutputStream());
			input = new DataInputStream(io.openInputStream());
			SyncProtocolSpec.write(output, SyncProtocolSpec.formatAuthMessage(appName, deviceId));
			// The reply to the auth message is read to keep the stream in step, but its content is
			// not inspected.
			SyncProtocolSpec.read(input);
			sessionOpen = true;
		}
		finally
		{
			// A session that failed to open is closed, so that the next start opens a new one
			if (!sessionOpen)
			{
				closeSyncSession();
			}
		}
	}

	public void closeSyncSession() throws IOException
	{
		Hooks.getInstance().i("Closing sync session");
		// Cleared first so that sync reopens the session even if one of the closes below throws.
		sessionOpen = false;
		if (input != null)
		{
			input.close();
			input = null;
		}
		if (output != null)
		{
			output.close();
			output = null;
		}
		if (io != null)
		{
			io.close();
			io = null;
		}
	}

	public String retrieve(String url, Vector list) throws JSONException, IOException
	{
		Hashtable args = new Hashtable();
		args.put(SyncProtocolSpec.KEY_LIST, list);
		return sync(url, SyncProtocolSpec.HTTP_POST, args);
	}

	public String retrieve(String url, Hashtable table) throws JSONException, IOException
	{
		return sync(url, SyncProtocolSpec.HTTP_GET, table);
	}

	public String set(String url, Hashtable table) throws JSONException, IOException
	{
		return sync(url, SyncProtocolSpec.HTTP_POST, table);
	}

	private String sync(String url, String method, Object args) throws JSONException, IOException
	{
		if (retrySyncNetworkFailures())
		{
			IOException failure = null;
			// Four ranges of three attempts each give up to twelve tries; a JSONException is
			// rethrown at once without a retry.
			for (int spec = 0; spec < retrySpec.length; spec++)
			{				
				for (int retries = 0; retries < retrySpecAttempts; retries++)
				{
					try
					{
						if (!sessionOpen)
						{
							startSyncSession();
						}
						return doSync(url, method, args);
					}
					catch (JSONException e)
					{
						throw e;
					}
					catch (IOException e)
					{
						failure = e;
						try
						{
							closeSyncSession();
						}
						catch (IOException e1)
						{
							// If closing throws, the references are dropped anyway, so the next
							// attempt starts from a fresh connection.
							io = null;
							output = null;
							input = null;
						}
						int[] currRange = retrySpec[spec];
						int min = currRange[0];
						int max = currRange[1];
						int diff = max - min;
						// Example: for range {5, 30}, diff is 25 and nextInt gives 0 to 24, so the
						// wait is 5 to 29 seconds.
						int rand = random.nextInt(diff);
						int secondsWait = min + rand;
						Hooks.getInstance().w("Going to retry sync in " + secondsWait + " seconds", e);
						try
						{
							Thread.sleep(secondsWait * 1000);
						}
						catch (InterruptedException e1)
						{
						}
					}
				}
			}
			// This will only be reached if the retry specs are all used up:
			throw failure;
		}
		else
		{
			// Without retries there is no reconnect: if no session was started, output is null and
			// the write throws IOException.
			return doSync(url, method, args);
		}
	}

	private String doSync(String url, String method, Object args) throws JSONException, IOException
	{
		String request = SyncProtocolSpec.formatHttpRequest(url, method, args);
		Hooks.getInstance().d("Sending over socket: " + request);
		SyncProtocolSpec.write(output, request);

		ResponseMessage response = ResponseMessage.readResponseMessage(input);
		Hooks.getInstance().d("Received from socket: " + response.toString());
		// A non-200 code and a 200 carrying an Error both become IOException, so the retry loop
		// treats server-side failures like network ones.
		if (response.getResponseCode() == 200)
		{
			if (response.hasError())
			{
				throw new IOException("Sync failed: " + response.getError());
			}
			else
			{
				return response.getRawResponse();
			}
		}
		else
		{
			throw new IOException("Received response: " + response.getResponseCode());
		}
	}

	public boolean retrySyncNetworkFailures()
	{
		return retrySyncNetworkFailures;
	}

	public void setRetrySyncNetworkFailures(boolean retrySyncNetworkFailures)
	{
		this.retrySyncNetworkFailures = retrySyncNetworkFailures;
	}
	
	public boolean isSessionOpen()
	{
		return sessionOpen;
	}
}
