/*
 * Drives a JavaScript status screen from Java by building call strings such as
 * main.status.updateItem(...) and passing them to the JavascriptInterfaceBundle singleton, which
 * is checked for null before each call. The public setters map an integer level to icon names
 * under main.config and pair them with caption text, which is often HTML. Concrete subclasses
 * supply the device actions, the sleep-tracking choice and the actual LED flash. The last-report
 * status also controls a background thread: an error level starts it and an OK level stops it.
 */
package com.garneria.js.functionality.legacy;

import com.garneria.js.JavascriptInterfaceBundle;

/**
 * Subclasses must implement the abstract actions; the shared status rendering and LED thread
 * handling are inherited.
 */
abstract public class LegacyTrackingStatus
{
	/**
	 * Pause in milliseconds between successive doFlashLED calls in the flasher thread.
	 */
	protected static final int LED_FLASH_INTERVAL = 5000;

	/**
	 * Level codes used by the setters. Any int other than 1, 2 or 3, including STATUS_INIT,
	 * reaches the default branch and shows the Init icons.
	 */
	public static final int STATUS_INIT = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_OK = 3;

	abstract public void confirmRadioCheck();

	abstract public void refresh();

	abstract public void detailedStatus();

	abstract public void enableFeature(String feature);

	abstract public void startDuress();

	abstract public void resetDuress();

	abstract public void cancelSleep();

	abstract public void confirmSleep();

	abstract public void doHudLogin(String phoneNumber, boolean update);

	/**
	 * Holds at most one running flasher. It is null whenever no flash is active, which lets
	 * startLEDFlash avoid starting a second thread.
	 */
	protected FlashLED ledFlasher = null;

	private class FlashLED extends Thread
	{
		/**
		 * Loop flag; clearing it ends run after the current iteration.
		 */
		private boolean blnEnabled = true;

		public void stopFlash()
		{
			blnEnabled = false;
			// Interrupting wakes a thread blocked in sleep, so it rechecks the flag at once
			// instead of waiting up to the full interval.
			this.interrupt();
		}

		public void run()
		{
			while (blnEnabled)
			{
				// The first flash happens as soon as the thread starts, before any sleep.
				doFlashLED();

				try
				{
					Thread.sleep(LED_FLASH_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	abstract protected void doFlashLED();

	// Escapes a value so it can be placed safely inside a quoted JavaScript string literal.
	private static String escapeJs(String value) {
		// A null input returns null, and StringBuffer.append then writes the text null into the
		// script.
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash, both quote kinds and line breaks are escaped, so the result fits inside
			// either single- or double-quoted literals and cannot end the literal early.
			switch (c) {
			case '\\':
				escaped.append("\\\\");
				break;
			case '"':
				escaped.append("\\\"");
				break;
			case '\'':
				escaped.append("\\'");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return escaped.toString();
	}

	public void setHeaderStatusIcon(String item, String img) {
		// Builds, for example, main.updateHeaderStatus(main.config.headerStatus.gpsId,
		// main.config.headerStatus.gpsOk); the item and img values are inserted as property names,
		// not as quoted strings.
		StringBuffer js = new StringBuffer("main.updateHeaderStatus(");
		js.append("main.config.headerStatus.").append(item);
		js.append(", main.config.headerStatus.").append(img);
		js.append(");");
		// If no interface bundle exists yet, the update is dropped without any error.
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance()
				.invokeJavascript(js.toString());
		}
	}

	private void updateStatusItem(
		String id, String img, String item_caption, String popup_caption) {

		StringBuffer js = new StringBuffer("main.status.updateItem(");
		// Only id and the two captions are escaped. img becomes a property path, so it must be a
		// valid identifier under main.config.statusIcons.
		js.append("\"").append(escapeJs(id)).append("\", ");
		js.append("main.config.statusIcons.").append(img).append(", ");
		js.append("\"").append(escapeJs(item_caption)).append("\", ");
		js.append("\"").append(escapeJs(popup_caption)).append("\");");
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance()
				.invokeJavascript(js.toString());
		}
	}

	public void setGpsStatus(int level, String description) {
		String image;
		String statusImage;

		switch (level) {
		case STATUS_ERROR:
			image = "gpsErr";
			statusImage = "statusErr";
			break;
		case STATUS_WARNING:
			image = "gpsWarn";
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			image = "gpsOk";
			statusImage = "statusOk";
			break;
		default:
			image = "gpsInit";
			statusImage = "statusInit";
			break;
		}

		// GPS changes update two places: the header icon and the gps-status row.
		setHeaderStatusIcon("gpsId", image);
		updateStatusItem(
			"gps-status", statusImage, "GPS: " + description,
			"GPS: " + description);
	}

	public void setGpsDetailedStatus(
		int level, String description, String satsInFix, double latitude, double longitude, double altitude, float bearing,
		float accuracy, float speed) {

		String popup_caption;
		String gpsFunctional = "GPS is fully functional";
		String image;
		String statusImage;

		switch (level) {
		case STATUS_ERROR:
			image = "gpsErr";
			statusImage = "statusErr";
			// Only ERROR replaces the functional sentence; every other level keeps the default
			// text in the popup.
			gpsFunctional = "GPS has failed while in operation";
			break;
		case STATUS_WARNING:
			image = "gpsWarn";
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			image = "gpsOk";
			statusImage = "statusOk";
			break;
		default:
			image = "gpsInit";
			statusImage = "statusInit";
			break;
		}

		// The popup is HTML joined with <br /> tags, and the numbers are printed with Java's
		// default double and float formatting.
		popup_caption = "Status: " + description;
		popup_caption += "<br />Satellites: " + satsInFix + "<br />";
		popup_caption += gpsFunctional + ".<br />";
		popup_caption += "Obtaining an accurate GPS location fix can take "
			+ "some time if the device does not have direct line of"
			+ " sight to the sky or is in transit.";
		popup_caption += "<br /><br />Lat: " + latitude;
		popup_caption += "<br />Lon: " + longitude;
		popup_caption += "<br />Altitude: " + altitude;
		popup_caption += "<br />Bearing: " + bearing;
		popup_caption += "<br />Accuracy: " + accuracy;
		popup_caption += "<br />Speed: " + speed;

		setHeaderStatusIcon("gpsId", image);
		updateStatusItem(
			"gps-status", statusImage, "GPS: " + description, popup_caption);
	}

	public void setGpsSats(int level, String satCount) {
		if (satCount == null) {
			// A null count shows as 0 in both the row caption and the popup.
			satCount = "0";
		}

		String popup_caption = "Currently tracking " + satCount + " "
			+ "satellites.<br />";
		popup_caption += "The reliability of the GPS and the accuracy"
			+ " of the position is determined by the number of tracking "
			+ "satellites currently available.";

		String statusImage;
		switch (level) {
		case STATUS_ERROR:
			statusImage = "statusErr";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			break;
		default:
			statusImage = "statusInit";
			break;
		}
		updateStatusItem(
			"gps-sat", statusImage, "Satellites: " + satCount,
			popup_caption);
	}

	public void setGpsMode(String gpsMode) {
		String popup_caption = "Aquiring...";

		if (gpsMode != null) {
			// compareTo == 0 is an exact, case-sensitive match. A non-null mode that matches none
			// of the three keeps the default popup text.
			if (gpsMode.compareTo("Active") == 0) {
				popup_caption = "GPS is using full tracking.";
			}
			else if (gpsMode.compareTo("Low power Wifi") == 0) {
				popup_caption = "GPS is not being used. Once you begin"
					+ " moving or move the required distance, GPS "
					+ "tracking will resume.";

			}
			else if (gpsMode.compareTo("Low power GPS") == 0) {
				popup_caption = "GPS is in a low power state.";
			}
		}

		// The icon is statusOk for every mode; only the caption changes.
		updateStatusItem(
			"gps-mode", "statusOk", "GPS Mode: " + gpsMode, popup_caption);
	}

	public void setGsmStatus(int level, String description) {
		String statusImage;
		String headerImage;
		switch (level) {
		case STATUS_ERROR:

			statusImage = "statusErr";
			headerImage = "gsmErr";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			headerImage = "gsmWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			headerImage = "gsmOk";
			break;
		default:
			statusImage = "statusInit";
			headerImage = "gsmInit";
			// In the default branch the caller's description is replaced, so the row reads
			// Network: Initialising... whatever text was passed in.
			description = "Initialising...";
			break;
		}

		setHeaderStatusIcon("gsmId", headerImage);
		updateStatusItem(
			"gsm-status", statusImage, "Network: " + description,
			"Network: " + description);
	}

	public void setDeviceNameStatus(int level, String deviceName) {
		if (deviceName == null) {
			// A null name falls back to the text Ok for the row caption.
			deviceName = "Ok";
		}

		String popup_caption = "Device Name is '" + deviceName + "'.";

		String statusImage;
		switch (level) {
		case STATUS_ERROR:

			statusImage = "statusErr";
			// The ERROR and default branches replace the popup, but the row caption still shows
			// the device name.
			popup_caption = "Error retreiving Device Name, check Network"
				+ " Status.";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			break;
		default:
			statusImage = "statusInit";
			popup_caption = "Initialising...";
			break;
		}

		updateStatusItem(
			"device-name", statusImage, "Name: " + deviceName,
			popup_caption);
	}

	public void setDeviceIdStatus(int level, String deviceId) {
		String popup_caption = "Device IMEI/ID is " + deviceId;
		String statusImage;
		switch (level) {
		case STATUS_ERROR:
			statusImage = "statusErr";
			popup_caption = "Unable to retreive Device ID";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			break;
		default:
			statusImage = "statusInit";
			popup_caption = "Initialising...";
			break;
		}
		updateStatusItem(
			"device-id", statusImage, "ID: " + deviceId, popup_caption);
	}

	public void setBatteryStatus(int batteryLevel, int batteryMin) {
		String batteryImg;
		String msg;

		// The thresholds are exclusive: 41 and above is OK, 21 to 40 is Low, and 20 or below is
		// Critical. For example, 40 gives Low - 40%.
		if (batteryLevel > 40) {
			batteryImg = "statusOk";
			msg = "OK - " + Integer.toString(batteryLevel) + "%";
		}
		else if (batteryLevel > 20) {
			batteryImg = "statusWarn";
			msg = "Low - " + Integer.toString(batteryLevel) + "%";
		}
		else {
			batteryImg = "statusErr";
			msg = "Critical - " + Integer.toString(batteryLevel) + "%";
		}

		// batteryMin only appears in this explanatory text; it does not affect the chosen icon.
		String popup_caption = "When the battery level reaches below "
			+ batteryMin;
		popup_caption += "% reporting will be disabled.<br /><br />";
		popup_caption += "Any reports generated once this happens will"
			+ " be sent when the device is placed on charge.";
		updateStatusItem(
			"device-battery", batteryImg, "Battery: " + msg, popup_caption);
	}

	public void setLastReportStatus(int level, String lastReport) {
		if (lastReport == null) {
			lastReport = "None sent";
		}

		String popup_caption = "The last successfully sent report "
			+ "was at " + lastReport;

		String statusImage;

		switch (level) {
		case STATUS_ERROR:
			// Repeated ERROR calls start only one thread, because startLEDFlash returns early
			// while a flasher exists. WARNING and Init leave any running flash as it is.
			startLEDFlash();
			statusImage = "statusErr";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			// Only an OK level stops the flash started by an earlier error.
			stopLEDFlash();
			break;
		default:
			statusImage = "statusInit";
			break;
		}
		updateStatusItem(
			"device-last-report", statusImage,
			"Last Report: " + lastReport, popup_caption);
	}

	public void setNextReportStatus(int level, String nextReport) {
		String popup_caption = "The next report will be sent at "
			+ nextReport;

		String statusImage;
		switch (level) {
		case STATUS_ERROR:
			statusImage = "statusErr";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			break;
		default:
			statusImage = "statusInit";
			break;
		}
		updateStatusItem(
			"device-next-report", statusImage,
			"Next Report: " + nextReport, popup_caption);
	}

	public void setGsmConnectionType(int level, String connectionType) {
		String item_caption = "Connection Type: " + connectionType;
		String statusImage;
		switch (level) {
		case STATUS_ERROR:
			statusImage = "statusErr";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			break;
		default:
			statusImage = "statusInit";
			break;
		}
		updateStatusItem(
			"gsm-connection-type", statusImage, item_caption, item_caption);
	}

	public void setGsmSignalStatus(int signal) {
		// These defaults are always overwritten, because the three ranges below cover every int.
		String statusImage = "statusInit";
		String popup_caption = "Initialising...";
		// For example, 11 gives strong, 10 through 2 give weak, and 1 or below gives minimal.
		if (signal > 10) {
			statusImage = "statusOk";
			popup_caption = "Signal strength is strong";
		}
		else if (signal <= 10 && signal > 1) {
			statusImage = "statusWarn";
			popup_caption = "Signal strength is weak";
		}
		else if (signal <= 1) {
			statusImage = "statusErr";
			popup_caption = "Signal strenght is minimal";
		}
		updateStatusItem(
			"gsm-signal", statusImage, "Signal: " + signal + "%",
			popup_caption);
	}

	/**
	 * This overload writes the same gsm-signal row as the percentage form, but the caller supplies
	 * the level and text.
	 */
	public void setGsmSignalStatus(int level, String description) {
		String statusImage;
		switch (level) {
		case STATUS_ERROR:
			statusImage = "statusErr";
			break;
		case STATUS_WARNING:
			statusImage = "statusWarn";
			break;
		case STATUS_OK:
			statusImage = "statusOk";
			break;
		default:
			statusImage = "statusInit";
			break;
		}
		updateStatusItem(
			"gsm-signal", statusImage, "Signal: " + description,
			"Signal: " + description);
	}

	public void hideStatusItem(String id) {
		StringBuffer js = new StringBuffer("main.status.hideItem(");
		// The id is escaped and double-quoted, which matches the string handling in
		// updateStatusItem.
		js.append("\"").append(escapeJs(id)).append("\");");
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance()
				.invokeJavascript(js.toString());
		}
	}

	public void setSlideId(String slideId) {
		// Here the argument uses single quotes; escapeJs also escapes an apostrophe, so it stays
		// inside the literal.
		StringBuffer js = new StringBuffer("main.slideTo('");
		js.append(escapeJs(slideId)).append("');");
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance()
				.invokeJavascript(js.toString());
		}
	}

	public void setDuressSuccess() {
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance().invokeJavascript(
				"main.duress.displaySuccess()");
		}
	}

	abstract protected boolean trackWhenSleepDlgIgnored();

	public void ignoredSleep() {
		// If the subclass wants tracking to continue when the sleep dialog is ignored, the sleep
		// is cancelled; otherwise it is confirmed.
		if (trackWhenSleepDlgIgnored()) {
			cancelSleep();
		}
		else {
			confirmSleep();
		}
	}

	public void showSleepAlertPrompt() {
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance().invokeJavascript(
				"main.showSleepPopup();");
		}
	}

	public void handleSleepCancelled() {
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance().invokeJavascript(
				"main.hideSleepDialog();");
		}
	}

	/**
	 * Does nothing here; a subclass may override it to react before sleep.
	 */
	public void shuttingDownForSleep() {}

	protected void startLEDFlash() {
		if (ledFlasher == null) {
			// The thread is created and started only when no flasher exists, so at most one
			// flasher thread is started per start/stop cycle.
			ledFlasher = new FlashLED();
			ledFlasher.start();
		}
	}

	protected void stopLEDFlash() {
		if (ledFlasher != null) {
			// stopFlash signals the thread and returns without waiting. Clearing the field lets a
			// later error start a new flasher.
			ledFlasher.stopFlash();
			ledFlasher = null;
		}
	}
}
