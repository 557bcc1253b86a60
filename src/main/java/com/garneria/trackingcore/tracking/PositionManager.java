/*
 * Turns Android location fixes and timer ticks into trip state and builds the query string for
 * position reports. A single shared subclass instance passes fixes through useLocation, which
 * filters by accuracy and updates trip and sync, and processLocation, which detects stops, starts
 * and distance-triggered hp reports. generateLatestReport then reads the resulting flags and
 * reference fixes, picks what to report and clears the one-shot flags. All of this state is
 * static, so init and shutdown reset it for every instance at once.
 */
package com.garneria.trackingcore.tracking;

import android.location.Location;

import com.garneria.sync.SyncController;
import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.broadcasts.Broadcaster;
import com.garneria.trackingcore.tracking.location.GpsPositionManager;
import com.garneria.trackingcore.tracking.location.TerminalPositionManager;
import com.garneria.trackingcore.tripstatus.TripStatus;
import com.garneria.trackingcore.ui.LbsJavascriptBridge;
import com.garneria.trackingcore.util.Config;
import com.garneria.trackingcore.util.Constants;
import com.garneria.trackingcore.util.Device;

import java.util.Date;

public abstract class PositionManager extends Thread {
	/**
	 * Last fix handled by processLocation as a GPS fix; timer ticks never replace it.
	 */
	protected static Location currLocation;
	/**
	 * The 100 m stop/start radius and the stop timer are measured from this fix.
	 */
	protected static Location stopReference;
	/**
	 * Distance for the next hp report is measured from this fix, and it is also the position sent
	 * with start and hp reports.
	 */
	protected static Location hpReference;
	public static boolean stopped = false;
	/**
	 * Starts true, but init sets it false. It is true once a stop report has been built, and a
	 * stop is reported only while stopped is set and this is false.
	 */
	public static boolean sentStop = true;
	public static boolean started = false;
	public static boolean hpReport = false;
	/**
	 * True only after useLocation accepted the latest fix; without it generateLatestReport sends
	 * the no-position report.
	 */
	protected static boolean knowCurrentLocation = false;
	private static PositionManager instance;
	public static boolean useExternalGPS = false;

	public static TripStatus currentTrip;

	private String lastReportTimeStamp;

	/**
	 * In getInstance, Einternal builds a GpsPositionManager and Eexternal a
	 * TerminalPositionManager.
	 */
	public enum ManagerType {
		Einternal, Eexternal
	}

	/**
	 * Clears every flag and reference and drops the instance, so the next getInstance builds a new
	 * one. It also renames the calling thread to "PositionManager". currentTrip and useExternalGPS
	 * are not reset.
	 */
	public static void init() {
		Thread.currentThread().setName("PositionManager");
		PositionManager.stopped = false;
		PositionManager.sentStop = false;
		PositionManager.started = false;
		PositionManager.hpReport = false;
		PositionManager.currLocation = null;
		PositionManager.knowCurrentLocation = false;
		PositionManager.stopReference = null;
		PositionManager.hpReference = null;
		instance = null;
	}

	public static final PositionManager getInstance(ManagerType typ) {

		// The type matters only when no instance exists; later calls return the existing one
		// whatever type is passed.
		if (instance == null) {
			switch (typ) {
			case Einternal:
				TrackingService.getHooks().detailedDebugMessage(
						"Retrieving feed from INTERNAL sources");
				instance = new GpsPositionManager();
				break;
			case Eexternal:
				TrackingService.getHooks().detailedDebugMessage(
						"Retrieving feed from EXTERNAL sources");
				instance = new TerminalPositionManager();
				break;
			}
		}

		return instance;
	}

	public static final PositionManager getInstance() {
		return getInstance(ManagerType.Einternal);
	}

	/**
	 * Unlike getInstance, this always replaces the instance. The old one's shutdown resets all
	 * static state through init, and then useExternalGPS picks the subclass.
	 */
	public static final PositionManager getins() {
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}

		if (useExternalGPS) {
			instance = new TerminalPositionManager();
		} else {
			instance = new GpsPositionManager();
		}
		return instance;
	}

	public void shutdown() {
		PositionManager.init();
	}

	protected void processLocation(Location location) {
		processLocation(location, 0);
	}

	/**
	 * Timer entry: it passes no fix and the current time, so only the elapsed-time stop path can
	 * act.
	 */
	public void processLocation(long currTimeMilli) {
		processLocation(null, currTimeMilli);
	}

	// currTimeMilli == 0 means a new GPS fix; otherwise it is a timer tick without a fix
	private synchronized void processLocation(Location location,
			long currTimeMilli) {
		// Stop and start detection runs only when Config.reportStops is set; the hp check below
		// runs regardless.
		if (Config.reportStops) {
			if (!PositionManager.stopped) { // check if we should issue STOP
				// The first call only records a reference. A timer tick here stores null, so the
				// next fix becomes the reference.
				if (PositionManager.stopReference == null) { // create
																// reference
																// record
					PositionManager.stopReference = location;
				} else {
					if (currTimeMilli == 0) {
						float dist = location.distanceTo(stopReference);
						// Within 100 m, the elapsed time since the reference decides. With
						// Config.stopTime 5, a fix 330 s after the reference gives 5 whole minutes
						// and raises a stop. Integer division truncates, so 299 s still counts as
						// 4.
						if (dist < 100) {
							long timeDiffMilli = location.getTime()
									- PositionManager.stopReference.getTime(); // store
																				// as
																				// millis
							long minutesDiff = timeDiffMilli / 1000 / 60; // convert
																			// to
																			// seconds
																			// and
																			// minutes
							if (minutesDiff >= Config.stopTime) { // stopped!
								// Both references move to the stopping fix, so start detection
								// measures from here and the stop report carries this fix.
								PositionManager.hpReference = location;
								PositionManager.stopReference = location;
								PositionManager.stopped = true;
								PositionManager.sentStop = false;
								TrackingService
										.getHooks()
										.detailedDebugMessage(
												"Stopping based on current position");
								TrackingService.getHooks().stoppedMoving();
								TrackingService.tracking.wakeup();
							}
						} else {
							// Moving more than 100 m restarts the stop timer from the new fix.
							PositionManager.stopReference = location;
						}
					} else {
						// With no fix, the stop timer runs against the tick's wall-clock time, so
						// losing GPS for stopTime minutes also counts as a stop.
						if (PositionManager.stopReference != null) {
							long timeDiffMilli = currTimeMilli
									- PositionManager.stopReference.getTime(); // store
																				// as
																				// millis
							long minutesDiff = timeDiffMilli / 1000 / 60; // convert
																			// to
																			// seconds
																			// and
																			// minutes
							if (minutesDiff >= Config.stopTime) { // stopped!
								// stopReference becomes the same object as currLocation, so the
								// setTime on the next line also changes currLocation's time to the
								// tick time.
								PositionManager.stopReference = PositionManager.currLocation;
								PositionManager.stopReference
										.setTime(currTimeMilli);
								PositionManager.stopped = true;
								PositionManager.sentStop = false;
								TrackingService
										.getHooks()
										.detailedDebugMessage(
												"Stopping based on loss of GPS");
								TrackingService.getHooks().stoppedMoving();
								TrackingService.tracking.wakeup();
							}
						}// END if (PositionManager.stopReference != null)
					}
				}
			} else {
				// While stopped, only a fix more than 100 m from the stop reference ends the stop.
				if (PositionManager.stopReference != null) {
					if (location != null) {
						float dist = location
								.distanceTo(PositionManager.stopReference);
						if (dist > 100) {
							// Relies on currentTrip already existing, which useLocation creates on
							// the first accepted fix.
							PositionManager.currentTrip.startTrip(location
									.getTime());
							PositionManager.stopped = false;
							PositionManager.sentStop = false;
							// Makes generateLatestReport send a start report using hpReference.
							PositionManager.started = true;
							PositionManager.stopReference = location;
							PositionManager.hpReference = location;
							TrackingService.getHooks().startedMoving();
							TrackingService.tracking.wakeup();
						}
					}
				} else {
					if (location != null) {
						PositionManager.stopReference = location;
					}
				}
			}
		}

		// Only real fixes move the hp reference and currLocation; ticks leave them untouched.
		if (currTimeMilli == 0) {
			if (Config.hpAllowed) {
				if (PositionManager.hpReference == null) {
					PositionManager.hpReference = location;
				} else {
					float dist = location
							.distanceTo(PositionManager.hpReference);

					// When a fix is Config.hpDistanceTrigger metres or more from the last trigger
					// point, the reference moves and hpReport forces the next report to use this
					// fix.
					if (dist >= Config.hpDistanceTrigger) {
						PositionManager.hpReference = location;
						PositionManager.hpReport = true;
						TrackingService.getHooks()
								.highPerformanceTriggered();
						TrackingService.tracking.wakeup();
					}
				}
			}

			// Updated last, so the checks above compared against the previous state.
			PositionManager.currLocation = location;
		}
	}

	/**
	 * Accepts a fix that has no accuracy or whose accuracy is within Config.horizontalAccuracy.
	 * With a limit of 50, 30 m passes, while 80 m is rejected with a warning broadcast and false.
	 * A null fix clears knowCurrentLocation but still returns true.
	 */
	protected synchronized boolean useLocation(Location loc) {
		TrackingService.getHooks().gpsLocationReceived(loc);
		if (loc != null) {
			if (!loc.hasAccuracy()
					|| loc.getAccuracy() <= Config.horizontalAccuracy) {
				knowCurrentLocation = true;
				Broadcaster.broadcastGpsStatus("OK", Constants.STATUS_OK);

				if (PositionManager.currentTrip == null) {
					PositionManager.currentTrip = new TripStatus(loc.getTime());
				}
				PositionManager.currentTrip.addGpsReport(loc);

				SyncController syncController = SyncController.getInstance();
				
				if (syncController != null) {
					// Sync receives time in seconds and speed converted from Android's m/s to
					// km/h, so 10 m/s is sent as 36.
					syncController.getLocationEvents().onLocationUpdated(
							loc.getLatitude(),
							loc.getLongitude(),
							loc.getTime() / 1000,
							loc.getSpeed() * 3.6f,
							loc.getBearing(), loc.getAltitude());
				}

				LbsJavascriptBridge.updatePosition(loc);

				return true;
			} else {
				knowCurrentLocation = false;
				Broadcaster.broadcastGpsStatus("Inaccurate...", Constants.STATUS_WARNING);

				return false;
			}
		} else {
			knowCurrentLocation = false;

			return true;
		}
	}

	/**
	 * Picks the report position: an unsent stop first, then a start or hp report, otherwise the
	 * current fix if it is known. A report whose type comes before the stop and start types
	 * (duress, shutdown, config, sleep override) leaves them for a later report and carries the
	 * current fix, or the hp reference of an hp report.
	 */
	public synchronized StringBuffer generateLatestReport() {
		StringBuffer buffer = new StringBuffer();

		Location useLoc = null;
		// These are exactly the conditions tested ahead of stop and start in the type chain below,
		// so a stop or start position is used only when its own type will be written.
		boolean otherType = TrackingCore.inDuress || TrackingCore.shutdownMode == Constants.SHUTDOWN_BYUSER || TrackingCore.shutdownMode == Constants.SHUTDOWN_SLEEP
				|| !TrackingCore.gotConfig || TrackingCore.sendSleepOverride;

		if (stopped && !sentStop && !otherType) {
			useLoc = stopReference;

			if (useLoc != null) {
				// Changes the shared stopReference itself, so the stop report shows zero speed.
				useLoc.setSpeed(0.0f);
			}
		} else if ((started && !otherType) || hpReport) {
			useLoc = hpReference;

			hpReport = false;
		} else {
			if (currLocation != null && knowCurrentLocation) {
				useLoc = currLocation;
			} else {
				useLoc = null;
			}
		}

		long timeStamp = 0;

		// With no usable fix, the report uses out-of-range coordinates 91/181, accuracies of 9999
		// and the current time in place of a fix time.
		if (useLoc == null) {
			buffer.append("?lat=");
			buffer.append("91");
			buffer.append("&lon=");
			buffer.append("181");
			buffer.append("&spd=");
			buffer.append("0");
			buffer.append("&hdg=");
			buffer.append("0");
			buffer.append("&alt=");
			buffer.append("0");
			buffer.append("&time=");
			timeStamp = System.currentTimeMillis() / 1000;
			buffer.append(timeStamp);
			buffer.append("&hor=");
			buffer.append("9999");
			buffer.append("&ver=");
			buffer.append("9999");
		} else {
			buffer.append("?lat=");
			buffer.append(useLoc.getLatitude());
			buffer.append("&lon=");
			buffer.append(useLoc.getLongitude());
			buffer.append("&spd=");
			// Android gives speed in m/s and time in milliseconds, so the report carries km/h and
			// Unix seconds; ver is always 9999 because vertical accuracy is never read.
			buffer.append(useLoc.getSpeed() * 3.6f);
			buffer.append("&hdg=");
			buffer.append(useLoc.getBearing());
			buffer.append("&alt=");
			buffer.append(useLoc.getAltitude());
			buffer.append("&time=");
			timeStamp = (useLoc.getTime() / 1000);
			buffer.append(timeStamp);
			buffer.append("&hor=");
			buffer.append(useLoc.getAccuracy());
			buffer.append("&ver=");
			buffer.append(9999);
		}
		buffer.append("&id=");
		buffer.append(Device.deviceId);
		buffer.append("&batStat=");

		buffer.append(Device.getBatteryLevel());

		// The time is kept as text in seconds and stays null until the first report is built.
		lastReportTimeStamp = Long.toString(timeStamp);

		if (TrackingCore.inDuress) {
			// The first duress report sends alarm, or alarmtest when testing, and marks the alarm
			// as sent. Later reports send d, or no type at all in test mode.
			if (TrackingCore.sentDuress) {
				if (!TrackingCore.testDuress) {
					buffer.append("&type=d");
				}
			} else {
				if (TrackingCore.testDuress) {
					buffer.append("&type=alarmtest");
				} else {
					buffer.append("&type=alarm");
				}
				TrackingCore.sentDuress = true;
			}
		} else if (TrackingCore.shutdownMode == Constants.SHUTDOWN_BYUSER) {
			buffer.append("&type=x");
		} else if (TrackingCore.shutdownMode == Constants.SHUTDOWN_SLEEP) {
			buffer.append("&type=sleep");
		} else if (!TrackingCore.gotConfig) {
			buffer.append("&type=config");
		} else if (TrackingCore.sendSleepOverride) {
			// Cleared after one report, so the sleep override is sent once.
			buffer.append("&type=so");
			TrackingCore.sendSleepOverride = false;
		} else if (stopped && !sentStop) {
			buffer.append("&type=stop");
			LbsJavascriptBridge.tripCompleted(useLoc);

			SyncController syncController = SyncController.getInstance();
			
			if (syncController != null) {
				syncController.getLocationEvents()
						.onStoppedMoving();
			}

			// Marks the stop as reported, so later reports stop choosing stopReference.
			sentStop = true;
		} else if (started) {
			buffer.append("&type=start");
			// One-shot: started is cleared here, and the trip restarts at the time of the start
			// fix.
			started = false;
			LbsJavascriptBridge.tripStarted(useLoc);
			TripStatus.restartTrip(new Date(useLoc.getTime()));

			SyncController syncController = SyncController.getInstance();
			
			if (syncController != null) {
				syncController.getLocationEvents().onStartedMoving();
			}
		}

		// The hud pin is added only while logged in.
		if (TrackingCore.hudLoggedIn) {
			buffer.append("&pin=" + TrackingCore.hudPin);
		}

		return buffer;
	}

	public synchronized String getLastReportTimeStamp() {
		return lastReportTimeStamp;
	}
}
