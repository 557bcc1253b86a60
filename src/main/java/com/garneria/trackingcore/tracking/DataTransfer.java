package com.garneria.trackingcore.tracking;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.util.Config;
import com.garneria.trackingcore.util.Constants;
import com.garneria.trackingcore.util.Device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sender thread for the shared static queue of report query strings. The thread held in
 * reportingInstance drains the queue and ends once it is empty, a send fails or shutdown begins.
 */
public class DataTransfer extends Thread {
	/**
	 * Vector containing all messages to be sent to the server.
	 */
	public static Vector<String> messages;
	/**
	 * Instance of the DataTransfer thread, which handles reporting to the server.
	 */
	private static DataTransfer reportingInstance;
	
	/**
	 * Initialize the DataTransfer thread.
	 * This involves loading any unsent messages from the last run.
	 */
	public static void init() {
		// This renames the calling thread, not a DataTransfer instance.
		Thread.currentThread().setName("DataTransfer");

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = TrackingService.instance.openFileInput("stmsgs.dat");
			ois = new ObjectInputStream(fis);
			// If the file is missing or unreadable, messages keeps its earlier value, and the null
			// check below turns null into an empty queue.
			messages = (Vector<String>) ois.readObject();
		} catch (Exception e) {
			TrackingService.getHooks().detailedDebugMessage(
					"Failed to read messages to send file: " + e.getClass().getName() + " - " + e.getMessage());
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {}
		}
		if (messages == null) {
			messages = new Vector<String>();
		}
    }
	
	/**
	 * Calls join on reportingInstance, then clears messages...
	 */
	public static void Destroy() {
		// join has no timeout, so this blocks until run() ends: the queue drains, a send fails or
		// shuttingDown is set.
		if (reportingInstance != null && reportingInstance.isAlive()) {
			try {
				reportingInstance.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		messages = null;
		reportingInstance = null;
	}
	
	
	/**
	 * Sends a login message to the server.
	 * @param loggedIn True if the driver has logged in, False if the driver has logged out.
	 */
	public static void sendHudLogin(String pin, boolean loggedIn) {
		// Only send if we've got a position report
		if (TrackingCore.position == null) {
			// No position...
			saveMessagesToSend();
		} else {
			StringBuffer msg = new StringBuffer();
			// Messages are query strings that start with '?'. doHttpGet appends them to the
			// endpoint URL, and doHttpPostReports strips the '?'.
			msg.append("?driverlogin=" + loggedIn);
			msg.append("&pin=" + pin);
			// Seconds since the epoch, not milliseconds.
			long unixTime = (System.currentTimeMillis() / 1000L);
			msg.append("&t=" + unixTime);
			msg.append("&id=" + Device.deviceId);
			// If system is running, queue the report and make sure the reporting thread is running.
			if (TrackingCore.shutdownMode == Constants.SHUTDOWN_NULL) {
				if (TrackingCore.gotConfig) {
					// Before config arrives the newest message goes to the front, and run() then
					// sends only the first element per pass, so the newest is sent first.
					messages.add(msg.toString());	// Add report to end of array and spin up reportingInstance
				} else {
					messages.insertElementAt(msg.toString(), 0); // insert report at first position
				}
				
				synchronized(messages) {
					// The check and start happen under the queue lock so two callers cannot start
					// two sender threads at once.
					if (reportingInstance == null || !reportingInstance.isAlive()) {
						reportingInstance = new DataTransfer();
						reportingInstance.start();
					}
				}
			} else {
				// System is shutting down, so we'll try to send the report on this thread.
				try {
					// During shutdown the message is sent on the caller's thread. On failure it is
					// appended and persisted, and the service stops whether or not the send
					// succeeded.
					String response = doHttpGet(Config.host + "/b.php" + msg.toString());
					// Validate server response
					boolean serverOk = TrackingCore.validateServerResponse(response);
					if (!serverOk) {
						// Add to send queue...
						messages.add(msg.toString());
					}
				} catch (Exception e) {
					// Add to send queue...
					messages.add(msg.toString());
				} finally {
					saveMessagesToSend();
					// Once report has been sent, move right on past the shutdown timer
					// and exit.
					TrackingCore.shuttingDown = true;
					TrackingService.instance.stopSelf();
				}
			}
		}
	}
	
	/**
	 * Grabs the most recently generated report and adds it to the list of messages
	 * to send to the server.
	 */
	public static void sendReport() {
		// Only send if we've got a position report
		if (TrackingCore.position == null) {
			// No position...
			saveMessagesToSend();
		} else {
			StringBuffer msg = TrackingCore.position.generateLatestReport();
			TrackingService.getHooks().detailedDebugMessage("Queued report: " + msg);
			// If system is running, reports are queued and sent on the reportingInstance thread.
			if (TrackingCore.shutdownMode == Constants.SHUTDOWN_NULL) {
				// System is running
				if (TrackingCore.gotConfig) {
					// With config, the report goes to uploads first and is queued only if uploads
					// is null or reportData returns false.
					if (TrackingCore.uploads == null || !TrackingCore.uploads.reportData(msg.toString(), Config.host + "/b.php")) 						messages.add(msg.toString());	// Add report to end of array and spin up reportingInstance
				} else {
					messages.insertElementAt(msg.toString(), 0); // insert report at first position
				}
				
				synchronized(messages) {
					if (reportingInstance == null || !reportingInstance.isAlive()) {
						reportingInstance = new DataTransfer();
						reportingInstance.start();
					}
				}
			} else {
				// System is shutting down, so we'll try to send the report on this thread.
				try {
					String response = doHttpGet(Config.host + "/b.php" + msg);
					// Validate server response
					boolean serverOk = TrackingCore.validateServerResponse(response);
					if (!serverOk) {
						// Add to send queue...
						messages.add(msg.toString());
					}
				} catch (Exception e) {
					// Add to send queue...
					messages.add(msg.toString());
				} finally {
					saveMessagesToSend();
					// Once report has been sent, move right on past the shutdown timer
					// and exit.
					TrackingCore.shuttingDown = true;
					TrackingService.getHooks().userExit();
					TrackingService.instance.stopSelf();
				}
			}
		}
	}
	
	/**
	 * Writes any unsent messages to <code>stmsgs.dat</code> for retrieval during next startup.
	 */
	private static void saveMessagesToSend() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = TrackingService.instance.openFileOutput("stmsgs.dat", TrackingService.instance.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(messages);
			oos.flush();
		} catch (Exception e) {
			TrackingService.getHooks().detailedDebugMessage(
					"Failed to write messages to send file: " + e.getClass().getName() + " - " + e.getMessage());
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Internal thread function.
	 * Sends any queued messages to the server.
	 * Queue must be empty prior to sleep logic being applied.
	 */
	@Override
	public void run() {
		TrackingService.getHooks().detailedDebugMessage("DataTransfer started");
		Device.LoadDeviceName();
		boolean disconnect = false;
		boolean setSleepOnPass = false;
		// scoped in order to get access from exception handler
		String response = null;
		String msgs = null;
		Vector<String> msgv = null;
		int size = 16;	// maximum number of messages posted in one request
		
		// message transmission loop
		while (!TrackingCore.shuttingDown && disconnect == false && messages != null && messages.size() > 0) {
			boolean msgFile = false;
			// Only the messages taken in this pass may be re-queued on failure
			msgs = null;
			msgv = null;
			try {
				// Send a single report, or post several queued reports at once.
				if (messages.size() == 1 || !TrackingCore.gotConfig) {
					msgs = messages.firstElement();
					// Queued strings start with '?', so a match at index 0 cannot occur and "> 0"
					// behaves like "found".
					if(msgs.indexOf("&type=alarm") > 0 || msgs.indexOf("&type=alarmtest") > 0) {
						msgFile = true;
						Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
					}

					
					// msgs is the first element, so this removes that occurrence.
					messages.removeElement(msgs);
					// set flag for sleep logic. If true, and if transfer is successful,
					// we'll set sleep timer before exiting.
					// We check that by getting the time stamp from the queued report, then
					// comparing it with the last one sent.
					// If they are the same, we set the flag.
					int index = msgs.indexOf("&time=");
					if (index != -1) {
						int end = msgs.indexOf('&', index + "&time=".length());
						if (end == -1) {
							end = msgs.length();
						}
						String time = msgs.substring(index + "&time=".length(), end);
						if (time.compareTo(TrackingCore.position.getLastReportTimeStamp()) == 0) {
							setSleepOnPass = true;
						} else {
							setSleepOnPass = false;
						}
					}
					String sendUrl = new String(Config.host + "/b.php" + msgs);
					response = doHttpGet(sendUrl);
				} else {
					// Post up to 16 queued reports in one request.
					TrackingService.getHooks().detailedDebugMessage("Posting " + messages.size());
					synchronized(messages) {
						// The batch size is the smaller of the queue size and 16. size is kept so
						// a failed batch can be re-inserted below.
						if (messages.size() < 16) {
							size = messages.size();
						} else {
							size = 16;
						}
						msgv = new Vector<String>();
						for (int i = 0; i < size; i++) {
							// Taking the first element each time under the lock keeps queue order
							// inside the batch.
							String msg = messages.firstElement();
							if(msg.indexOf("&type=alarm") > 0 || msg.indexOf("&type=alarmtest") > 0) {
								msgFile = true;
								Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
							}
							msgv.add(msg);
							messages.removeElement(msg);
						}
					}
					TrackingService.getHooks().detailedDebugMessage("Sending " + msgv.size() + " messages");
					TrackingService.getHooks().detailedDebugMessage("" + messages.size() + " messages remaining");
					response = doHttpPostReports(msgv);
				}
				// An invalid server response counts as a failure and ends the loop after
				// re-queuing.
				disconnect = !TrackingCore.validateServerResponse(response);
			} catch (Exception e) {
				Broadcaster.broadcastNetworkStatus(e);
				disconnect = true;
			} finally {
				if (disconnect) {
					TrackingService.getHooks().detailedDebugMessage("Send failed...");
					// Send failed, so insert failed report or queued reports at front of message queue
					// Need to allow for whether we're sending one or many
					if (msgs != null) {
						// With no config, a failed single message goes to the back. With config,
						// it goes back to the front.
						if (!TrackingCore.gotConfig) {
							messages.add(msgs);
						} else {
							messages.insertElementAt(msgs, 0); // insert at first position
						}
					} else if (msgv != null) {
						TrackingService.getHooks().detailedDebugMessage("" + messages.size() + " messages in queue");
						TrackingService.getHooks().detailedDebugMessage(msgv.size() + " messages to re-insert");
						if (msgv.size() > 0) {
							synchronized(messages) {
								// Inserting at indices 0..size-1 restores the batch in its
								// original order, ahead of anything queued meanwhile.
								for (int i = 0; i < size; i++) {
									messages.insertElementAt(msgv.elementAt(i), i);
								}
							}
						}
						TrackingService.getHooks().detailedDebugMessage("There are now " + messages.size() + " messages in the queue");
					}
					
					// If test failed, broadcast failure and clear test messages from queue
					if (TrackingCore.testDuress) {
						synchronized(messages) {
							Vector<String> tmpCollection = new Vector<String>();
							String msg; 
							for (int i = 0; i < messages.size(); i++) {
								msg = messages.elementAt(i); // Keep everything except test alarms
								if (msg.indexOf("&type=alarmtest") == -1) tmpCollection.addElement(msg);
							}
							messages = tmpCollection;
						}
						Broadcaster.doBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_TESTFAILED");
					}
					Broadcaster.broadcastLastReport(false);
				} else {
					
					// A successful pass that carried an alarm replaces the sticky "triggered"
					// broadcast with "sent".
					if(msgFile) {
						Broadcaster.clearBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
						Broadcaster.doStickyBroadcast("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
					}
					Broadcaster.broadcastNetworkStatus(null);
					Broadcaster.broadcastLastReport(true);
				}
			}
			
			// Process the server response once the queue is empty or while no config has been received.
			if (messages.size() == 0 || !TrackingCore.gotConfig) {
				TrackingCore.processServerResponse(response, setSleepOnPass);
			}
		} // end of while loop
		// Store any unsent messages.
		saveMessagesToSend();
		
		// Cleared so the next sendReport or sendHudLogin starts a new thread.
		reportingInstance = null;
		// If we get here without disconnecting, it's time to check if there are uploads.
		// But only if the app itself isn't being shut down.
		if (!disconnect &&
				TrackingCore.uploads != null && TrackingCore.uploads.hasUploadData() == true && 
				!TrackingCore.shuttingDown) {
			TrackingCore.uploads.doUpload();
		}
		TrackingService.getHooks().detailedDebugMessage("DataTransfer completed");
	}
	
	/**
	 * Perform an HTTP GET request.
	 * @param uri	The complete URI to use.
	 * @return		The server response.
	 */
	public static String doHttpGet(String uri) throws Exception {
		URL url = new URL(uri);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		String response = null;
		Exception rethrow = null;
		try {
			// setup URL connection and issue GET request
			TrackingService.getHooks().httpSend("GET", uri);
			conn = (HttpURLConnection)url.openConnection();
			// Configure connection
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			// 120000 ms is 2 minutes each for connect and read.
			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);
			conn.connect();
			// get response
			int statusCode = conn.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				StringBuffer sb = new StringBuffer();
				int ch;
				// Each byte becomes one char, so multi-byte UTF-8 sequences are not decoded into
				// single characters.
				do {
					ch = is.read();
					if (ch != -1) {
						sb.append((char)ch);
					}
				} while (ch != -1);
				response = sb.toString();
				TrackingService.getHooks().detailedDebugMessage("Received: " + response);
			} else {
				// Any status other than 200 is raised as an exception and rethrown to the caller
				// after cleanup.
				throw new HttpException("Received response code " + statusCode + " - " + conn.getResponseMessage());
			}
		} catch (Exception e) {
			TrackingService.getHooks().detailedDebugMessage(
					"Caught: " + e.getClass().getName() + " - " + e.getMessage());
			// Rethrown once the connection has been cleaned up.
			rethrow = e;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		// Rethrowing here, after the finally block, lets the streams close and the connection
		// disconnect first.
		if (rethrow != null) {
			throw rethrow;
		}
		return response;
	}
	
	/**
	 * Send multiple reports using an HTTP POST request.
	 * @param messages The list of messages to send.
	 * @return The server response.
	 * @throws Exception
	 */
	public static String doHttpPostReports(Vector<String> messages) throws Exception {
		List<BasicNameValuePair> content = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < messages.size(); i++) {
			String s = messages.elementAt(i);
			// We need to cut off the '?'
			int index = s.indexOf('?');
			// Only a leading '?' is removed. For example, "?a=1&b=2" becomes field "0" with value
			// "a=1&b=2". Field names are the batch indices 0, 1, 2, and so on, and each value is
			// URL-encoded as a whole.
			if (index == 0 && s.length() > 0) {
				s = s.substring(1);
			}
			content.add(new BasicNameValuePair(Integer.toString(i), s));
		}
		
		UrlEncodedFormEntity entity =
			new UrlEncodedFormEntity(content, "UTF-8");
		
		URL url = new URL(Config.host + "/b.php");
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		String response = null;
		Exception rethrow = null;
		try {
			// setup URL connection and issue POST request
			TrackingService.getHooks().httpSend("POST", messages.size() + " reports");
			conn = (HttpURLConnection)url.openConnection();
			// Configure connection
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);
			conn.connect();
			// The form body is written after connect(), and getResponseCode then completes the
			// request.
			os = conn.getOutputStream();
			entity.writeTo(os);
			os.flush();
			// get response
			int statusCode = conn.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				StringBuffer sb = new StringBuffer();
				int ch;
				do {
					ch = is.read();
					if (ch != -1) {
						sb.append((char)ch);
					}
				} while (ch != -1);
				response = sb.toString();
				TrackingService.getHooks().detailedDebugMessage("Received: " + response);
			} else {
				throw new HttpException("Received response code " + statusCode + " - " + conn.getResponseMessage());
			}
		} catch (Exception e) {
			TrackingService.getHooks().detailedDebugMessage(
					"Caught: " + e.getClass().getName() + " - " + e.getMessage());
			// Rethrown once the connection has been cleaned up.
			rethrow = e;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		if (rethrow != null) {
			throw rethrow;
		}
		return response;
	}
}
