/*
 * Runs the device's GPS on its own thread as a loop over three power states: active tracking at
 * high power, a low-power state that turns GPS on only for one fix wait per cycle, and a Wi-Fi
 * beacon state that leaves GPS off while one remembered access point stays in range. Each cycle
 * holds this object's monitor while it waits. onLocationChanged, the provider status callbacks,
 * the Wi-Fi receiver and two Timer heartbeats change gpsState and call notify to end that wait
 * early. Fix handling and the stopped/started flags come from PositionManager. After every cycle
 * the state, the low-power counter and the beacon are serialized to gpsstate.dat, and run reads
 * them back when it starts.
 */
package com.garneria.trackingcore.tracking.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garneria.sync.SyncController;
import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.tracking.PositionManager;
import com.garneria.trackingcore.tracking.TrackingCore;
import com.garneria.trackingcore.util.Config;
import com.garneria.trackingcore.util.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Registered as its own LocationListener on the main looper, so fixes arrive on a different thread
 * from run and reach it through the synchronized onLocationChanged.
 */
public class GpsPositionManager extends PositionManager implements LocationListener {

	/**
	 * 
	 * This value is used to determine whether the PositionManager is in high or
	 * lowPowerState
	 */
	public static final int GPS_STATE_ACTIVE = 0;
	public static final int GPS_STATE_LOWPOWER = 1;
	/**
	 * GPS stays off in this state, and each cycle only scans Wi-Fi for the remembered access
	 * point.
	 */
	public static final int GPS_WIFI_BEACON = 2;
	public static final int GPS_TERMINAL_FEED = 3;

	/**
	 * Static so that the Handler message posted by startupGps can see whether run has already
	 * cleared it and so skip registration.
	 */
	private static GnssStatus.Callback gpsStatusListener;

	private LocationManager lm;
	private WifiManager wm;
	/**
	 * Wakes the loop only in the Wi-Fi beacon state, where run waits up to a minute for Wi-Fi to
	 * come on or for scan results; notify needs the monitor, hence the synchronized blocks.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				TrackingService.getHooks().detailedTrackingMessage(
						"WIFI scan results available");
				synchronized (GpsPositionManager.this) {
					if (gpsState == GpsPositionManager.GPS_WIFI_BEACON) {
						GpsPositionManager.this.notify();
					}
				}
			} else if (intent.getAction().equals(
					android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				TrackingService.getHooks().detailedTrackingMessage(
						"WIFI state changed: " + state);
				// UNKNOWN is also the default when the extra is missing, so a broadcast without it
				// still ends the wait instead of letting it run the full minute.
				if (state == WifiManager.WIFI_STATE_ENABLED
						|| state == WifiManager.WIFI_STATE_UNKNOWN) {
					synchronized (GpsPositionManager.this) {
						if (gpsState == GpsPositionManager.GPS_WIFI_BEACON) {
							GpsPositionManager.this.notify();
						}
					}
				}
			} else {
				TrackingService.getHooks().detailedTrackingMessage(
						"Received unhandled action: " + intent.getAction());
			}
		}
	};

	/**
	 * Any other value, including GPS_TERMINAL_FEED, gives an empty string.
	 */
	public static String gpsModeToString(int mode) {
		String modeString = "";
		switch (mode) {
		case GPS_STATE_ACTIVE:
			modeString = "Active";
			break;
		case GPS_STATE_LOWPOWER:
			modeString = "Low power GPS";
			break;
		case GPS_WIFI_BEACON:
			modeString = "Low power Wifi";
			break;
		}
		return modeString;
	}

	public static long DEFAULT_UPDATE_INTERVAL = 60 * 1000;
	/**
	 * Period of NoGPSHeartbeat once its first delay has passed.
	 */
	public static long DEFAULT_NOGPS_HEARTBEAT_WAIT = 5 * 1000;
	/**
	 * Serves both as GPSHeartbeat's first delay and as the gap without an update after which it
	 * restarts the GPS.
	 */
	public static long DEFAULT_GPS_HEARTBEAT_WAIT = 60 * 1000;
	/**
	 * Zero makes run skip its end-of-cycle sleep, so a heartbeat restart begins the next cycle at
	 * once.
	 */
	public static long DEFAULT_GPS_RESTART_WAIT = 0;
	/**
	 * Number of low-power cycles that end without a switch to active before the state drops to
	 * Wi-Fi beacon mode.
	 */
	public static final int DEFAULT_LOW_POWER_STATE_SWITCH = 10;
	/**
	 * Default for gpsFixWait, which is how long each low-power cycle keeps the GPS on.
	 */
	public static final long DEFAULT_GPS_FIX_WAIT = 1 * 60 * 1000;

	public Timer noGpsTimerTask = null;
	public Timer gpsTimerTask = null;
	/**
	 * Time of the last onLocationChanged call or of the heartbeat start; GPSHeartbeat measures
	 * staleness from it.
	 */
	private long gpsUpdateRefTs = 0;

	/**
	 * True only from startupGps until shutdownGps inside a cycle, so it stays false through Wi-Fi
	 * mode; shutdown uses it to choose notify over interrupt.
	 */
	public boolean gpsActive = false;
	/**
	 * Guards startupGps and shutdownGps so that listener registration and removal each happen once
	 * per start.
	 */
	public boolean gpsListenerActive = false;
	/**
	 * Sleep between cycles. Zero marks a state change: run skips the sleep and resets it to the
	 * default at the top of the next cycle.
	 */
	public long updateInterval = DEFAULT_UPDATE_INTERVAL;
	public long gpsFixWait = DEFAULT_GPS_FIX_WAIT;

	public int gpsState = GPS_STATE_ACTIVE;
	private boolean runPositionManager = true;
	/**
	 * Start of the stopped-while-active timing in onLocationChanged; zero means no timing is
	 * running.
	 */
	private long moveStateRefTime = 0;

	/**
	 * Logs GNSS events and per-satellite details; every callback does nothing once
	 * TrackingCore.shuttingDown is set.
	 */
	public class GpsListener extends GnssStatus.Callback {

		@Override
		public void onFirstFix(int ttffMillis) {
			if(!TrackingCore.shuttingDown) {
					TrackingService.getHooks().detailedTrackingMessage(
							"onGpsStatusChanged: GpsStatus.GPS_EVENT_FIRST_FIX");
					// ttffMillis / 1000 is integer division done before the cast, so 4500 ms is
					// shown as 4.0 seconds.
					TrackingService.getHooks().satMessage(
							"Time To First Fix: "
									+ (double) (ttffMillis / 1000)
									+ " seconds");
			}
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			if(!TrackingCore.shuttingDown) {
					TrackingService.getHooks().satMessage(
							"========= BEGIN SAT INFO =========");
					// count starts at 1 and ends one past the satellite total, which is why
					// SatCount is printed with a pre-decrement.
					int count = 1;
					int usedCount = 0;
					int maxSats = status.getSatelliteCount();
					TrackingService.getHooks().satMessage(
							"Max Satellites: " + maxSats);

					// Walk the satellites
					for (int i = 0; i < maxSats; i++) {

						TrackingService.getHooks().satMessage(
								"==== Sat" + count + ": details ====");
						TrackingService.getHooks().satMessage(
								"Azimuth: " + status.getAzimuthDegrees(i));
						TrackingService.getHooks().satMessage(
								"Elevation: " + status.getElevationDegrees(i));
						TrackingService.getHooks().satMessage(
								"Prn: " + status.getSvid(i));
						// The value labelled Snr is the carrier-to-noise density in dB-Hz from
						// getCn0DbHz.
						TrackingService.getHooks().satMessage(
								"Snr: " + status.getCn0DbHz(i));
						TrackingService.getHooks().satMessage(
								"Has Almanac: " + status.hasAlmanacData(i));
						TrackingService.getHooks().satMessage(
								"Has Ephemeris: " + status.hasEphemerisData(i));
						TrackingService.getHooks().satMessage(
								"Used in fix: " + status.usedInFix(i));
						TrackingService.getHooks().satMessage(
								"====  End details for Sat" + count
										+ " ====\n");

						if (status.usedInFix(i)) {
							usedCount++;
						}

						count++;
					}
					// Only satellites used in the fix are broadcast, not the total seen.
					Broadcaster.broadcastGpsSats(usedCount);

					// Set the counter
					TrackingService.getHooks().satMessage(
							"SatCount: " + (--count));
					TrackingService.getHooks().satMessage(
							"========= END SAT INFO =========\n");
			}
		}

		@Override
		public void onStarted() {
			if(!TrackingCore.shuttingDown) {
					TrackingService.getHooks().detailedTrackingMessage(
							"onGpsStatusChanged: GpsStatus.GPS_EVENT_STARTED");
			}
		}

		@Override
		public void onStopped() {
			if(!TrackingCore.shuttingDown) {
					TrackingService.getHooks().detailedTrackingMessage(
							"onGpsStatusChanged: GpsStatus.GPS_EVENT_STOPPED");
			}
		}
	}

	/**
	 * Runs every second on the Timer's own thread after a first delay of 60 seconds. In the active
	 * state with GPS on, once 60 seconds pass with no onLocationChanged call, it clears
	 * knowCurrentLocation, sets a zero wait and notifies run, which then shuts the GPS down and
	 * starts it again without sleeping. In any other state it cancels its own timer.
	 */
	public class GPSHeartbeat extends TimerTask {
		public void run() {
			TrackingService.getHooks().detailedTrackingMessage(
					"Sending GPS heartbeat");
			synchronized (GpsPositionManager.this) {
				if ((gpsState == GPS_STATE_ACTIVE) && gpsActive) {
					long diff = System.currentTimeMillis() - gpsUpdateRefTs;
					TrackingService.getHooks().detailedTrackingMessage(
							(diff / 1000) + " seconds since last position update");
					if (diff >= DEFAULT_GPS_HEARTBEAT_WAIT) {
						TrackingService.getHooks().detailedTrackingMessage(
								"RESTARTING GPS");
						knowCurrentLocation = false;
						updateInterval = DEFAULT_GPS_RESTART_WAIT;
						GpsPositionManager.this.notify();
					}
				} else {
					TrackingService.getHooks().detailedTrackingMessage(
							"GPSHeartbeat has run but failed check criteria - state = "
									+ gpsState + " gpsActive = " + gpsActive);
					stopGpsTimer();
				}
			}
		}
	}

	/**
	 * Feeds a null location into onLocationChanged every five seconds after its first delay, so
	 * the state checks there still run when the GPS delivers nothing.
	 */
	public class NoGPSHeartbeat extends TimerTask {
		public void run() {
			TrackingService.getHooks().detailedTrackingMessage(
					"Sending No GPS heartbeat");
			GpsPositionManager.this.onLocationChanged((Location) null);
		}
	}

	/* The PositionManager thread */
	public void run() {
		lm = (LocationManager) TrackingService.instance
				.getSystemService(Context.LOCATION_SERVICE);
		wm = (WifiManager) TrackingService.instance
				.getSystemService(Context.WIFI_SERVICE);
		String beaconBSSID = null;
		// -10000 is below any real signal level, so the first access point seen in an initial scan
		// always beats it.
		int beaconSigStrengh = -10000;
		int lpStateRunCount = 0;

		// Keys of the Hashtable saved to gpsstate.dat at the end of every cycle.
		final String TRACKINGSTATE_GPSSTATE = "state";
		final String TRACKINGSTATE_LPCOUNTER = "lpcounter";
		final String TRACKINGSTATE_BEACONNAME = "beaconname";
		final String TRACKINGSTATE_BEACONSIGNAL = "beaconsignal";
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Hashtable state = null;
		try {
			try {
				// A missing or unreadable file is only logged, and the loop starts from the
				// defaults above.
				fis = TrackingService.instance.openFileInput("gpsstate.dat");
				ois = new ObjectInputStream(fis);
				state = (Hashtable) ois.readObject();
			} catch (Exception ex) {
				TrackingService
						.getHooks()
						.detailedDebugMessage(
								"Failed to read gps state file: "
										+ ex.getClass().getName() + " - "
										+ ex.getMessage());
			}
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
				}
			}
		}

		if (state != null) {
			// The save code always writes the state and counter keys together, and writes the
			// beacon signal only alongside a beacon name.
			gpsState = ((Integer) state.get(TRACKINGSTATE_GPSSTATE)).intValue();
			lpStateRunCount = ((Integer) state.get(TRACKINGSTATE_LPCOUNTER))
					.intValue();
			if (state.containsKey(TRACKINGSTATE_BEACONNAME)) {
				beaconBSSID = state.get(TRACKINGSTATE_BEACONNAME).toString();
				beaconSigStrengh = ((Integer) state
						.get(TRACKINGSTATE_BEACONSIGNAL)).intValue();
			}
		}

		// Created before the loop so startupGps has a callback to register, and cleared after it
		// so that a registration still queued is skipped.
		gpsStatusListener = new GpsListener();

		// Each cycle starts GPS unless in Wi-Fi mode, waits according to gpsState, shuts GPS down,
		// saves the state, then sleeps for updateInterval unless it is zero.
		while (runPositionManager) {
			// Set the active update timer
			if (updateInterval == 0)
				updateInterval = DEFAULT_UPDATE_INTERVAL;

			// Sync on 'this' to wait for updates
			synchronized (this) {
				// Startup the GPS if we're not in wifi beacon mode
				if (gpsState != GPS_WIFI_BEACON) {
					// Callbacks that change gpsState block on this monitor until run reaches a
					// wait, which releases it, or leaves the block.
					startupGps();
					gpsActive = true;
				}

				switch (gpsState) {
				case GPS_STATE_ACTIVE:

					TrackingService.getHooks().detailedTrackingMessage(
							"GPS High power wait");
					Broadcaster.broadcastGpsModeStatus(GPS_STATE_ACTIVE);

					// Enable the GPS heartbeat
					stopGpsTimer();
					// The GPS heartbeat is restarted fresh each active cycle, while the no-GPS
					// timer gives a first fix until the stop time to arrive.
					startGpsTimer();
					startNoGpsTimer();

					// TODO: Check to see if we need to pull a new fix
					// immediately

					try {
						// Wait for an update
						wait();
					} catch (InterruptedException iex) {
					}

					// The state changed to Wi-Fi during the wait, so the scan starts without the
					// usual sleep.
					if (gpsState == GPS_WIFI_BEACON)
						updateInterval = 0;

					// Both timers are stopped so that neither fires into the next cycle's state.
					stopGpsTimer();
					stopNoGpsTimer();

					TrackingService.getHooks().detailedTrackingMessage(
							"GPS High power wait completed");
					break;
				case GPS_STATE_LOWPOWER:

					TrackingService.getHooks().detailedTrackingMessage(
							"GPS Low power wait");
					Broadcaster.broadcastGpsModeStatus(GPS_STATE_LOWPOWER);

					// No GPS heartbeat in low power mode
					stopGpsTimer();
					
					// Wait the fix wait time or until we get a location change
					long timestart = 0;
					long timeend = 0;
					// onLocationChanged stamps every fix with the current time, so a later
					// timestamp after the wait means a new fix arrived.
					if (currLocation != null)
						timestart = currLocation.getTime();

					try {
						wait(gpsFixWait);
					} catch (InterruptedException iex) {
					}

					if (currLocation != null)
						timeend = currLocation.getTime();
					if (timeend > timestart) {
						knowCurrentLocation = true;
					} else {
						// With no fresh fix, the last position is copied with the current time and
						// fed back through onLocationChanged, so this cycle still processes a
						// position.
						knowCurrentLocation = false;

						if(currLocation != null) {
							Location fake = new Location(currLocation);
							fake.setTime(System.currentTimeMillis());
							onLocationChanged(fake);
						}
					}

					TrackingService.getHooks().detailedTrackingMessage(
							"GPS Low power wait complete");

					// A fix that sets started switches the state to active in onLocationChanged
					// and ends this wait early.
					if (gpsState == GPS_STATE_ACTIVE) {
						// We finished not because of a timeout, but because we
						// changed to high power mode
						TrackingService.getHooks().detailedTrackingMessage(
								"Going from low power to high power");
						updateInterval = 0;
						lpStateRunCount = 0;
					} else if (lpStateRunCount == DEFAULT_LOW_POWER_STATE_SWITCH) {
						// The counter climbs from 0 to 10 over ten timed-out cycles, so the
						// eleventh timeout switches to Wi-Fi; the counter survives restarts
						// through the state file.
						TrackingService.getHooks().detailedTrackingMessage(
								"Moving from low power to WIFI");
						gpsState = GPS_WIFI_BEACON;
						updateInterval = 0;
						lpStateRunCount = 0;
					} else {
						// updateInterval is left as it is, so the loop sleeps before the next
						// low-power wait.
						lpStateRunCount++;
						TrackingService.getHooks().detailedTrackingMessage(
								"lpStateRunCount incremented to "
										+ lpStateRunCount);
					}
					break;
				case GPS_WIFI_BEACON:
					// While the access point setting is enabled or the HUD is logged in, Wi-Fi
					// beacon mode is skipped and the beacon is forgotten.
					if(Config.enableAccessPoint || TrackingCore.hudLoggedIn) {
						gpsState = GPS_STATE_LOWPOWER;
						knowCurrentLocation = false;
						updateInterval = 0;
						beaconBSSID = null;
						beaconSigStrengh = -10000;
						break;
					}
					
					TrackingService.getHooks().detailedTrackingMessage(
							"Wifi beacon");
					Broadcaster.broadcastGpsModeStatus(GPS_WIFI_BEACON);

					stopGpsTimer();

					// When we lose all satellites we want to hold the wifi lock
					// so we can still scan for APs
					WifiManager.WifiLock wfLock = wm.createWifiLock(
							WifiManager.WIFI_MODE_SCAN_ONLY, "SatTrackService");
					wfLock.acquire();

					// Check to see if Wifi is enabled
					boolean disableWifi = false;
					// If Wi-Fi was off, it is turned on for this scan only, with a wait of up to a
					// minute for wifiReceiver to report it enabled, and turned off again
					// afterwards.
					if (!wm.isWifiEnabled()) {

						TrackingService.getHooks().detailedTrackingMessage(
								"Enabling WIFI");
						disableWifi = true;

						wm.setWifiEnabled(true);

						// Wait for a state change
						TrackingService.instance.registerReceiver(wifiReceiver,
								new IntentFilter(
										WifiManager.WIFI_STATE_CHANGED_ACTION));
						try {
							wait(1000 * 60);
						} catch (InterruptedException iex) {
						}
						TrackingService.instance.unregisterReceiver(wifiReceiver);
					}

					if (!TrackingCore.shuttingDown) {
						TrackingService.instance
								.registerReceiver(wifiReceiver, new IntentFilter(
										WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
						// When startScan returns false, the state drops to low power instead of
						// waiting for results that will not come.
						if (wm.startScan()) {
							TrackingService.getHooks().detailedTrackingMessage(
									"Starting WIFI scan");
							try {
								// Ends early when wifiReceiver sees scan results, otherwise after
								// a minute.
								wait(1000 * 60);
							} catch (InterruptedException iex) {
							}

							Iterator<ScanResult> scanResults;
							// Null scan results are treated as an empty list.
							if (wm.getScanResults() == null) {
								scanResults = (new Vector<ScanResult>())
										.iterator();
								TrackingService.getHooks()
										.detailedTrackingMessage(
												"Using empty scan results");
							} else {
								scanResults = wm.getScanResults().iterator();
								TrackingService.getHooks()
										.detailedTrackingMessage(
												"Using returned can results");
							}
							boolean gotMatch = false;
							boolean initialScan = false;
							// With no remembered beacon, this scan chooses one: the access point
							// with the highest level wins.
							if (beaconBSSID == null) {
								initialScan = true;
								TrackingService.getHooks()
										.detailedTrackingMessage("Initial scan");
							}
							while (scanResults.hasNext()) {
								ScanResult curr = scanResults.next();

								TrackingService.getHooks().satMessage(
										"========= BEGIN WIFI INFO =========");
								TrackingService.getHooks()
										.satMessage("Got a Wifi access point");
								TrackingService.getHooks().satMessage(
										"BSSID: " + curr.BSSID);
								TrackingService.getHooks().satMessage(
										"SSID: " + curr.SSID);
								TrackingService.getHooks().satMessage(
										"Caps: " + curr.capabilities);
								TrackingService.getHooks().satMessage(
										"frequency: " + curr.frequency);
								TrackingService.getHooks().satMessage(
										"level: " + curr.level);
								TrackingService.getHooks().satMessage(
										"========= END WIFI INFO =========");

								if (initialScan) {
									if (curr.level > beaconSigStrengh) {
										gotMatch = true;
										beaconSigStrengh = curr.level;
										beaconBSSID = curr.BSSID;
									}
								} else {
									// On later scans the beacon counts as seen only if its level
									// is at least the stored threshold, which is the level found
									// at the initial scan minus 20; a beacon chosen at -55 stays
									// matched while its level is -75 or higher.
									if (curr.BSSID.compareTo(beaconBSSID) == 0) {
										TrackingService
												.getHooks()
												.detailedTrackingMessage(
														"WIFI Beacon is still visible");
										gotMatch = true;
										// Below the threshold counts as out of range. Otherwise
										// the last fix, if still known, is restamped with the
										// current time and zero speed and passed to useLocation,
										// whose result is ignored.
										if (curr.level < beaconSigStrengh) {
											gotMatch = false;
											TrackingService
													.getHooks()
													.detailedTrackingMessage(
															"WIFI Beacon has gone out of range");
										} else {
											// If we didn't get a gps lock and
											// wifi
											// beacon is still visible, then
											// need to mark our last
											// know position
											// with current time
											if (currLocation != null
													&& knowCurrentLocation) {
												TrackingService
														.getHooks()
														.detailedTrackingMessage(
																"WIFI updating timestamp for last known position");
												currLocation
														.setTime(System
																.currentTimeMillis());
												currLocation.setSpeed(0);
												useLocation(currLocation);
											}
										}
									}
								}
							}

							// Set our beaconSignal to slightly lower
							if (initialScan)
								beaconSigStrengh -= 20;

							if (beaconBSSID != null)
								TrackingService
										.getHooks()
										.detailedTrackingMessage(
												"WIFI Beacon: BSSID - "
														+ beaconBSSID
														+ " level - "
														+ beaconSigStrengh);

							// An empty initial scan leaves beaconBSSID null, and a later scan
							// without the beacon leaves gotMatch false; either way the beacon is
							// dropped and the next cycle starts low-power GPS without sleeping.
							if (!gotMatch || beaconBSSID == null) {
								gpsState = GPS_STATE_LOWPOWER;
								knowCurrentLocation = false;
								updateInterval = 0;
								beaconBSSID = null;
								beaconSigStrengh = -10000;

								TrackingService
										.getHooks()
										.detailedTrackingMessage(
												"Moving into low power state - Beacon is no longer visible");
							}
						} else {
							// Couldn't start a network scan
							// revert to low power mode
							TrackingService
									.getHooks()
									.detailedTrackingMessage(
											"Moving into low power state - couldn't start WIFI scan");

							knowCurrentLocation = false;
							gpsState = GPS_STATE_LOWPOWER;
							updateInterval = 0;
							beaconBSSID = null;
							beaconSigStrengh = -10000;
						}

						// Unregistered inside the same check that registered it, so the receiver
						// is never unregistered twice.
						TrackingService.instance.unregisterReceiver(wifiReceiver);
					}

					// Shutdown wifi if we enabled it

					if (disableWifi) {
						TrackingService.getHooks().detailedTrackingMessage(
								"Disabling WIFI");
						wm.setWifiEnabled(false);
					}

					wfLock.release();

					TrackingService.getHooks().detailedTrackingMessage(
							"Wifi beacon completed");
					break;
				}

				// GPS is turned off at the end of every cycle, so it only runs while a case waits.
				shutdownGps();
				gpsActive = false;

				// The loop ends after this cycle's state is saved once TrackingCore reports
				// shutdown.
				if (TrackingCore.shuttingDown)
					runPositionManager = false;
			}

			// Do restart save of the state
			Hashtable savedState = new Hashtable();
			// Boxed values go into the serialized Hashtable that run reads back on its next start.
			savedState.put(TRACKINGSTATE_GPSSTATE, new Integer(gpsState));
			savedState.put(TRACKINGSTATE_LPCOUNTER, new Integer(lpStateRunCount));
			if (beaconBSSID != null) {
				savedState.put(TRACKINGSTATE_BEACONNAME, beaconBSSID);
				savedState.put(TRACKINGSTATE_BEACONSIGNAL, new Integer(
						beaconSigStrengh));
			}

			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				try {
					// MODE_PRIVATE replaces the previous file, so only the latest cycle's state is
					// kept.
					fos = TrackingService.instance.openFileOutput(
							"gpsstate.dat", Context.MODE_PRIVATE);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(savedState);
					oos.flush();
				} catch (Exception ex) {
					TrackingService
							.getHooks()
							.detailedDebugMessage(
									"Failed to write gps state to file: "
											+ ex.getClass().getName() + " - "
											+ ex.getMessage());
				}
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException ex) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
					}
				}
			}

			// If the sleep interval is zero, the state just changed,
			// in which case we should retry immediately
			if (updateInterval != 0) {
				try {
					// An interrupt from shutdown ends this sleep early.
					Thread.sleep(updateInterval);
				} catch (InterruptedException iex) {
				}
			}
		}

		// Remove the GPS status listener
		lm.unregisterGnssStatusCallback(gpsStatusListener);
		// Cleared so that a registration still queued on the main looper by startupGps does
		// nothing.
		gpsStatusListener = null;

		stopGpsTimer();
		stopNoGpsTimer();

		super.shutdown();

		TrackingService.getHooks().detailedTrackingMessage(
				"GpsPositionManager has shutdown");
	}

	/**
	 * Zeroing updateInterval first means a loop that is saving state skips its sleep and sees the
	 * cleared flag at once. In Wi-Fi mode gpsActive is false, so the interrupt also ends the Wi-Fi
	 * waits, whose InterruptedException is caught.
	 */
	public void shutdown() {
		updateInterval = 0;
		synchronized (this) {
			runPositionManager = false;

			// If GPS is active, then the thread is waiting, so notify it,
			// otherwise interrupt its sleep
			if (gpsActive)
				notify();
			else
				interrupt();
		}
	}

	/**
	 * A minimum time and distance of 0 ask for every fix the provider produces, delivered on the
	 * main looper.
	 */
	private synchronized void startupGps() {
		if (!gpsListenerActive) {
			gpsListenerActive = true;
			Broadcaster.broadcastGpsStatus("Aquiring...", Constants.STATUS_WARNING);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
					TrackingService.instance.getMainLooper());
			// The GNSS status callback is registered on the main looper through a posted message
			// rather than from run's own thread.
			Handler gpsMessageHandler = new Handler(
					TrackingService.instance.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					// The status listener is added on the main looper's thread, the same thread
					// that delivers location updates, unless the manager has shut down meanwhile.
					if (gpsStatusListener != null)
						lm.registerGnssStatusCallback(gpsStatusListener);
				}
			};
			gpsMessageHandler
					.sendMessage(gpsMessageHandler.obtainMessage());

			TrackingService.getHooks().detailedTrackingMessage(
					"Started up GPS");
			// The sync layer is told about GPS start only when a SyncController instance exists.
			SyncController sy = SyncController.getInstance();
			if (sy != null)
				sy.getLocationEvents().onGpsStartup();
		}
	}

	private synchronized void shutdownGps() {
		if (gpsListenerActive) {
			gpsListenerActive = false;
			lm.removeUpdates(this);

			TrackingService.getHooks().detailedTrackingMessage("Shutdown GPS");
			SyncController sy = SyncController.getInstance();
			if (sy != null)
				sy.getLocationEvents().onGpsShutdown();
		}
	}

	/**
	 * Does nothing if the heartbeat is already running, so onLocationChanged can call it on every
	 * fix without pushing back the next check; gpsUpdateRefTs is reset only on a fresh start.
	 */
	private synchronized void startGpsTimer() {
		if (gpsTimerTask == null) {
			gpsTimerTask = new Timer();
			gpsUpdateRefTs = System.currentTimeMillis();

			gpsTimerTask.schedule(new GPSHeartbeat(), DEFAULT_GPS_HEARTBEAT_WAIT,
					1000);
			TrackingService.getHooks().detailedTrackingMessage(
					"Started GPS heartbeat");
		}
	}

	private synchronized void stopGpsTimer() {
		if (gpsTimerTask != null) {
			gpsTimerTask.cancel();
			gpsTimerTask = null;

			TrackingService.getHooks().detailedTrackingMessage(
					"Stopped GPS heartbeat");
		}
	}

	/**
	 * Always replaces any running timer. The first delay is the time left until Config.stopTime
	 * minutes after stopReference, or the full stop time when there is none, clamped at zero;
	 * stopTime 5 with a stopReference two minutes old gives 180000 + 500 = 180500 ms.
	 */
	private synchronized void startNoGpsTimer() {
		stopNoGpsTimer();
		noGpsTimerTask = new Timer();
		long initTimeout = 0;
		
		if (stopReference == null) {
			initTimeout = (long) Config.stopTime * 60 * 1000;
		} else {
			initTimeout = stopReference.getTime() + (long) Config.stopTime * 60
					* 1000 - System.currentTimeMillis();
			if (initTimeout < 0) {
				initTimeout = 0;
			}		
		}

		// Make sure it's at least 1/2 second in the future
		initTimeout += 500;

		noGpsTimerTask.schedule(new NoGPSHeartbeat(), initTimeout,
				DEFAULT_NOGPS_HEARTBEAT_WAIT);
		TrackingService.getHooks().detailedTrackingMessage(
				"Started stop gps heartbeat with timeout - " + initTimeout);
	}

	private synchronized void stopNoGpsTimer() {
		if (noGpsTimerTask != null) {
			noGpsTimerTask.cancel();
			noGpsTimerTask = null;

			TrackingService.getHooks().detailedTrackingMessage(
					"Stopped stop gps heartbeat");
		}
	}

	/**
	 * Ends the current active or low-power wait so that a new cycle begins; does nothing while GPS
	 * is off, as in Wi-Fi mode.
	 */
	public synchronized void GPSConfigUpdated() {
		if (gpsActive) {
			this.notify();
			TrackingService.getHooks().detailedTrackingMessage(
					"GPS Config Updated - Sending restart.");
		}
	}

	/**
	 * Called with GPS fixes on the main looper and with null from NoGPSHeartbeat. After
	 * useLocation accepts the input, only the first matching branch below runs, so a fresh stop
	 * wins over a return to active. A branch may change gpsState and notify run so that the
	 * current wait ends.
	 */
	@Override
	public synchronized void onLocationChanged(Location location) {
		if(!TrackingCore.shuttingDown) {
			// The fix time is overwritten with the device clock, which the low-power check in run
			// compares before and after its wait.
			if (location != null) {
	
				// Make sure we have a more recent update time
				location.setTime(System.currentTimeMillis());
	
				// Update our no gps state
				stopNoGpsTimer();
				if (gpsState == GPS_STATE_ACTIVE)
					startGpsTimer();
			}
	
			// Also set for null input, so each NoGPSHeartbeat tick resets the staleness that
			// GPSHeartbeat measures.
			gpsUpdateRefTs = System.currentTimeMillis();
	
			if (useLocation(location)) {
	
				if (location != null) {
					processLocation(location);
					Broadcaster.broadcastDetailedGps(location);
				} else {
					processLocation(System.currentTimeMillis());
				}
	
				// If we're stopped, then we should drop into wifi mode
				if (stopped && !sentStop) {
					// Stopped with sentStop still false drops straight to Wi-Fi beacon mode.
					gpsState = GPS_WIFI_BEACON;
					if (gpsActive) {
						this.notify();
					}
	
					TrackingService.getHooks().detailedTrackingMessage(
							"Moving into wifi state");
				}
				// If we've started moving and aren't in high power mode,
				// switch back to it
				else if (started && (gpsState != GPS_STATE_ACTIVE)) {
	
					gpsState = GPS_STATE_ACTIVE;
	
					if (gpsActive) {
						this.notify();
					}
	
					TrackingService.getHooks().detailedTrackingMessage(
							"Moving into high power state");
				} else if (gpsActive && (gpsState == GPS_STATE_LOWPOWER)) {
					// In low power, any accepted fix ends the fix wait early.
					this.notify();
					TrackingService.getHooks().detailedTrackingMessage(
							"Low power mode while gps is active");
				} else if (stopReference == null && location == null && gpsState == GPS_STATE_ACTIVE && gpsActive) {
					// No fix arrived before the no GPS timeout - move to WIFI
					moveStateRefTime = 0;
					// With stopReference still null, a null location in the active state means the
					// no-GPS timer fired before any fix, so the GPS is given up for a Wi-Fi scan.
					gpsState = GPS_WIFI_BEACON;
					this.notify();
					TrackingService.getHooks().detailedTrackingMessage(
							"Waiting for fix timed out");
					
				} else if (gpsState == GPS_STATE_ACTIVE && stopped && sentStop) {
					// Timing runs across calls while stopped with sentStop set; with stopTime 5, a
					// diff of 299999 ms divides down to 4 minutes and keeps waiting, while 300000
					// ms reaches 5 and switches.
					if (moveStateRefTime == 0) {
						// Start timing how long we've stayed stopped
						moveStateRefTime = System.currentTimeMillis();
						TrackingService.getHooks().detailedTrackingMessage(
								"Setting moveStateRefTime to " + moveStateRefTime);
	
					} else {
						long diff = System.currentTimeMillis() - moveStateRefTime;
						TrackingService.getHooks().detailedTrackingMessage(
								"Checking moveStateRefTime - diff is " + diff);
	
						if (diff / (60 * 1000) >= Config.stopTime) {
							TrackingService.getHooks().detailedTrackingMessage(
									"Moving into wifi state while already stopped");
							moveStateRefTime = 0;
							gpsState = GPS_WIFI_BEACON;
							this.notify();
						}
					}
				}
			}
	
		}
	}

	/**
	 * Only reports the change; gpsState is left as it is.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		TrackingService.getHooks().detailedTrackingMessage(
				provider + " was disabled");
		Broadcaster.broadcastGpsStatus("GPS disabled", Constants.STATUS_ERROR);
	}

	@Override
	public void onProviderEnabled(String provider) {
		TrackingService.getHooks().detailedTrackingMessage(
				provider + " was enabled");
	}

	/**
	 * OUT_OF_SERVICE moves to Wi-Fi mode. In the active state, TEMPORARILY_UNAVAILABLE swaps the
	 * GPS heartbeat for the no-GPS timer and AVAILABLE swaps them back, so only one of the two
	 * watches the provider.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String message = provider + " changed to ";
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Broadcaster.broadcastGpsStatus("Out of service", Constants.STATUS_ERROR);
			message += "LocationProvider.OUT_OF_SERVICE";
			synchronized (this) {
				gpsState = GPS_WIFI_BEACON;
				if (gpsActive) {
					this.notify();
				}

				TrackingService.getHooks().detailedTrackingMessage(
						"Moving into wifi state");
			}
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Broadcaster.broadcastGpsStatus("Aquiring...", Constants.STATUS_WARNING);
			message += "LocationProvider.TEMPORARILY_UNAVAILABLE";

			synchronized (this) {
				if (gpsState == GPS_STATE_ACTIVE) {
					stopGpsTimer();
					startNoGpsTimer();
				}
			}
			break;
		case LocationProvider.AVAILABLE:
			message += "LocationProvider.AVAILABLE";
			Broadcaster.broadcastGpsStatus("Aquiring...", Constants.STATUS_WARNING);

			synchronized (this) {
				if (gpsState == GPS_STATE_ACTIVE) {
					startGpsTimer();
					stopNoGpsTimer();
				}
			}
			break;
		}

		TrackingService.getHooks().detailedTrackingMessage(message);
	}
}
