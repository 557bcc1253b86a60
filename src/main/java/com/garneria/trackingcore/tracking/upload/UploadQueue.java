/*
 * Keeps uploads in two lists: newUploads for those still lacking report data or host, and
 * uploadQueue for configured ones, which is persisted to the private file stups.dat after changes.
 * reportData moves pending uploads into the queue, doUpload starts at most one background thread,
 * and that thread drains the queue in passes until it empties, a send fails or tracking shuts
 * down. The lists are read and changed under this object's monitor, which the thread also takes
 * while it copies and restores items.
 */
package com.garneria.trackingcore.tracking.upload;

import android.content.Context;

import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.util.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class UploadQueue {
	private Vector<FileUpload> uploadQueue;
	private Vector<FileUpload> newUploads = new Vector<FileUpload>();
	/**
	 * Non-null while a thread is running; the thread clears it under the monitor as its last step,
	 * letting doUpload start another.
	 */
	public FileUploadThread uploadThread;

	private class FileUploadThread extends Thread {
		@Override
		public void run() {
			boolean sendFailed = false;
			int size = 0;

			synchronized (UploadQueue.this) {
				size = uploadQueue.size();
			}
			while (!sendFailed && size > 0) {
				if (TrackingCore.shuttingDown) {
					size = 0;
				} else {
					// Move the current elements from the list into a temp list
					Vector<FileUpload> uploadItems = new Vector<FileUpload>();
					// Takes a snapshot and empties the queue under the lock, so the network sends
					// below run without blocking append or reportData.
					synchronized (UploadQueue.this) {
						size = uploadQueue.size();
						for (int i = 0; i < size; i++) {
							uploadItems.add(uploadQueue.elementAt(i));
						}
						uploadQueue.removeAllElements();
					}
					TrackingService.getHooks().fileUploadMessage("Copied current uploads");

					// Upload them if we can
					FileUpload curr;
					Vector<FileUpload> removeIds = new Vector<FileUpload>();

					for (int i = 0; i < size; i++) 	{
						// After the first failure the remaining items are skipped but not dropped;
						// they are re-added below.
						if (!sendFailed && !TrackingCore.shuttingDown) {
							curr = uploadItems.elementAt(i);
			
							if (curr.configured()) {
								TrackingService.getHooks().fileUploadMessage("Sending " + curr.getImageFile());
								try {
									// send can return a body that failed validation, so the
									// response is checked again here.
									String response = curr.send();
									if (TrackingCore.validateServerResponse(response)) {
										removeIds.add(curr);
									} else {
										sendFailed = true;
									}
								} catch (Exception e) {
									// A send that failed because the file is gone counts as
									// finished, so a deleted file cannot keep the queue stuck.
									if (TrackingService.instance.getFileStreamPath(curr.imageFile).exists()) {
										TrackingService.getHooks().fileUploadMessage(curr.getImageFile() + " failed: " + e.getClass().getName() + " - " + e.getMessage());
										e.printStackTrace();
										sendFailed = true;
									}
									// File didn't exist, so just remove the upload
									else {
										removeIds.add(curr);
									}
								}
							} else {
								// An unconfigured item also halts the pass; it is kept for the
								// next one.
								sendFailed = true;
							}
						}
					}
	
					// Remove the successful requests
					size = removeIds.size();
					for (int x = 0; x < size; x++) {
						TrackingService.getHooks().fileUploadMessage("size = " + size + " x = " + x);
						curr = removeIds.elementAt(x);
	
						// Deletes each finished file and drops it from the snapshot; what remains
						// are failed and unattempted items.
						curr.imageUploaded();
						uploadItems.removeElement(curr);
					}
					TrackingService.getHooks().fileUploadMessage("Removed " + size + " successfull uploads from queue");
	
					// Re-add the remaining items
					synchronized (UploadQueue.this) {
						// Remaining items go after any appended during the pass, and size becomes
						// the full queue length, so new arrivals start another pass when nothing
						// failed.
						size = uploadItems.size();
						for (int i = 0; i < size; i++) {
							uploadQueue.add(uploadItems.elementAt(i));
						}
						size = uploadQueue.size();
					}
					saveUploadQueue();
				}
			}
			synchronized (UploadQueue.this) {
				TrackingService.getHooks().fileUploadMessage("Finished uploading files");
	
				uploadThread = null;
			}
		}
	}	
		
	public UploadQueue() {
		loadUploadQueue();
	}
	
	/**
	 * Configured uploads go straight into the persisted queue; others wait in newUploads, which is
	 * held in memory only, and the tracker is woken so it can supply report data.
	 */
	public synchronized void append(FileUpload file) {
		if (file.configured()) {
			TrackingService.getHooks().fileUploadMessage("Adding a configured message to upload");
			uploadQueue.add(file);	
			saveUploadQueue();	
		} else {
			TrackingService.getHooks().fileUploadMessage("Adding new file to upload");
			newUploads.add(file);
			TrackingService.tracking.wakeup();
		}
	}
	
	/**
	 * Example: an image upload gets the data followed by &jimg=1&t=jpeg, plus the given host.
	 * Items are taken from the end, newest first; newUploads is empty on return, and the result is
	 * true if any upload was configured.
	 */
	public synchronized boolean reportData(String data, String host) {
		boolean retVal = false;
		FileUpload curr;
			
		// Loop through the new uploads and add this report data to them
		while (newUploads.size() > 0) {
			curr = newUploads.lastElement();
			String append = "";
			
			// Mark the upload type in the request parameters
			switch (curr.getType()) {	
				case Constants.FILEUPLOAD_SIG:
					append = "&sig=1";
					break;
				case Constants.FILEUPLOAD_IMAGE:
					append = "&jimg=1";
					break;					
			}
			
			append += "&t=jpeg";
			
			if (!curr.configured()) {
				curr.host = host;
				curr.setReportData(data + append);
				uploadQueue.addElement(curr);
				TrackingService.getHooks().fileUploadMessage("Configured file for upload");
				saveUploadQueue();
				retVal = true;
			}
			newUploads.removeElement(curr);
		}
		
		return retVal;
	}
	
	public synchronized boolean hasUploadData() {
		boolean retVal;
		if (uploadQueue.size() > 0) {
			retVal = true;
			TrackingService.getHooks().fileUploadMessage("File is available for upload");
		} else {
			retVal = false;
			TrackingService.getHooks().fileUploadMessage("No files available for upload");
		}
		
		return retVal;
	}
	
	/**
	 * The uploadThread check and assignment happen under the monitor, so concurrent calls start at
	 * most one thread.
	 */
	public synchronized void doUpload() {
		if (uploadThread != null) {
			TrackingService.getHooks().fileUploadMessage("Already uploading images... " + uploadQueue.size() + " images in the queue");
		} else {
			TrackingService.getHooks().fileUploadMessage("Starting new thread to upload images");
			uploadThread = new FileUploadThread();
			uploadThread.start();
		}
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void loadUploadQueue() {		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = TrackingService.instance.openFileInput("stups.dat");
			ois = new ObjectInputStream(fis);		
			uploadQueue = (Vector<FileUpload>)ois.readObject();			
		} catch (Exception e) {			
			TrackingService.getHooks().fileUploadMessage("Failed to read uploads file: " + e.getClass().getName() + " - " + e.getMessage());
		} finally {
			if (ois != null) {
				try { ois.close(); } catch (IOException e) {}
			}
			if (fis != null) {
				try { fis.close(); } catch (IOException e) {}
			}
			if (uploadQueue == null) {
				uploadQueue = new Vector<FileUpload>();
			}	
		}	
	}
	
	/**
	 * Rewrites the whole file with the current queue; failures are only logged, and the in-memory
	 * queue carries on unchanged.
	 */
	private synchronized void saveUploadQueue() {
		FileOutputStream fos = null;		
		ObjectOutputStream oos = null;
		try {
			fos = TrackingService.instance.openFileOutput("stups.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(uploadQueue);
			oos.flush();
		} catch (Exception e) {	
			TrackingService.getHooks().fileUploadMessage("Failed to write uploads to data file: " + e.getClass().getName() + " - " + e.getMessage());
		} finally {
			if (oos  != null) {
				try { oos.close(); }
				catch (IOException e) { }			
			}
			if (fos != null) {
				try { fos.close(); }
				catch (IOException e) { }
			}
		}		
	}	
}
