/*
 * Mutable record of one build's update state, filled from server JSON and stored in preferences by
 * UpdateController.
 */
package com.garneria.autoupdate;

public class UpdateItem {
	public String BuildVersion = "0.0.0";

	public String FileName = "";
	public long FileSize = 0;
	public String Checksum = "";
	public int HTTPResponse = 0;
	public String IMEI = "";
	public boolean Downloading = false;
	public long enqueue = 0;
	public String DownloadedFileName = "";
}
