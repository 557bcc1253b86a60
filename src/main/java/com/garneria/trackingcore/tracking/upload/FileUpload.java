/*
 * Holds one file upload with its request parameters and sends the file to a server in fixed-size
 * chunks over HTTP POST. Instances are serialized by the upload queue, so latestChunk survives
 * restarts and send resumes from the first chunk not yet accepted. An upload counts as configured
 * only once reportData, imageFile and host are all set; setReportData and the public host field
 * supply these after construction. send reads the whole file into memory and posts each chunk with
 * its index and the last index, and imageUploaded deletes the file afterwards.
 */
package com.garneria.trackingcore.tracking.upload;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.util.Device;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;

public class FileUpload implements Serializable {

	private static final long serialVersionUID = -1688855578919606435L;
	/**
	 * Name of a file in the app's private files directory, not a full path; getImageFile resolves
	 * it.
	 */
	public String imageFile;
	public String getImageFile() {		
		return TrackingService.instance.getFileStreamPath(imageFile).getAbsolutePath();
	}
	
	private String reportData;
	private Integer type;
	private Integer latestChunk;
	/**
	 * Capture time in seconds since the epoch, sent as cts on the first chunk only.
	 */
	private Long captured;
	/**
	 * Extra query text that setReportData appends after the data it is given.
	 */
	private String additionalVars;
	/**
	 * Base URL; the first chunk appends reportData to it directly, while later chunks start their
	 * own query with ?id=.
	 */
	public String host;
	
	public FileUpload(String reportData, String imageFile, int type) {
		this.reportData = reportData;
		this.imageFile = imageFile;
		this.type = new Integer(type);
		this.latestChunk = new Integer(0);
		captured = new Long(System.currentTimeMillis() / 1000L);
		this.additionalVars = null;
	}

	public FileUpload(String imageFile, int type) {
		this.imageFile = imageFile;
		this.type = new Integer(type);
		this.latestChunk = new Integer(0);
		captured = new Long(System.currentTimeMillis() / 1000L);
		this.additionalVars = null;
	}

	public FileUpload(String imageFile, int type, String additionalVars) {
		this.imageFile = imageFile;
		this.type = new Integer(type);
		this.latestChunk = new Integer(0);
		captured = new Long(System.currentTimeMillis() / 1000L);
		this.additionalVars = additionalVars;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Logs and returns whether reportData, imageFile and host are all set; the queue uses this to
	 * tell pending uploads from sendable ones.
	 */
	public boolean configured() {
		boolean retVal;
		if (reportData == null || imageFile == null || host == null) {
			retVal = false;
			TrackingService.getHooks().fileUploadMessage(imageFile + " is not configured");
			
		} else {
			retVal = true;
			TrackingService.getHooks().fileUploadMessage(imageFile + " is configured");
		}
		return retVal;
	}
	
	/**
	 * Deletes the local file once the queue counts the upload as done; a file that is already gone
	 * is not an error here.
	 */
	public void imageUploaded() {
		TrackingService.getHooks().fileUploadMessage(imageFile + " has been uploaded");
		if (imageFile != null) {
			File upload = TrackingService.instance.getFileStreamPath(imageFile);
			upload.delete();
		}
	}
	
	/**
	 * Bytes per POST request and per in-memory read buffer.
	 */
	private static final int UPLOAD_CHUNK_SIZE = 35000;
	
	/**
	 * Returns the body of the last response; throws on a read failure, an empty file, a non-200
	 * status or an I/O error, but returns normally when the server's body fails validation,
	 * leaving latestChunk on the rejected chunk.
	 */
	public String send() throws Exception 
	{			
		TrackingService.getHooks().fileUploadMessage(imageFile + " is being uploaded");
		InputStream input = null;
		InputStream finput = null;
		Exception e = null;
		String response = null;
		
		byte inData[] = new byte[UPLOAD_CHUNK_SIZE];
		
        int len;
        
        int size = 0;
        ArrayList<byte[]> allData = new ArrayList<byte[]>();
        int numChunks = 0;
        try 
        {        
	        finput = new DataInputStream(TrackingService.instance.openFileInput(imageFile));
	        // Each read gets a fresh buffer so earlier chunks stay intact in allData, one entry
	        // per read.
	        while (-1 != (len = finput.read(inData))) {	
	        	allData.add(inData);
	        	inData = new byte[UPLOAD_CHUNK_SIZE];
	        	size +=  len;
	        	numChunks++;
	        }
	        TrackingService.getHooks().fileUploadMessage(imageFile + " has been loaded");
        } catch (Exception ee) {
        	e = ee;
        } finally {
        	if (finput != null) {
	        	finput.close();
	        }
   		}         
        
        if (e != null) {
        	TrackingService.getHooks().fileUploadMessage("Failed to load " + imageFile);
        	throw e;
        } else if (allData.isEmpty()) {
        	throw new Exception(imageFile + " content was not loaded");
        } else if (0 == numChunks) {
        	throw new Exception(imageFile + " contains no data");
        }
                
		int totSize = size;
		
		// Get the short filename and remove ./path/ from the beginning of the filename
		String shortFn = imageFile.substring(
				Math.max(0, imageFile.lastIndexOf('/') + 1),
				Math.max(0, imageFile.lastIndexOf('.')));
		TrackingService.getHooks().fileUploadMessage("IMG: totalSize - " + totSize + " shortFn - " + shortFn + " numChunks - " + numChunks);
		
		boolean sendFailed = false;
		// Starts at latestChunk rather than 0, so chunks accepted in an earlier call are not
		// resent.
		while (!sendFailed && latestChunk < numChunks) 
        {
            OutputStream output = null;
			HttpURLConnection conn = null;
			response = null;
            try 
            {
            	int startPos = latestChunk * UPLOAD_CHUNK_SIZE;
            	int chunkLen = UPLOAD_CHUNK_SIZE;
            	// Example: an 80000-byte file read as three chunks; chunk 2 starts at 70000, and
            	// 70000 plus 35000 exceeds 80000, so chunkLen becomes 10000.
            	if (startPos + UPLOAD_CHUNK_SIZE > totSize) {
            		chunkLen = totSize - startPos;
            	} 
            	TrackingService.getHooks().fileUploadMessage("IMG: Reading " + chunkLen + " bytes from " + startPos + " for chunk no " + latestChunk.toString() + " of " + numChunks);
    			
    			TrackingService.getHooks().httpSend("POST", imageFile + " (" + latestChunk + " of " + numChunks + ")");

    			String getString = host;
    			
    			// Only the first request carries reportData and the capture time; later chunks
    			// identify the device instead. lc is the index of the last chunk, so for three
    			// chunks it is 2.
    			if (latestChunk == 0) {
        			getString += reportData + "&cts=" + captured.toString();
        		} else {
    				getString += "?id=" + Device.deviceId;
    			}

    			getString += "&c=" + latestChunk + "&lc=" + (numChunks - 1) + "&fn=" + shortFn;
    			TrackingService.getHooks().fileUploadMessage("Using get string - " + getString);
    			
            	conn = (HttpURLConnection) new URL(getString).openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// Two-minute connect and read timeouts apply to each chunk.
				conn.setConnectTimeout(120000);
				conn.setReadTimeout(120000);
				
				conn.setRequestProperty("Content-Type", "image/jpeg");
				conn.connect();
				
				TrackingService.getHooks().fileUploadMessage("Opened connection");
				
				output = conn.getOutputStream();
				TrackingService.getHooks().fileUploadMessage("Opened output stream");
				
				// Sends only chunkLen bytes, so the unused zero bytes of a short final buffer are
				// not posted.
				HttpEntity me = new ByteArrayEntity(allData.get(latestChunk), 0, chunkLen);
				me.writeTo(output);
				
				TrackingService.getHooks().fileUploadMessage("IMG: Writing " + chunkLen + " bytes for " + imageFile + " to the output stream");
				output.flush();
				
                TrackingService.getHooks().fileUploadMessage("IMG: Chunk " + latestChunk.toString() + " of " + imageFile + " has been flushed");
                
				int resp = conn.getResponseCode();
				
				// Any status other than 200 goes through the catch below and is rethrown after
				// cleanup, leaving latestChunk unchanged.
				if(resp != HttpStatus.SC_OK) {
					throw new HttpException("Received response code " + resp + " - " + conn.getResponseMessage());
				}
				
				TrackingService.getHooks().fileUploadMessage("Reading server response for " + imageFile);
				
		        input = conn.getInputStream();
		        // Get the length and process the data
		        inData = new byte[256];
		        size = 0;
		        StringBuffer raw = new StringBuffer();
		        while (-1 != (len = input.read(inData))) {	
		        	raw.append(new String(inData, 0, len));
		        	size +=  len;
		        }
		        response = raw.toString();
		        TrackingService.getHooks().fileUploadMessage(imageFile + " response string: " + response);
		        
		        // Check for an OK response
		        if (!TrackingCore.validateServerResponse(response)) {
		        	sendFailed = true;
		        }
		        if (!sendFailed) {
		        	// Advanced only after the server validates the chunk, so a later call repeats
		        	// the rejected chunk.
		        	latestChunk = new Integer(latestChunk.intValue() + 1);
		        }		        
            } catch (Exception ee) {
            	e = ee;
			} finally {
				if (input != null) {
					try { input.close(); } catch (Exception ee) { }
				}
				if (output != null) {
					try { output.close(); } catch (Exception ee) { }
				}
				if (conn != null) {
	             	conn.disconnect();
	             }
			}
            
	        // e is checked after each chunk, so a failure stops the loop at once.
	        if (e != null) {
	        	TrackingService.getHooks().fileUploadMessage(imageFile + " upload error: " + e.getClass().getName() + " - " + e.getMessage());
	        	throw e;
	        }
		}
		
        TrackingService.getHooks().fileUploadMessage(imageFile + " has been uploaded");
        
        return response;
	}

	/**
	 * additionalVars is appended here, so it follows the given data once per call.
	 */
	public void setReportData(String reportData) {
		this.reportData = reportData;
		if (this.additionalVars != null) {
			this.reportData += this.additionalVars;
		}
	}

	
}
