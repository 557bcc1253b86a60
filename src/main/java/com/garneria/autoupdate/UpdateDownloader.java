/*
 * Connects the update server with Android's DownloadManager. UpdateAvailable sends a blocking GET
 * and parses the first line of the response as JSON. Download enqueues the file into the app's
 * external downloads directory, saves its id with Downloading set through the controller, and
 * registers a receiver. When the download completes, the receiver checks the file's MD5 against
 * the server's checksum. On a match it saves the local path and posts a notification. On a
 * mismatch or failure it removes the entry and calls Download again.
 */
package com.garneria.autoupdate;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.garneria.json.JSONException;
import com.garneria.json.JSONObject;
import com.garneria.json.JSONTokener;
import com.garneria.sattrack.R;
import com.garneria.sattrack.UpdateLauncherService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateDownloader {

	private Context context;
	private long enqueue;
	/**
	 * Public so that UpdateController can remove entries. It stays null until Download first runs.
	 */
	public DownloadManager dm;
	private NotificationManager mNotificationManager;
	@SuppressWarnings("deprecation")
	private Notification mNotification;
	private CharSequence mContentTitle;
    private PendingIntent mContentIntent;

	public UpdateDownloader(Context context) {
		this.context = context;
	}

	public void Download(UpdateItem Item) {

		// The receiver reads lastItem.enqueue when the broadcast arrives. That is the same object
		// the end of Download fills with the new id.
		final UpdateItem lastItem = Item;

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Completion broadcasts come for every download, so only the one whose id matches
				// is handled. Others leave the receiver registered.
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
						&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == lastItem.enqueue) {
					// Unregistering before any retry leaves the receiver that the retry registers
					// as the only one waiting.
					UpdateDownloader.this.context.unregisterReceiver(this);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(lastItem.enqueue);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {
							String uriString = c
									.getString(c
											.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Log.i("AutoUpdater", "URI: " + uriString);

							// Keeps the last path segment, so ".../Download/app-2.apk" gives
							// "app-2.apk". GetChecksum then resolves that name in the same
							// external downloads directory the request used.
							String FileName = uriString.substring(uriString
									.lastIndexOf("/") + 1, uriString.length());
							String Checksum = GetChecksum(FileName);

							Log.i("AutoUpdater", "Checksum: " + Checksum);

							// The exact, case-sensitive comparison needs the server to send
							// lower-case hex. An empty checksum from a failed read matches no
							// non-empty value and leads to a retry.
							if (lastItem.Checksum.compareTo(Checksum) == 0) {
								Log.i("AutoUpdater",
										"Checksum passed, showing Update Popup.");
								File downloadDir = context
										.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
								File file = new File(downloadDir, FileName);

								// With Downloading cleared and a file path saved, the next
								// UpdateCheck takes its popup branch.
								lastItem.DownloadedFileName = file.getPath();
								lastItem.Downloading = false;
								lastItem.enqueue = 0;
								UpdateController.getInstance()
										.SaveStatus(lastItem);
								createNotification();
							} else {
								Log.e("AutoUpdater", "Checksum failed, retrying.");
								// The same item is enqueued again under a new id with a new
								// receiver, and no retry count is kept.
								dm.remove(lastItem.enqueue);
								Download(lastItem);
							}

						} else if (DownloadManager.STATUS_FAILED == c
								.getInt(columnIndex)) {
							int columnReason = c
									.getColumnIndex(DownloadManager.COLUMN_REASON);
							int Reason = c.getInt(columnReason);

							String FailedReason = FailedReason(Reason);
							Log.e("AutoUpdater", "Downloading Update Failed: "
									+ FailedReason);

							dm.remove(lastItem.enqueue);
							Download(lastItem);
						}
					}
				}
			}
		};
		// The URL is the configured prefix followed by "download/", the item's IMEI and its file
		// name.
		String DownloadURL = UpdateService.URL_PREFIX + "download/" + Item.IMEI
				+ "/" + Item.FileName;

		// The receiver is registered before enqueueing, so a fast completion cannot be missed.
		context.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Log.i("AutoUpdater", "Downlaod URL: " + DownloadURL);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadURL));
		request.setTitle(Item.FileName);
		request.setDescription("Acme AutoUpdater");
		// This MIME type marks the file as an Android package.
		request.setMimeType("application/vnd.android.package-archive");
		// Same directory that GetChecksum and the success path use to find the file.
		request.setDestinationInExternalFilesDir(context,
				Environment.DIRECTORY_DOWNLOADS, Item.FileName);

		enqueue = dm.enqueue(request);

		Item.enqueue = this.enqueue;
		Item.Downloading = true;
		// Saving Downloading as true makes UpdateCheck report a download in progress instead of
		// starting another.
		UpdateController.getInstance().SaveStatus(Item);
	}

	/**
	 * Maps a failure reason to its constant name. Codes outside the listed set, such as HTTP
	 * status codes that COLUMN_REASON may hold, give "".
	 */
	private String FailedReason(int Reason) {
		String Failed = "";

		switch (Reason) {
		case DownloadManager.ERROR_CANNOT_RESUME:
			Failed = "ERROR_CANNOT_RESUME";
			break;
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			Failed = "ERROR_DEVICE_NOT_FOUND";
			break;
		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			Failed = "ERROR_FILE_ALREADY_EXISTS";
			break;
		case DownloadManager.ERROR_FILE_ERROR:
			Failed = "ERROR_FILE_ERROR";
			break;
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
			Failed = "ERROR_HTTP_DATA_ERROR";
			break;
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			Failed = "ERROR_INSUFFICIENT_SPACE";
			break;
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			Failed = "ERROR_TOO_MANY_REDIRECTS";
			break;
		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			Failed = "ERROR_UNHANDLED_HTTP_CODE";
			break;
		case DownloadManager.ERROR_UNKNOWN:
			Failed = "ERROR_UNKNOWN";
			break;
		}
		return Failed;
	}

	/**
	 * Reads only the first line, so the server must send single-line JSON. For a non-200 answer
	 * only HTTPResponse is set and the version stays "0.0.0". Any caught exception returns a fresh
	 * item with HTTPResponse 0.
	 */
	public UpdateItem UpdateAvailable(String BuildName, String IMEI) {
		UpdateItem rtnObject = new UpdateItem();
		String UpdateURL = UpdateService.URL_PREFIX + "check/" + BuildName
				+ "/" + IMEI;

		try {
			HttpGet httpRequest = new HttpGet(UpdateURL);

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse resp = httpclient.execute(httpRequest);
			rtnObject.HTTPResponse = resp.getStatusLine().getStatusCode();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					resp.getEntity().getContent(), "UTF-8"));
			String response = reader.readLine();
			Log.i("AutoUpdater", response);
			if (rtnObject.HTTPResponse == 200) {
				JSONObject json = (JSONObject) new JSONTokener(response)
						.nextValue();
				
				rtnObject.BuildVersion = json.getString("BuildVersion");
				rtnObject.FileName = json.getString("FileName");
				rtnObject.FileSize = json.getLong("FileSize");
				rtnObject.Checksum = json.getString("Checksum");
			}
		} catch (ClientProtocolException e) {
			Log.e("AutoUpdater", e.getMessage(), e);
			rtnObject = new UpdateItem();
		} catch (IOException e) {
			Log.e("AutoUpdater", e.getMessage(), e);
			rtnObject = new UpdateItem();
		} catch (JSONException e) {
			Log.e("AutoUpdater", e.getMessage(), e);
			rtnObject = new UpdateItem();
		}

		return rtnObject;
	}

	/**
	 * Streams the file through MD5 in 1 KB chunks. If opening fails, no digest exists and "" is
	 * returned. If a read fails later, the digest of the bytes read so far is returned. Every
	 * caught error also resets the saved status to defaults.
	 */
	public String GetChecksum(String FileName) {
		MessageDigest md = null;
		InputStream is = null;

		try {
			File downloadDir = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File file = new File(downloadDir, FileName);
			is = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			md = MessageDigest.getInstance("MD5");
			int numRead;

			// read returns -1 at end of stream, and only positive counts are fed to the digest.
			do {
				numRead = is.read(buffer);
				if (numRead > 0) {
					md.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

		} catch (IOException e) {
			Log.e("AutoUpdater", e.getMessage(), e);
			UpdateController.getInstance().SaveStatus(new UpdateItem());
		} catch (NoSuchAlgorithmException e) {
			Log.e("AutoUpdater", e.getMessage(), e);
			UpdateController.getInstance().SaveStatus(new UpdateItem());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("AutoUpdater", e.getMessage(), e);
					UpdateController.getInstance().SaveStatus(new UpdateItem());
				}
			}
		}
		String hashText = "";
		if (md != null) {
			byte[] b = md.digest();

			// Lower-case hex, two digits per byte
			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits and the first is dropped. Byte -1 gives
				// 0x1ff, "1ff", then "ff". Byte 0x0a gives "10a", then "0a". An MD5 digest becomes
				// 32 characters.
				hashText += Integer.toString((b[i] & 0xff) + 0x100, 16)
						.substring(1);
			}
		}
		return hashText;
	}

	@SuppressWarnings("deprecation")
	public void createNotification() {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.stat_sys_download;
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, null, when);
		
		
		mContentTitle = context.getString(R.string.update_launcher_text);
		CharSequence contentText = "New Version available. Install now?";
		Intent notificationIntent = new Intent(context, UpdateLauncherService.class);
		mContentIntent = PendingIntent.getService(context, 0, notificationIntent, 0);
		mNotification.setLatestEventInfo(context, mContentTitle, contentText, mContentIntent);
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(0, mNotification);
	}
}
