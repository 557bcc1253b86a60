/*
 * Drives the start-up and upkeep exchange with a DMR terminal over a DataManager serial link.
 * RequestDetails acts as a step machine: on each call it finds the first piece of state not yet
 * gathered and writes at most one request. ReceivedParam takes each parsed reply, stores or checks
 * it, sometimes writes a corrective SET, and often calls RequestDetails again to move on. The
 * order is access level, ISN, versions, network-disabled flags, RS232, Rx and Tx handling, stored
 * Tx and then Rx messages, the two notification masks and the serial port mode; after that the
 * terminal is marked ready and status reports are polled. The static paramRequestActive flag keeps
 * one request outstanding, and a Timer watches for the unique codeword.
 */
package com.garneria.messaging.terminal.dmr;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.serialcomms.DataManager;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.fromterminal.AccessLevel;
import com.garneria.messaging.terminal.dmr.fromterminal.AlternateSatelliteStatus;
import com.garneria.messaging.terminal.dmr.fromterminal.BatteryStatus;
import com.garneria.messaging.terminal.dmr.fromterminal.ErrorMessage;
import com.garneria.messaging.terminal.dmr.fromterminal.FromTerminalMessage;
import com.garneria.messaging.terminal.dmr.fromterminal.HardwareVersion;
import com.garneria.messaging.terminal.dmr.fromterminal.ParameterCurrentValue;
import com.garneria.messaging.terminal.dmr.fromterminal.ReceiverStatus;
import com.garneria.messaging.terminal.dmr.fromterminal.ReportRxMessage;
import com.garneria.messaging.terminal.dmr.fromterminal.ReportTxMessage;
import com.garneria.messaging.terminal.dmr.fromterminal.RxMessageFilter;
import com.garneria.messaging.terminal.dmr.fromterminal.SNRReport;
import com.garneria.messaging.terminal.dmr.fromterminal.SatelliteStatus;
import com.garneria.messaging.terminal.dmr.fromterminal.SoftwareVersion;
import com.garneria.messaging.terminal.dmr.fromterminal.TransmitterStatus;
import com.garneria.messaging.terminal.dmr.fromterminal.TxMessageFilter;
import com.garneria.messaging.terminal.dmr.fromterminal.TypeOnlyMessage;
import com.garneria.messaging.terminal.dmr.toterminal.GETBatteryStatus;
import com.garneria.messaging.terminal.dmr.toterminal.GETHardwareVersion;
import com.garneria.messaging.terminal.dmr.toterminal.GETParameterCurrentValue;
import com.garneria.messaging.terminal.dmr.toterminal.GETReceiverStatus;
import com.garneria.messaging.terminal.dmr.toterminal.GETReportRxMessage;
import com.garneria.messaging.terminal.dmr.toterminal.GETReportTxMessage;
import com.garneria.messaging.terminal.dmr.toterminal.GETSNRReport;
import com.garneria.messaging.terminal.dmr.toterminal.GETSatelliteStatus;
import com.garneria.messaging.terminal.dmr.toterminal.GETSoftwareVersion;
import com.garneria.messaging.terminal.dmr.toterminal.GETTransmitterStatus;
import com.garneria.messaging.terminal.dmr.toterminal.SETAccessLevel;
import com.garneria.messaging.terminal.dmr.toterminal.SETGETParameterCurrentValue;
import com.garneria.messaging.terminal.dmr.toterminal.SETGETRxMessageFilter;
import com.garneria.messaging.terminal.dmr.toterminal.SETGETTxMessageFilter;
import com.garneria.messaging.terminal.dmr.toterminal.ToTerminalMessage;
import com.garneria.messaging.util.Util;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DMRConfigurations {
	/**
	 * Flags decoded from the parameter with this Id by NetworkDisabledParam. Valid turning true is
	 * what lets RequestDetails move past this step. The three feature booleans start false and are
	 * only ever set to true.
	 */
	protected class NetworkDisabled{
		public static final int Id = 0x013;
		public boolean TransmitEnable;
		public boolean ReceiveEnable;
		public boolean FlexMessaging;
		public boolean Valid;
	}
	
	/**
	 * The first three values serve both as keys into providerPasswords and as the order in which
	 * SetAccessLevel tries them, because currentPasswordIndex counts up from 0.
	 */
	private static final int SkynetPassword = 0x0;		// Provider type 0x0 - SkyNet provider password
	private static final int DefaultProvider = 0x1;		// Provider type 0x1 - Default provider password
	private static final int UnInitPassword = 0x02;		// Provider type 0x2 - Initial password
	private static final int FailedToGainAccess = 0x03;	// Provider type 0x3 - All-zero password
	/**
	 * These static fields are shared by every instance and by the static getters, and each
	 * constructor call clears them again.
	 */
	private static SoftwareVersion softwareVersion;
	private static HardwareVersion hardwareVersion;
	private static NetworkDisabled networkDisabled;
	private static TxMessageFilter firstTxFilter;
	private static TxMessageFilter lastTxFilter;
	/**
	 * Holds the Tx message ids still to fetch. Null means the id range is not known yet, and an
	 * empty queue means every id has been requested.
	 */
	private static ConcurrentLinkedQueue<Integer> loadTxIds;
	private static boolean loadedTxMessages;
	private static RxMessageFilter firstRxFilter; 
	private static RxMessageFilter lastRxFilter;
	private static ConcurrentLinkedQueue<Integer> loadRxIds;
	private static boolean loadedRxMessages;
	/**
	 * Each flag stops the same filter query from being written twice while its reply is still
	 * awaited.
	 */
	private static boolean requestedFirstTxMessage;
	private static boolean requestedLastTxMessage;
	private static boolean requestedFirstRxMessage;
	private static boolean requestedLastRxMessage;
	/**
	 * Set whenever a parameter, version, filter or message request is written. While it is true,
	 * RequestDetails sends nothing.
	 */
	private static volatile boolean paramRequestActive; 
	private String isn = null;
	/**
	 * Indexes providerPasswords. CheckCurrentAccessLevel increments it after each refusal.
	 */
	private int currentPasswordIndex = 0;
	private SatelliteCoverage coverage = new SatelliteCoverage();
	private volatile boolean ready = false;
	/**
	 * Cleared when the ISN parameter arrives. While it is true, RequestDetails skips the ISN step.
	 */
	private boolean waitingOnIsn = false; 
	
	public boolean RequestActive() { return paramRequestActive; }
	public boolean Ready() { return ready; }
	
	// Status messages tracking to keep them up-to-date.
	private Type expectedStatus;
	/**
	 * Becomes true either when the terminal reports the required access category or when every
	 * stored password has been tried.
	 */
	private boolean gotAccessLevel;
	/**
	 * Holds the passwords keyed 0 to 2. No entry exists for index 3, and that missing entry is how
	 * SetAccessLevel knows it has run out of passwords.
	 */
	private HashMap<Integer, int[]> providerPasswords;
	private boolean gotRS232Param;
	private boolean gotRxMessageHandlingParam;
	private boolean gotTxMessageHandlingParam;
	private boolean gotAuto0Param;
	private boolean gotAuto1Param;
	private boolean gotNMEAParam;
	/**
	 * Non-null only while the unique-codeword watch is running. It is cancelled and nulled both on
	 * expiry and on Shutdown.
	 */
	private Timer uniqueCodeWordTimer;
	/**
	 * These timestamps record when each status report was last requested or received.
	 * RequestDetails compares them to statusRefreshInterval to decide what to poll next.
	 */
	private static Calendar lastBatStatUpdate;
	private static Calendar lastSatStatUpdate;
	private static Calendar lastSNRUpdate;
	private static Calendar lastTransStatUpdate;
	private static Calendar lastRecvStatUpdate;
	
	/**
	 * The threshold against which each Util.TimeSince result is compared before a status report is
	 * polled again.
	 */
	private static final int statusRefreshInterval = 60;
	
	/**
	 * Resets the static state along with this instance's fields, so constructing a new object
	 * restarts the whole start-up sequence for every user of the static getters.
	 */
	public DMRConfigurations() {
		softwareVersion = null;
		hardwareVersion = null;
		networkDisabled = new NetworkDisabled();
		networkDisabled.Valid = false;
		firstTxFilter = null;
		lastTxFilter = null;
		loadTxIds = null;
		loadedTxMessages = false;
		firstRxFilter = null;
		lastRxFilter = null;
		loadRxIds = null;
		loadedRxMessages = false;
		requestedFirstTxMessage = false;
		requestedLastTxMessage = false;
		requestedFirstRxMessage = false;
		requestedLastRxMessage = false;
		paramRequestActive = false;
		expectedStatus = null;
		gotAccessLevel = false;
		providerPasswords = new HashMap<Integer, int[]>(3);
		
		int[] skynet = {0x00, 0x00, 0x00, 0x00};
		providerPasswords.put(SkynetPassword, skynet);
		
		int[] defaultPw = {0x00, 0x00, 0x00, 0x00};
		providerPasswords.put(DefaultProvider, defaultPw);
		
		int[] uninit = {0x00, 0x00, 0x00, 0x00};
		providerPasswords.put(UnInitPassword, uninit);
		
		gotRS232Param = false;
		gotRxMessageHandlingParam = false;
		gotTxMessageHandlingParam = false;
		gotAuto0Param = false;
		gotAuto1Param = false;
		gotNMEAParam = false;
		
		// All five timestamps refer to this one Calendar object until each is replaced by
		// Util.TimeNow().
		Calendar initTime = new GregorianCalendar();
		initTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		initTime.set(2000, 1, 1);
		lastBatStatUpdate = initTime;
		lastSatStatUpdate = initTime;
		lastSNRUpdate = initTime;
		lastTransStatUpdate = initTime;
		lastRecvStatUpdate = initTime;
		
		uniqueCodeWordTimer = null;
		// Posts the link error status at construction, so the link shows as failing until the
		// first unique codeword restarts the timer.
		UniqueCodewordNotReceived(null);
	}
	public String GetISN() { return isn; }
	public static SoftwareVersion GetSoftwareVersion() { return softwareVersion; }
	public static void SetSoftwareVersion(SoftwareVersion version) { softwareVersion = version; }
	public static HardwareVersion GetHardwareVersion() { return hardwareVersion; }
	public static void SetHardwareVersion(HardwareVersion version) { hardwareVersion = version; }
	public static NetworkDisabled GetNetworkDisabled0x013() { return networkDisabled; }
	public SatelliteCoverage GetCoverage() { return coverage; }
	
	/**
	 * Cancelling the timer here prevents a late link-error broadcast after shutdown.
	 */
	public void Shutdown() {
		MessagingService.hooks.DebugMessage("Shutting down DMRConfiguration");
		if(uniqueCodeWordTimer != null) {
			uniqueCodeWordTimer.cancel();
			uniqueCodeWordTimer = null;
		}
	}
	
	/**
	 * Each call walks the stages in a fixed order and acts on the first one that is unfinished,
	 * writing at most one message. Replies arriving through ReceivedParam either call back into
	 * this method or leave the next step to a later call.
	 */
	public void RequestDetails(DataManager data) {
		// While a reply is still outstanding, the call does nothing. This keeps requests strictly
		// one at a time.
		if(!paramRequestActive) {
			
			if(!gotAccessLevel) {
				MessagingService.hooks.DebugMessage("Setting access levels");
				paramRequestActive = true;
				SetAccessLevel(data);
			}
			else if(isn == null && !waitingOnIsn) {
				MessagingService.hooks.DebugMessage("Requesting ISN");
				RequestParam(0x00, data);	// Terminal ISN
			}
			else if(hardwareVersion == null) {
				MessagingService.hooks.DebugMessage("Requesting Hardware version");
				paramRequestActive = true;
				ToTerminalMessage getHardwareVersion = new GETHardwareVersion();
				getHardwareVersion.GenerateMessage(null);
				data.WriteSerial(getHardwareVersion.GetBuffer());
			}
			else if(softwareVersion == null) {
				paramRequestActive = true;
				MessagingService.hooks.DebugMessage("Requesting Software Version");
				ToTerminalMessage getSoftwareVersion = new GETSoftwareVersion();
				getSoftwareVersion.GenerateMessage(null);
				data.WriteSerial(getSoftwareVersion.GetBuffer());
			}
			else if(!networkDisabled.Valid) {
				MessagingService.hooks.DebugMessage("Attempting to get Network Disabled");
				RequestParam(NetworkDisabled.Id, data);
			}
			else if(!gotRS232Param) {
				MessagingService.hooks.DebugMessage("Requesting RS 232");
				RequestParam(0x42, data);	// RS232 options
			}
			else if(!gotRxMessageHandlingParam) {
				MessagingService.hooks.DebugMessage("Requesting Rx Handling");
				RequestParam(0x47, data);	// Rx messages handling
			}
			else if(!gotTxMessageHandlingParam) {
				MessagingService.hooks.DebugMessage("Requesting Tx Handling");
				RequestParam(0x48, data);	// Tx messages handling
			}
			else if(!loadedTxMessages) {
				// If the first query was already sent but loadTxIds is still null, nothing is
				// written. The method waits for the filter replies to build the queue.
				if(loadTxIds == null) {
					if(!requestedFirstTxMessage) {
						requestedFirstTxMessage = true;
						paramRequestActive = true;
						MessagingService.hooks.DebugMessage("Requesting First Tx Message Filter");
						ToTerminalMessage setTxFilter = new SETGETTxMessageFilter();
						setTxFilter.GenerateMessage(0x0);
						data.WriteSerial(setTxFilter.GetBuffer());						
					}
				}
				else {
					if(loadTxIds.size() > 0) {
						paramRequestActive = true;
						// Removes one id per call. Each ReportTxMessage reply clears the flag and
						// calls back here for the next id.
						int next = loadTxIds.poll();
						MessagingService.hooks.DebugMessage("Requesting a Tx Message (" + next +")");
						ToTerminalMessage getTxMsg = new GETReportTxMessage();
						getTxMsg.GenerateMessage(next);
						data.WriteSerial(getTxMsg.GetBuffer());
					}
					else {
						// The queue is empty, so the Tx stage is finished. This call writes
						// nothing, and the next call moves on to Rx messages.
						MessagingService.hooks.DebugMessage("Loaded Tx Messages");
						loadTxIds = null;
						firstTxFilter = null;
						lastTxFilter = null;
						loadedTxMessages = true;
					}
				}
			}
			else {
				if (!loadedRxMessages) {
					// Once the id range is known, this call either requests the next Rx message or
					// marks Rx loading done. Either way it returns without reaching the ready
					// check.
					if(loadRxIds != null)
					{
						if(loadRxIds.size() > 0) {
							paramRequestActive = true;
							int next = loadRxIds.remove();
							MessagingService.hooks.DebugMessage("Requesting a Rx Message (" + next +")");
							ToTerminalMessage getRxMsg = new GETReportRxMessage();
							getRxMsg.GenerateMessage(next);
							data.WriteSerial(getRxMsg.GetBuffer());
						}
						else {
							MessagingService.hooks.DebugMessage("Loaded Rx Messages");
							loadRxIds = null;
							firstRxFilter = null;
							lastRxFilter = null;
							loadedRxMessages = true;
						}
						return;
					}
					if(!requestedFirstRxMessage) {
						requestedFirstRxMessage = true;
						paramRequestActive = true;
						MessagingService.hooks.DebugMessage("Attempting to get RxMessages");
						ToTerminalMessage setRxFilter = new SETGETRxMessageFilter();
						setRxFilter.GenerateMessage(0x0);
						data.WriteSerial(setRxFilter.GetBuffer());
						return;
					}
				}
				else {
					// The notification and serial-mode steps run only after the Rx messages are
					// loaded, each through RequestParam.
					if(!gotAuto0Param) {
						MessagingService.hooks.DebugMessage("Requesting Auto Notification 0");
						RequestParam(0x45, data);	// Auto notification 0
						return;
					}
					if(!gotAuto1Param) {
						paramRequestActive = true;
						MessagingService.hooks.DebugMessage("Requesting Auto Notification 1");
						RequestParam(0x46, data);	// Auto notification 1
						return;
					}
					if(!gotNMEAParam) {
						paramRequestActive = true;
						MessagingService.hooks.DebugMessage("Requesting Serial Port Mode");
						RequestParam(0x44, data);	// Serial port mode
						return;
					}
				}
				
				// This point is reached only after the earlier stages are complete. The Connected
				// broadcast fires once, because ready stays true afterwards.
				if(!ready) {
					ready = true;
					Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.Connected, "", null);
				}
				
				// The five status reports are polled in this order. Each branch requires
				// expectedStatus to be null, so only one status request is outstanding at a time.
				// The timestamp is taken when the request is sent and refreshed again when the
				// reply arrives.
				if (expectedStatus == null && Util.TimeSince(lastBatStatUpdate, 1) > statusRefreshInterval) {
					MessagingService.hooks.DebugMessage("Requesting BatteryStatus update");
					lastBatStatUpdate = Util.TimeNow();
					expectedStatus = BatteryStatus.class;
					ToTerminalMessage getBat = new GETBatteryStatus();
					getBat.GenerateMessage(null);
					data.WriteSerial(getBat.GetBuffer());
				}
				else if (expectedStatus == null && Util.TimeSince(lastSatStatUpdate, 1) > statusRefreshInterval) {
					MessagingService.hooks.DebugMessage("Requesting SatelliteStatus update");
					lastSatStatUpdate = Util.TimeNow();
					expectedStatus = SatelliteStatus.class;
					ToTerminalMessage getSatStat = new GETSatelliteStatus();
					getSatStat.GenerateMessage(null);
					data.WriteSerial(getSatStat.GetBuffer());
				}
				else if( expectedStatus == null && Util.TimeSince(lastSNRUpdate, 1) > statusRefreshInterval) {
					MessagingService.hooks.DebugMessage("Requesting SNRReport update");
					lastSNRUpdate = Util.TimeNow();
					expectedStatus = SNRReport.class;
					ToTerminalMessage getSNR = new GETSNRReport();
					getSNR.GenerateMessage(null);
					data.WriteSerial(getSNR.GetBuffer());
				}
				else if (expectedStatus == null && Util.TimeSince(lastTransStatUpdate, 1) > statusRefreshInterval) {
					MessagingService.hooks.DebugMessage("Requesting TransmitterStatus update");
					lastTransStatUpdate = Util.TimeNow();
					expectedStatus = TransmitterStatus.class;
					ToTerminalMessage getTransStat = new GETTransmitterStatus();
					getTransStat.GenerateMessage(null);
					data.WriteSerial(getTransStat.GetBuffer());
				}
				else if (expectedStatus == null && Util.TimeSince(lastRecvStatUpdate, 1) > statusRefreshInterval) {
					MessagingService.hooks.DebugMessage("Request ReceiverStatus update");
					lastRecvStatUpdate = Util.TimeNow();
					expectedStatus = ReceiverStatus.class;
					ToTerminalMessage getRecvStat = new GETReceiverStatus();
					getRecvStat.GenerateMessage(null);
					data.WriteSerial(getRecvStat.GetBuffer());
				}
			}
		}
	}
	/**
	 * Routes each parsed terminal message by its type. The method stores results, writes follow-up
	 * requests, and, for replies that RequestDetails was waiting on, clears paramRequestActive or
	 * expectedStatus and usually calls RequestDetails to continue.
	 */
	public void ReceivedParam(FromTerminalMessage msg, DataManager data) {
		
		if(msg instanceof BatteryStatus) {
			// Unsolicited reports also refresh the timestamp, which postpones the next poll. Only
			// a reply matching expectedStatus releases the poll slot.
			lastBatStatUpdate = Util.TimeNow();
			if(expectedStatus == BatteryStatus.class) {
				MessagingService.hooks.DebugMessage("Received requested BatteryStatus update");
				expectedStatus = null;
				RequestDetails(data);
			}
		}
		else if(msg instanceof SatelliteStatus) {
			lastSatStatUpdate = Util.TimeNow();
			if(expectedStatus == SatelliteStatus.class) {
				MessagingService.hooks.DebugMessage("Received requested SatelliteStatus update");
				expectedStatus = null;
				RequestDetails(data);
			}
			// Coverage is updated from every SatelliteStatus, whether it was requested or not.
			coverage.UpdatedSatelliteStatus((SatelliteStatus)msg);
		}
		else if(msg instanceof SNRReport) {
			lastSNRUpdate = Util.TimeNow();
			if(expectedStatus == SNRReport.class) {
				MessagingService.hooks.DebugMessage("Received requested SNRReport update");
				expectedStatus = null;
				RequestDetails(data);
			}
		}
		else if (msg instanceof AlternateSatelliteStatus) {	
			coverage.UpdatedAlternateSatelliteStatus((AlternateSatelliteStatus)msg);
		}
		else if(msg instanceof TransmitterStatus) {
			lastTransStatUpdate = Util.TimeNow();
			if(expectedStatus == TransmitterStatus.class) {
				MessagingService.hooks.DebugMessage("Received requested TransmitterStatus update");
				expectedStatus = null;
				RequestDetails(data);
			}
		}
		else if(msg instanceof ReceiverStatus) {
			lastRecvStatUpdate = Util.TimeNow();
			if(expectedStatus == ReceiverStatus.class) {
				MessagingService.hooks.DebugMessage("Received requested ReceiverStatus update");
				expectedStatus = null;
				RequestDetails(data);
			}
		}
		else if(msg instanceof TypeOnlyMessage) {
			HandleCodewordStatus((TypeOnlyMessage)msg);
		}
		else if(msg instanceof SoftwareVersion) {
			// Version replies clear the flag but do not call RequestDetails, so the next step
			// waits for a later call.
			MessagingService.hooks.DebugMessage("Received requested SoftwareVersion update");
			softwareVersion = (SoftwareVersion)msg;	
			paramRequestActive = false;
		}
		else if(msg instanceof HardwareVersion) {
			MessagingService.hooks.DebugMessage("Received requested HardwareVersion update");
			hardwareVersion = (HardwareVersion)msg;
			paramRequestActive = false;
		}
		else if(msg instanceof ParameterCurrentValue) {
			ParameterCurrentValue paramVal = (ParameterCurrentValue)msg;
			MessagingService.hooks.DebugMessage("ParamCurrentValue - " + Util.ToHexString(paramVal.GetParamIndex()));
			
			// Unknown indexes are ignored, but the flag below is still cleared. The stage for that
			// index then stays unfinished and is requested again on the next call.
			switch(paramVal.GetParamIndex()) {
			case 0x00:	// Terminal ISN
				TerminalISNParam(paramVal.GetParamValue(), data); 
				break;
			case NetworkDisabled.Id:
				NetworkDisabledParam(paramVal.GetParamValue(), data);
				break;
			case 0x42:	// RS232 options
				RS232Param(paramVal.GetParamValue(), data);
				break;
			case 0x47:	// Rx messages handling
				RxMessagesHandlingParam(paramVal.GetParamValue(), data);
				break;
			case 0x48:	// Tx messages handling
				TxMessagesHandlingParam(paramVal.GetParamValue(), data);
				break;
			case 0x45:	// Auto notification 0
				AutoNofication0Param(paramVal.GetParamValue(), data);
				break;
			case 0x46:	// Auto notification 1
				AutoNofication1Param(paramVal.GetParamValue(), data);
				break;
			case 0x44:	// Serial port mode
				SerialPortModeParam(paramVal.GetParamValue(), data);
				break;
			}
			paramRequestActive = false;
		}
		else if(msg instanceof TxMessageFilter) {
			// The first Tx filter reply gives the first id and the match count. The second reply,
			// written with 0xFFFF and called the last message in the debug text, gives the other
			// end of the range.
			if (firstTxFilter == null) {
				firstTxFilter = (TxMessageFilter)msg;
				if(firstTxFilter.GetMatches() > 0) {
					if(!requestedLastTxMessage) {
						requestedLastTxMessage = true;
						MessagingService.hooks.DebugMessage("Requesting last message from Tx Message Filter");
						ToTerminalMessage setTxFilter = new SETGETTxMessageFilter();
						setTxFilter.GenerateMessage(0xFFFF);
						data.WriteSerial(setTxFilter.GetBuffer());
						paramRequestActive = true;
					}
				}
				else {
					paramRequestActive = false;
					loadTxIds = null;
					firstTxFilter = null;
					loadedTxMessages = true;
					RequestDetails(data);
				}
			}
			else if (lastTxFilter == null) {
				lastTxFilter = (TxMessageFilter)msg;
				int currId = firstTxFilter.GetCurrentMessage();
				int lastId = lastTxFilter.GetCurrentMessage();
				loadTxIds = new ConcurrentLinkedQueue<Integer>();
				loadTxIds.add(currId);
				MessagingService.hooks.DebugMessage("Tx messages: 1st - " + firstTxFilter.GetCurrentMessage() + ", last - " + lastTxFilter.GetCurrentMessage() + ", matches - " + firstTxFilter.GetMatches());
				
				// Check the order of the first and last ids and handle a reversed order.
				boolean loadIds = false;
				// For example, a first id of 5 and a last id of 8 take the normal path and queue
				// 5, 6, 7 and 8. Equal ids are accepted only when matches is 1 or less, which
				// queues that single id.
				if(firstTxFilter.GetCurrentMessage() <= lastTxFilter.GetCurrentMessage() &&
				  (firstTxFilter.GetCurrentMessage() != lastTxFilter.GetCurrentMessage() || firstTxFilter.GetMatches() <= 1)) 
				{
					MessagingService.hooks.DebugMessage("Loading messages the normal way");
					loadIds = true;
				}
				else {
					MessagingService.hooks.DebugMessage("Order of TxFilters has been mixed up");
					// Equal ids with more than one match cannot give a range. Clearing everything
					// makes the next RequestDetails call send the first filter query again.
					if( firstTxFilter.GetCurrentMessage() == lastTxFilter.GetCurrentMessage()) {
						MessagingService.hooks.DebugMessage("Trying to load TxFilters again");
						loadTxIds = null;
						firstTxFilter = null;
						lastTxFilter = null;
						loadedTxMessages = false;
						requestedFirstTxMessage = false;
						requestedLastTxMessage = false;
					}
					else {
						MessagingService.hooks.DebugMessage("Switching first and last TxFilter Ids");
						// For reversed ids, such as a first id of 8 and a last id of 5, the ends
						// are swapped so the queue still runs 5 to 8.
						currId = lastTxFilter.GetCurrentMessage();
						lastId = firstTxFilter.GetCurrentMessage();
						loadTxIds.clear();
						loadTxIds.add(currId);
						loadIds = true;
					}
				}
				
				if(loadIds) {
					MessagingService.hooks.DebugMessage("Loading Messages");
					// The loop adds every id after currId up to and including lastId. Ids already
					// in the queue are counted from currId.
					while(currId != lastId) {
						++currId;
						loadTxIds.add(currId);
					}
				}
					
				paramRequestActive = false;
				RequestDetails(data);			
			}			
		}
		else if(msg instanceof ReportTxMessage) {
			paramRequestActive = false;
			RequestDetails(data);
		}
		else if(msg instanceof RxMessageFilter) {
			// Mirrors the Tx handling, except that the range is always put in ascending order and
			// equal ids always queue a single id.
			if (firstRxFilter == null) {
				firstRxFilter = (RxMessageFilter)msg;
				if(firstRxFilter.GetMatches() > 0) {
					if(!requestedLastRxMessage) {
						requestedLastRxMessage = true;
						ToTerminalMessage setRxFilter = new SETGETRxMessageFilter();
						setRxFilter.GenerateMessage(0xFFFF);
						data.WriteSerial(setRxFilter.GetBuffer());
						paramRequestActive = true;
					}
				}
				else {
					paramRequestActive = false;
					loadRxIds = null;
					firstRxFilter = null;
					lastRxFilter = null;
					loadedRxMessages = true;
					RequestDetails(data);
				}
			}
			else if (lastRxFilter == null) {
				lastRxFilter = (RxMessageFilter)msg;
				int currId = firstRxFilter.GetCurrentMessage();
				int lastId = lastRxFilter.GetCurrentMessage();
				// For example, a first id of 9 and a last id of 6 are swapped and the queue gets
				// 6, 7, 8 and 9.
				if(lastId < currId) {
					int tmp = currId;
					currId = lastId;
					lastId = tmp;
				}
				loadRxIds = new ConcurrentLinkedQueue<Integer>();
				loadRxIds.add(currId);
				
				while(currId < lastId) {
					++currId;
					loadRxIds.add(currId);
				}

				paramRequestActive = false;
				RequestDetails(data);
			}
		}
		else if(msg instanceof ReportRxMessage) {
			paramRequestActive = false;
			RequestDetails(data);
		}
		else if(msg instanceof AccessLevel) {
			paramRequestActive = false;
			CheckCurrentAccessLevel((AccessLevel)msg, data);
		}
		else if(msg instanceof ErrorMessage) {
			ErrorMessage error = (ErrorMessage)msg;
			switch(error.GetErrorCode()) {
			// Error code 0x8 received before access is granted is treated like a refused password
			// and moves on to the next one. Other codes are ignored here.
			case 0x8:
				if(!gotAccessLevel) {
					CheckCurrentAccessLevel(null, data);
				}
				break;
			}
		}
	}
	/**
	 * Writes a GET for one parameter index and marks a request as outstanding. The reply comes
	 * back as ParameterCurrentValue and is dispatched by index in ReceivedParam.
	 */
	public void RequestParam(int value, DataManager data) {
		paramRequestActive = true;
		ToTerminalMessage getParam = new GETParameterCurrentValue();
		getParam.GenerateMessage(value);
		data.WriteSerial(getParam.GetBuffer());
	}
	
	private void SerialPortModeParam(int[] param, DataManager data) {
		// Bit 1: NMEA, bit 0: receive messages. NMEA is turned on, the receive messages bit is kept.
		gotNMEAParam = true;
		int checkVal = param[3];
		boolean nmeaEnabled = false;
		boolean rxMsgsEnabled = false;
		// For example, a value of 0x1 means NMEA is off and receive is on, so 0x3 is written. A
		// value of 0x2 leaves the setting unchanged, and 0x0 leads to 0x2 being written.
		if((checkVal & 0x2) >> 1 == 1)
			nmeaEnabled = true;
		if((checkVal & 0x1) == 1)
			rxMsgsEnabled = true;
		
		if(nmeaEnabled == false) {
			int set = 0x2;
			if(rxMsgsEnabled)
				set |= 0x1;
			
			ToTerminalMessage getSetParam = new SETGETParameterCurrentValue((byte)0x44);
			byte[] value = {0x0, 0x0, 0x0, (byte)set};
			getSetParam.GenerateMessage(value);
			data.WriteSerial(getSetParam.GetBuffer());
		}
	}
	
	private void NetworkDisabledParam(int[] param, DataManager dataManager) {
		// Bit 2: flex messaging, bit 1: receive disabled, bit 0: transmit disabled.
		int checkVal = param[3];
		// The hardware and software versions used below are already set, because RequestDetails
		// asks for them before this parameter.
		networkDisabled.Valid = true;
		if((checkVal & 0x4) >> 2 == 1)	// Flex messaging
			networkDisabled.FlexMessaging = true; 
		if((checkVal & 0x2) >> 1 == 0)	// Rx Disabled (0 = enabled, 1 = disabled)
			networkDisabled.ReceiveEnable = true;
		if((checkVal & 0x1) == 0)		// Tx Disabled (0 = enabled, 1 = disabled)
			networkDisabled.TransmitEnable = true;
		
		// Clear the disabled bits when receive or transmit is disabled; a DMR-800 with
		// firmware 2.3.4 or later also gets the flex messaging bit set.
		int resetVal = 0;
		boolean reset = false;
		// Any disabled direction forces a write. FlexMessaging is cleared so that the firmware
		// check below can decide whether bit 2 goes into the written value.
		if(!networkDisabled.ReceiveEnable || !networkDisabled.TransmitEnable) {
			reset = true;
			networkDisabled.FlexMessaging = false;
		} 
		if(!networkDisabled.FlexMessaging) {
			if(GetHardwareVersion().GetType() == HardwareVersion.HardwareType.DMR800) {
				// Compares major, then minor, then patch. A 2.4.0 or 3.0.0 firmware passes, while
				// 2.2.9 fails.
				if(GetSoftwareVersion().GetFirmwareMajor() > 2
						|| (GetSoftwareVersion().GetFirmwareMajor() == 2
						&& (GetSoftwareVersion().GetFirmwareMinor() > 3
						|| (GetSoftwareVersion().GetFirmwareMinor() == 3 && GetSoftwareVersion().GetFirmwarePatchNumber() >= 4)))) {
					reset = true;
					resetVal = resetVal | 0x4;
				} 
			}
			else if(GetHardwareVersion().GetType() == HardwareVersion.HardwareType.DMR200) {
				// TODO: Needs testing.
			}
		}
		
		// For example, a value of 0x2 (receive disabled) on a DMR800 that passes the firmware
		// check writes 0x4. On other hardware it writes 0x0, clearing both disabled bits.
		if(reset) {
			ToTerminalMessage getSetParam = new SETGETParameterCurrentValue((byte)NetworkDisabled.Id);
			byte[] value = {0x0, 0x0, 0x0, (byte)resetVal};
			getSetParam.GenerateMessage(value);
			dataManager.WriteSerial(getSetParam.GetBuffer());			
		}
	}
	private void TerminalISNParam(int[] param, DataManager dataManager) {
		waitingOnIsn = false;
		// The ISN is the four parameter values as upper-case hex, so changes are detected by a
		// simple string comparison.
		String isnVal = Util.ToHexString(param, false).toUpperCase();
		if(isn != null) {
			// A different ISN on a later read means a different terminal is attached.
			// DataManager.Reset is asked to restart the link.
			if(isn.compareTo(isnVal) != 0) {
				dataManager.Reset("Changed terminals");
			}
		}
		else {
			isn = isnVal;
			StatusItem stat = new StatusItem(StatusItem.Type.TerminalID, StatusItem.Level.OK); 
			stat.SetShortText(isn);
			stat.AppendValueToDescription("ISN", isn);
			Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", stat);
		}
	}
	
	/**
	 * Reads the 32-bit mask, forces the required notification bits on, keeps every other bit as
	 * reported, and writes the mask back only if it changed.
	 */
	private void AutoNofication0Param(int[] param, DataManager data) {
		gotAuto0Param = true;
		long currVal = 0;
		// Builds the mask big-endian, with param[0] as the top byte and param[3] as the bottom.
		currVal += (param[0] * Math.pow(2,24)) + (param[1] * Math.pow(2,16)) + (param[2] * Math.pow(2,8));
		currVal += param[3];
		
		// Force the listed bits on and keep all others as they are.
		long setVal = 0;
		long bitVal = 0;
		for(int i = 0; i <= 31; i++) { 
			switch(i) {
			case 10:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 30:
				setVal = setVal | (long)Math.pow(2,i);
				break;
			case 28:
			case 29:
				// Forced on only for the DMR-800.
				if(hardwareVersion.GetType() == HardwareVersion.HardwareType.DMR800) {
					setVal = setVal | (long)Math.pow(2,i);
					break;
				}
			default: 
				if((currVal & (bitVal = (long)Math.pow(2,i)))== bitVal) {
					setVal = setVal | bitVal;
				}
				break;
			}
		}
		// For example, from an all-clear mask on non-DMR800 hardware, the bytes written are 0x40,
		// 0x3B, 0x04, 0x00. On a DMR800, bits 28 and 29 add 0x30 to the top byte, giving 0x70.
		if(currVal != setVal) {
			ToTerminalMessage getSetParam = new SETGETParameterCurrentValue((byte)0x45);
			byte[] value = {(byte)((setVal & 0xff000000L) >>24), (byte)((setVal & 0xff0000) >> 16), (byte)((setVal & 0xff00) >> 8), (byte)(setVal & 0xff)};
			getSetParam.GenerateMessage(value);
			data.WriteSerial(getSetParam.GetBuffer());		
		}
	}
	
	/**
	 * Works like AutoNofication0Param but for the second mask, forcing on its listed notifications
	 * and keeping the rest.
	 */
	private void AutoNofication1Param(int[] param, DataManager data) {
		gotAuto1Param = true;
		long currVal = 0;
		currVal += (param[0] * Math.pow(2,24)) + (param[1] * Math.pow(2,16)) + (param[2] * Math.pow(2,8));
		currVal += param[3];
		// Notifications 32 to 63 map to bits 0 to 31.
		long setVal = 0;
		int bit = 0;
		long bitVal = 0;
		for(int i = 32; i <= 63; i++) {
			// The notification number is mapped to its bit, so notification 57, for example, sets
			// bit 25.
			bit = i - 32;
			switch(i) {
			case 32:
			case 33:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 46:
			case 47:
			case 50:
			case 51:
			case 52:
			case 54:
			case 55:
			case 57:
				setVal = setVal | (long)Math.pow(2, bit);
				break;
			default:
				if((currVal & (bitVal = (long)Math.pow(2,bit)))== bitVal) {
					setVal = setVal | bitVal;
				}
				break;
			}
		}
		// A write happens only when at least one forced bit was clear in the reported mask.
		if(currVal != setVal) {
			ToTerminalMessage getSetParam = new SETGETParameterCurrentValue((byte)0x46);
			byte[] value = {(byte)((setVal & 0xff000000L) >>24), (byte)((setVal & 0xff0000) >> 16), (byte)((setVal & 0xff00) >> 8), (byte)(setVal & 0xff)};
			getSetParam.GenerateMessage(value);
			data.WriteSerial(getSetParam.GetBuffer());
		}
	}
	
	private void RxMessagesHandlingParam(int[] param, DataManager data) {
		gotRxMessageHandlingParam = true;
		// Only the low byte is compared, so the upper three bytes are never checked. The flag is
		// set before comparing, so the written value is not read back.
		if(param[3] != 0x1) {
			ToTerminalMessage getSetParam = new SETGETParameterCurrentValue((byte)0x47);
			byte[] value = {0x0, 0x0, 0x0, 0x1};
			getSetParam.GenerateMessage(value);
			data.WriteSerial(getSetParam.GetBuffer());		
		}
	}
	private void TxMessagesHandlingParam(int[] param, DataManager data) {
		gotTxMessageHandlingParam = true;
		// Like the Rx handling, this checks only the low byte and forces it to 0xF with the upper
		// bytes zeroed.
		if(param[3] != 0xF) {
			ToTerminalMessage getSetParam = new SETGETParameterCurrentValue((byte)0x48);
			byte[] value = {0x0, 0x0, 0x0, 0xF};
			getSetParam.GenerateMessage(value);
			data.WriteSerial(getSetParam.GetBuffer());		
		}
	}
	private void RS232Param(int[] param, DataManager data) {
		// All four bytes must match before the stage counts as done. Otherwise the value is
		// written, and because gotRS232Param stays false, the next RequestDetails call reads it
		// again to confirm.
		if(param[0] != 0x00 || 
			param[1] != 0x04 || 
			param[2] != 0x81 ||
			param[3] != 0x0F) {
			ToTerminalMessage setPrm = new SETGETParameterCurrentValue((byte)0x42);
			byte[] val = {0x00, 
						  0x04, 
						  (byte)0x81, 
						  0x0F};
			setPrm.GenerateMessage(val);
			data.WriteSerial(setPrm.GetBuffer());					
		}
		else {
			gotRS232Param = true;
			paramRequestActive = false;
		}
	}
	/**
	 * A null message, or any category other than SolutionProvider, counts as a refusal and moves
	 * to the next password. Index 1 warns that the first password failed, and index 2 warns that
	 * the second failed.
	 */
	private void CheckCurrentAccessLevel(AccessLevel msg, DataManager data) {
		if(msg == null || msg.GetCurrentAccessLevel() != AccessLevel.Category.SolutionProvider) {
			// Try the next password.
			currentPasswordIndex++;
			switch(currentPasswordIndex) {
			case 1:
				Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.OnWarning, "Unable to authorize with SkyNet Provider password", null);
				break;
			case 2:
				Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.OnWarning, "Unable to authorize with Default Provider password", null);
				break;
			}
			SetAccessLevel(data);
		}
		else {
			gotAccessLevel = true;
			paramRequestActive = false;
			// Index 0 is the first password. Success with any later index is reported as a
			// warning.
			if(currentPasswordIndex != SkynetPassword) {
				Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.OnWarning, "Access levels we set using a password other than the SkyNet Provider password, your terminal may not be activated or configured correctly", null);
			}
		}
	}
	/**
	 * An index with no password, which happens at index 3 after all three have failed, ends the
	 * attempt. The access stage is marked done so that start-up can continue, and an error is
	 * broadcast.
	 */
	private void SetAccessLevel(DataManager data) {
		int[] password = providerPasswords.get(currentPasswordIndex);
		if(password != null) {
			ToTerminalMessage access = new SETAccessLevel();
			access.GenerateMessage(password);
			data.WriteSerial(access.GetBuffer());
		}
		else {
			gotAccessLevel = true;
			paramRequestActive = false;
			Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.OnError, "Unable to set the required access levels, certain features may not be enabled", null);
		}
		
	}
	private void HandleCodewordStatus(TypeOnlyMessage msg) {
		// Each codeword restarts a four-minute Timer, whose 240000 is in milliseconds. If no
		// further codeword arrives before it fires, the link error is posted.
		if(msg.ParsedMessage().GetMessageType() == 0x29) {
			// Unique codeword received
			if(uniqueCodeWordTimer != null) {
				uniqueCodeWordTimer.cancel();
				uniqueCodeWordTimer = null;
			}
			uniqueCodeWordTimer = new Timer();
			uniqueCodeWordTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					UniqueCodewordNotReceived();					
				} 
			}, 
			240000L, 
			240000L);
		}
		// Every TypeOnlyMessage has its status update broadcast, whether or not it is the
		// codeword.
		Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", msg.GetStatusUpdate());
	}
	/**
	 * Runs on the Timer's own thread when the four minutes pass without a new codeword.
	 */
	private void UniqueCodewordNotReceived() {
		UniqueCodewordNotReceived(null);
	}
	/**
	 * Posts the link error status and cancels the timer. Although it is scheduled with a period,
	 * the error is therefore broadcast only once per missed codeword.
	 */
	private void UniqueCodewordNotReceived(Object state) {
		StatusItem link = new StatusItem(StatusItem.Type.LinkStatus, StatusItem.Level.Error);
		link.SetShortText("Haven't received Unique Codeword");
		Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", link);
		if(uniqueCodeWordTimer != null) {
			uniqueCodeWordTimer.cancel();
			uniqueCodeWordTimer = null;
		}
	}
}
