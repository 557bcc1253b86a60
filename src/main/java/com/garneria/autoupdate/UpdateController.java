/*
 * Keeps the state of an application self-update in SharedPreferences and decides, on each check,
 * whether to fetch a newer build, clear a leftover download or ask the user to install. The
 * constructor publishes itself as the static instance, and UpdateDownloader saves status only
 * through getInstance(), so a controller must exist before any download starts. UpdateCheck loads
 * the saved UpdateItem and asks the downloader for the server's build. It then starts a download,
 * cleans up, or calls into JavaScript for confirmation. SaveStatus and LoadStatus round-trip the
 * item under fixed keys.
 */
package com.garneria.autoupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garneria.gentest.Hooks;
import com.garneria.js.JavascriptInterfaceBundle;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UpdateController extends Thread {
	private static final String PREFS_NAME = "AutoUpdatePrefs";
	/**
	 * Set by the constructor and cleared by close(), so getInstance() returns null before
	 * construction and after close.
	 */
	protected static UpdateController instance = null;
	private String BuildVersion;
	private String BuildID;
	private String deviceId;
	private String applicationName;
	private Context context;
	private UpdateDownloader downloader;
	// Scheduled hourly; the periodic task currently does nothing.
	final Runnable runUpdateCheck = new Runnable() {
		public void run() {
		}
	};

	/**
	 * A single-thread pool runs runUpdateCheck, and its handle is kept in updateHandle.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);
	protected boolean isRunning = false;
	final ScheduledFuture updateHandle;

	public static UpdateController getInstance() {
		return instance;
	}

	/**
	 * Hooks is initialised here because close() logs through Hooks.getInstance(). The periodic
	 * task first runs one hour after construction and then every hour.
	 */
	public UpdateController(final Context context, String applicationName,
			String deviceId, String BuildID, String BuildVersion) {
		super();
		instance = this;
		Hooks.init(applicationName);

		this.context = context;
		this.applicationName = applicationName;
		this.deviceId = deviceId;
		this.BuildID = BuildID;
		this.BuildVersion = BuildVersion;
		downloader = new UpdateDownloader(this.context);

		updateHandle = scheduler.scheduleAtFixedRate(runUpdateCheck, 1, 1,
				TimeUnit.HOURS);
	}

	public String getApplicationName() {
		return applicationName;
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}

	/**
	 * Returns at once unless isRunning is true. Clearing the flag inside the lock lets only one
	 * caller go on to interrupt and join this thread. The static instance is dropped only after
	 * join returns or is interrupted.
	 */
	public void close() {
		synchronized (this) {
			if (!isRunning)
				return;
			isRunning = false;
		}
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Hooks.getInstance().e(
					"Caught exception waiting for update thread to complete", e);
		}
		instance = null;
	}

	/**
	 * Worked example: nothing is saved and the running build is "1.2", so the stored version
	 * becomes "1.2". If the server answers 200 with "1.3", the first branch sees different
	 * versions and downloads. If it answers "1.2", the pending entry is cleaned up.
	 */
	public void UpdateCheck() {
		UpdateItem currentItem, UpdateAvailable;

		currentItem = LoadStatus();
		// With no downloaded file (none yet, or deleted), the running build is the current one
		if (!new File(currentItem.DownloadedFileName).exists()) {
			currentItem.BuildVersion = BuildVersion;
		}
		// This blocks on the network. On any failure it returns a fresh UpdateItem with
		// HTTPResponse 0 and version "0.0.0".
		UpdateAvailable = downloader.UpdateAvailable(BuildID, deviceId);
		// A downloaded build that isn't running and is still the server's goes to the popup below
		if (currentItem.Downloading == false
				&& (currentItem.BuildVersion.compareTo(BuildVersion) == 0
				|| currentItem.BuildVersion.compareTo(UpdateAvailable.BuildVersion) != 0)) {
			// A non-200 answer, including the failure value 0, counts as no update, and any
			// pending DownloadManager entry is removed.
			if (UpdateAvailable.HTTPResponse == 200) {
				if (currentItem.BuildVersion
						.compareTo(UpdateAvailable.BuildVersion) != 0) {
					// Download builds its URL from the IMEI field, so the device id must be copied
					// in first.
					UpdateAvailable.IMEI = this.deviceId;
					Log.i("AutoUpdater", "New Build Available: "
							+ currentItem.BuildVersion + " -> "
							+ UpdateAvailable.BuildVersion);

					downloader.Download(UpdateAvailable);

				} else {
					Log.i("AutoUpdater", "Already running latest build: "
							+ UpdateAvailable.BuildVersion);
					CleanupFiles();
				}
			} else {
				Log.i("AutoUpdater", "Already running latest build: "
						+ UpdateAvailable.BuildVersion);
				CleanupFiles();
			}
		} else if (!currentItem.Downloading
				&& currentItem.DownloadedFileName != "") {
			if (currentItem.BuildVersion
					.compareTo(UpdateAvailable.BuildVersion) == 0) {
				Log.i("AutoUpdater", "Update already downloaded, showing popup.");
				File f = new File(currentItem.DownloadedFileName);
				if (f.exists()) {
					JavascriptInterfaceBundle.getInstance().invokeJavascript(
							"main.confirmAutoUpdate();");
				} else {
					Log.i("AutoUpdater", "File Not Found, user deleted.");
					// After the reset DownloadedFileName is empty, so the recursive call sets the
					// stored version to the running build. It then takes the first branch, and the
					// recursion stops after one level with one more server request.
					SaveStatus(new UpdateItem());
					UpdateCheck();
				}
			}
		} else {
			// Reached while the saved state says Downloading is true.
			Log.i("AutoUpdater", "Download is already in progress: "
					+ UpdateAvailable.enqueue);
		}
	}

	/**
	 * Removes the saved DownloadManager entry and zeroes its id, so a later cleanup skips it.
	 * remove returns how many downloads were removed.
	 */
	private void CleanupFiles() {
		UpdateItem currentItem = LoadStatus();
		if (currentItem.enqueue != 0) {
			int result = downloader.dm.remove(currentItem.enqueue);
			currentItem.enqueue = 0;
			SaveStatus(currentItem);
			Log.i("AutoUpdater", "Found " + result + " files to cleanup.");
		}
	}

	// We need an Editor object to make preference changes.
	public void SaveStatus(UpdateItem Item) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BuildVersion", Item.BuildVersion);
		editor.putString("FileName", Item.FileName);
		editor.putLong("FileSize", Item.FileSize);
		editor.putString("Checksum", Item.Checksum);
		editor.putBoolean("Downloading", Item.Downloading);
		editor.putLong("enqueue", Item.enqueue);
		editor.putString("DownloadedFileName", Item.DownloadedFileName);

		// Commit the edits!
		editor.commit();
	}

	/**
	 * When nothing has been saved, the strings come back empty and the numbers and flag come back
	 * zero or false. Every call logs the loaded item.
	 */
	public UpdateItem LoadStatus() {
		UpdateItem rtnObject = new UpdateItem();

		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		rtnObject.BuildVersion = settings.getString("BuildVersion", "");
		rtnObject.FileName = settings.getString("FileName", "");
		rtnObject.FileSize = settings.getLong("FileSize", 0);
		rtnObject.Checksum = settings.getString("Checksum", "");
		rtnObject.Downloading = settings.getBoolean("Downloading", false);
		rtnObject.enqueue = settings.getLong("enqueue", 0);
		rtnObject.DownloadedFileName = settings.getString(
				"DownloadedFileName", "");

		Log.i("Load Status", rtnObject.toString());

		return rtnObject;
	}
}
