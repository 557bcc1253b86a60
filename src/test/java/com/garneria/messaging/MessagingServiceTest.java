package com.garneria.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Parcel;

import com.garneria.generic.ui.BrowserActivity;
import com.garneria.host.Host;
import com.garneria.host.SatelliteTerminal;
import com.garneria.messaging.location.NMEAUtils;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.ui.MessagingEventsBridge;
import com.garneria.sattrack.activities.SatTrackActivity;
import com.garneria.sattrack.js.legacy.TrackingStatusImp;
import com.garneria.sync.SyncController;
import com.garneria.trackingcore.TrackingService;
import com.garneria.trackingcore.messaging.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** The messaging service as the page starts it, against the terminal and Raspberry Pi stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest
{
	static final String CONNECTED = "main.messaging.onConnectionStateChange('Connected')";
	Host host;
	SatelliteTerminal terminal;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		terminal = Host.terminal;
		terminal.tx.clear();
		terminal.rx.clear();
	}

	/** Messaging stops first, while the page that hears it is still there. */
	@After
	public void tearDown() throws Exception
	{
		if (MessagingService.serviceState == MessagingService.SERVICESTATE_RUNNING)
		{
			MessagingService.instance.stopSelf();
			host.pump();
		}
		host.shutdown();
	}

	/** Launches the app and starts messaging as the page does. */
	void start() throws Exception
	{
		host.launch();
		host.waitFor(() -> host.foreground() instanceof SatTrackActivity && TrackingService.instance != null, 60000);
		((TrackingStatusImp) bridge("TrackingStatus")).enableFeature("MESSAGING");
	}

	void connect() throws Exception
	{
		start();
		assertNotNull(page(CONNECTED));
	}

	Object bridge(String name)
	{
		return shadowOf(((BrowserActivity) host.foreground()).getBrowser()).getJavascriptInterface(name);
	}

	/** The JavaScript that the bridges gave the page, each snippet starting with the text. */
	static List<String> pushed(String start)
	{
		List<String> found = new Vector<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg != null && item.msg.startsWith("Pushing " + start))
			{
				found.add(item.msg);
			}
		}
		return found;
	}

	/** Waits for a snippet given to the page that starts with the text and holds all the parts. */
	String page(String start, String... parts) throws Exception
	{
		return host.waitFor(() ->
		{
			for (String js : pushed(start))
			{
				boolean all = true;
				for (String part : parts)
				{
					all &= js.contains(part);
				}
				if (all)
				{
					return js;
				}
			}
			return null;
		}, 30000);
	}

	/** Waits for the terminal to log a line holding the text. */
	boolean logged(String text) throws Exception
	{
		return host.waitFor(() ->
		{
			for (String line : new ArrayList<String>(terminal.log))
			{
				if (line.contains(text))
				{
					return true;
				}
			}
			return false;
		}, 20000);
	}

	int count(String folder)
	{
		DatabaseHelper db = new DatabaseHelper(host.app);
		int n = db.getFolderCount(folder);
		db.close();
		return n;
	}

	@Test
	public void startsFromThePageConnectsAndReconnects() throws Exception
	{
		start();
		assertNotNull(page("main.messaging.onConnectionStateChange('Connecting')"));
		assertNotNull(page(CONNECTED));
		Vector prefs = host.waitFor(() ->
		{
			Vector items = SyncController.getInstance().getDataAdapter().getModelContents("msgprefs");
			return items.isEmpty() ? null : items;
		}, 20000);
		assertEquals("TCP", ((Hashtable) prefs.firstElement()).get("ConnectionType"));

		terminal.command("drop");
		assertNotNull(page("main.messaging.onConnectionStateChange('Disconnected')"));
		assertTrue(host.waitFor(() -> pushed(CONNECTED).size() == 2, 30000));
	}

	@Test
	public void stopsAtOnceWhileTheTerminalIsSilent() throws Exception
	{
		connect();
		// NMEA off: the terminal next speaks at its 50 s beacon
		terminal.params.put(0x44, new int[4]);
		try
		{
			Thread.sleep(1500);
			long stopping = System.currentTimeMillis();
			MessagingService.instance.stopSelf();
			host.pump();
			assertTrue(System.currentTimeMillis() - stopping < 10000);
		}
		finally
		{
			terminal.params.put(0x44, new int[] { 0, 0, 0, 3 });
		}
	}

	@Test
	public void handshakeConfiguresTheTerminalAndLoadsItsStoredMessages() throws Exception
	{
		for (int p : new int[] { 0x13, 0x45, 0x46, 0x47, 0x48 })
		{
			terminal.params.put(p, new int[4]);
		}
		terminal.params.put(0x42, new int[4]);
		terminal.tx.put(30, new SatelliteTerminal.Record(1, "Waiting"));
		terminal.tx.put(31, new SatelliteTerminal.Record(1, "Waiting too"));
		terminal.rx.put(40, new SatelliteTerminal.Record(5, "Stored for you"));
		connect();
		assertTrue(logged("access level 2 set"));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Terminal ID\"", "\"shortdesc\":\"13571142\""));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Hardware Info\"", "\"shortdesc\":\"DMR-800\""));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Software Info\"", "\"shortdesc\":\"2.3.4\""));
		assertTrue(logged("parameter 46 set to 02 dc df fb"));
		assertArrayEquals(new int[] { 0, 0, 0, 4 }, terminal.params.get(0x13));
		assertArrayEquals(new int[] { 0, 4, 0x81, 0x0F }, terminal.params.get(0x42));
		assertArrayEquals(new int[] { 0, 0, 0, 1 }, terminal.params.get(0x47));
		assertArrayEquals(new int[] { 0, 0, 0, 0x0F }, terminal.params.get(0x48));
		assertArrayEquals(new int[] { 0x70, 0x3B, 0x04, 0x00 }, terminal.params.get(0x45));
		assertArrayEquals(new int[] { 0, 0, 0, 3 }, terminal.params.get(0x44));

		assertTrue(logged("removed received message 40"));
		assertNotNull(page("main.messaging.onMessageReceived", "\"MessageBody\":\"Stored for you\""));
		assertTrue(host.waitFor(() -> count("Inbox") == 1 && count("Outgoing") == 2, 20000));
	}

	@Test
	public void statusPollsReachThePage() throws Exception
	{
		connect();
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Battery Status\"", "Voltage: 12.6V", "\"level\":\"OK\""));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Satellite Status\"", "Clear line of sight with Very good signal"));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Signal Status\"", "Signal status is Good"));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Transmitter Status\"", "\"shortdesc\":\"Idle\""));
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Receiver Status\"", "Demodulating data"));
	}

	@Test
	public void messageSentThroughTheBridgeEndsInSent() throws Exception
	{
		connect();
		((MessagingEventsBridge) bridge("MessagingEventsBridge")).sendMessage("Hello from the cab");
		assertTrue(logged(": Hello from the cab"));
		String sent = page("main.messaging.onMessageSent");
		assertTrue(sent, sent.contains("\"MessageBody\":\"Hello from the cab\"") && sent.contains("\"Completed\":\"true\"")
				&& sent.contains("\"MessageState\":\"Sent\""));
		assertEquals(1, count("Sent"));
		assertEquals(0, count("Outgoing"));
		assertEquals(0, pushed("main.messaging.onFolderUpdated('Outgoing');").size());
	}

	@Test
	public void messageFromTheTerminalReachesTheInboxAndThePage() throws Exception
	{
		connect();
		terminal.receive("Hi driver");
		String got = page("main.messaging.onMessageReceived", "\"Completed\":\"true\"");
		assertTrue(got, got.contains("\"MessageBody\":\"Hi driver\"") && got.contains("\"MessageState\":\"Received\""));
		assertEquals(1, count("Inbox"));
		// the frames before completion update the folder; the message is received once
		assertEquals(1, pushed("main.messaging.onMessageReceived").size());
	}

	@Test
	public void foldersAnswerFromTheDatabase() throws Exception
	{
		connect();
		terminal.receive("Where are you");
		// the page is told of each step; the folder is read once the message is complete there
		assertTrue(host.waitFor(() ->
		{
			DatabaseHelper dbh = new DatabaseHelper(host.app);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = dbh.getFolderContents("Inbox", db);
			boolean complete = c.moveToFirst() && "true".equals(c.getString(c.getColumnIndex(DatabaseHelper.ColComplete)));
			c.close();
			dbh.close();
			return complete;
		}, 20000));
		MessagingEventsBridge events = (MessagingEventsBridge) bridge("MessagingEventsBridge");
		events.getFolderContents("Inbox", "c1");
		events.getFolderCount("Inbox", "c2");
		events.getUnreadMessagesCount("c3");
		events.getFolderCount("Sent", "c4");
		assertNotNull(page("main.sync._invokeCallback('c1'", "\"MessageBody\":\"Where are you\"", "\"Completed\":\"true\""));
		assertNotNull(page("main.sync._invokeCallback", "main.sync._invokeCallback('c2', 1)"));
		assertNotNull(page("main.sync._invokeCallback", "main.sync._invokeCallback('c3', 1)"));
		assertNotNull(page("main.sync._invokeCallback", "main.sync._invokeCallback('c4', 0)"));
	}

	@Test
	public void terminalErrorsAndWarningsReachThePage() throws Exception
	{
		connect();
		terminal.command("warning Antenna blocked");
		terminal.command("error 9 Busy");
		assertNotNull(page("main.messaging.onWarningMessage('Antenna blocked')"));
		assertNotNull(page("main.messaging.onErrorMessage('Request cannot be processed at the moment: Busy')"));
	}

	@Test
	public void terminalNmeaBecomesLocationAndSatelliteUpdates() throws Exception
	{
		final List<Intent> got = new Vector<Intent>();
		IntentFilter filter = new IntentFilter("com.garneria.messaging.ACTION_LOCATION_UPDATE");
		filter.addAction("com.garneria.messaging.ACTION_LOCATION_SATS_UPDATE");
		host.app.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		}, filter);
		start();
		Location at = host.waitFor(() ->
		{
			for (Intent i : got)
			{
				Location l = i.getParcelableExtra("Location");
				if (l != null && l.GetValid())
				{
					return l;
				}
			}
			return null;
		}, 30000);
		assertEquals(-31.95, at.GetLatitude(), 0.01);
		assertEquals(115.86, at.GetLongitude(), 0.01);
		assertEquals("Autonomous", at.GetMode());
		// through a Parcel, as a device hands it to another component, it stays valid
		Parcel parcel = Parcel.obtain();
		at.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertTrue(Location.CREATOR.createFromParcel(parcel).GetValid());
		// it lies 0 m from itself (at this latitude rounding made it NaN)
		Location here = new Location(at);
		here.SetLatitude(-31.54);
		assertEquals(0, here.DistanceFrom(here), 0.001);
		Intent sats = host.waitFor(() ->
		{
			for (Intent i : got)
			{
				if (i.hasExtra("SatCount"))
				{
					return i;
				}
			}
			return null;
		}, 30000);
		assertEquals(6, sats.getIntExtra("SatCount", 0));
		assertEquals(44f, ((Satellite) sats.getSerializableExtra("SATINFO_3")).GetSNR(), 0);
		Satellite ior = (Satellite) sats.getSerializableExtra("SATINFO_4");
		assertEquals("IOR", ior.GetIdentifier());
		assertEquals(23.6, ior.GetElevation(), 0.1);
		// the date and time an RMC sentence carries
		assertEquals("2024-12-31 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(NMEAUtils.CreateTimestamp("311224", "235959").ts));
	}

	@Test
	public void piAnnounceAndPin11ReachPinChanged() throws Exception
	{
		final List<Intent> got = new Vector<Intent>();
		host.app.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		}, new IntentFilter("com.garneria.messaging.rpi.ACTION_PIN_CHANGED"));
		start();
		// the service's Pi receiver takes its actions with no extras or a null one too
		assertTrue(host.waitFor(() -> MessagingService.serviceState == MessagingService.SERVICESTATE_RUNNING, 20000));
		host.app.sendBroadcast(new Intent("PI_ADDR_UPDATE"));
		host.app.sendBroadcast(new Intent("PI_GPIO_UPDATE").putExtra("PI_PIN", (String) null));
		host.pump();
		Host.pi.pin(11, true);
		try
		{
			assertTrue(host.waitFor(() -> !got.isEmpty(), 20000));
			assertEquals(11, got.get(0).getIntExtra("PI_PIN", 0));
			assertTrue(got.get(0).getBooleanExtra("PI_STATE", false));
		}
		finally
		{
			Host.pi.pin(11, false);
		}
	}

	@Test
	public void duressAndPositionReportPollsReachTheTerminal() throws Exception
	{
		connect();
		Terminal.GetInstance().SendDuress();
		Terminal.GetInstance().SendPositionReport();
		assertTrue(logged("duress poll 07 00 0a"));
		assertTrue(logged("position report poll 0c 00 00"));
	}

	@Test
	public void playAudioPlaysTheFile() throws Exception
	{
		connect();
		File sound = new File(host.app.getFilesDir(), "beep.mp3");
		sound.createNewFile();
		MessagingService.instance.PlayAudio(sound.getPath());
		Field field = MessagingService.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(null);
		// a device's player refuses a call its state doesn't allow
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(sound.getPath()), shadowOf(player).getDataSource());
		// the clip ends; the next one plays too
		assertTrue(host.waitFor(() -> !player.isPlaying(), 10000));
		MessagingService.instance.PlayAudio(sound.getPath());
		assertTrue(player.isPlaying());
		MessagingService.instance.PlayAudio("");
		assertFalse(player.isPlaying());
	}

	@Test
	public void stopsWithoutExternalStorage() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		connect();
		// a stop still waiting after 20 s is woken
		Thread stopping = Thread.currentThread();
		boolean[] hung = new boolean[1];
		Thread watch = new Thread(() ->
		{
			try
			{
				Thread.sleep(20000);
				hung[0] = true;
				stopping.interrupt();
			}
			catch (InterruptedException e)
			{
			}
		});
		watch.start();
		MessagingService.instance.stopSelf();
		host.pump();
		watch.interrupt();
		assertFalse(hung[0]);
	}

	// The rules the jobs rest on.

	@Test
	public void terminalRepliesAreParsedIntoStatusesAndErrors() throws Exception
	{
		connect();
		terminal.send(3, 0x15, 2, 0x06, 2 << 5 | 1 << 3, 2, 0x87, 0x01, 0x2C, 1, 0x83);
		assertNotNull(page("main.messaging.onStatusUpdated", "Current beam is obstructed with Acceptable signal", "\"level\":\"Warning\""));
		terminal.send(3, 0x15, 2, 0x06, 2 << 5, 0, 0x87);
		assertNotNull(page("main.messaging.onStatusUpdated", "\"shortdesc\":\"No signal signal\"", "\"level\":\"Error\""));
		terminal.send(3, 0x15, 2, 0x06, 2 << 5 | 5, 3, 0x87);
		assertNotNull(page("main.messaging.onStatusUpdated", "AORS state: Acquiring TC"));
		// a transmit report whose text is in payload B, payload A empty
		terminal.send(5, 0x06, 0x02, 0x00, 1, 0, 0x31, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 'B', 'o', 'd', 'y');
		assertNotNull(page("main.messaging.onFolderUpdated('Outgoing'", "\"MessageBody\":\"Body\""));
		terminal.send(3, 0x0A, 0x12, 10500 >> 8, 10500 & 0xFF);
		assertNotNull(page("main.messaging.onStatusUpdated", "Check battery status", "Currently below lower threshold"));
		terminal.send(3, 0x21);
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Link Status\"", "Traffic Channel Not Found", "\"level\":\"Error\""));
		terminal.send(3, 0x29);
		assertNotNull(page("main.messaging.onStatusUpdated", "\"Link Status\"", "Unique Word Found", "\"level\":\"OK\""));
		terminal.send(1, 11, 1, 2, 0, 0);
		assertNotNull(page("main.messaging.onErrorMessage('Error in Tx/Rx message database: Error in transmit messages database (Message is too long)')"));
	}

	@Test
	public void messageLengthFollowsTheTerminalsFlexMessaging() throws Exception
	{
		connect();
		Terminal t = Terminal.GetInstance();
		assertEquals(192, t.MaxMessageLength());
		String[] types = { "Long burst", "Extended burst", "Flex message", "Flex message extended" };
		int[] lengths = { 8, 23, 72, 192 };
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(types[i], t.ValidateUserInput(text(lengths[i])).MessageType);
			assertTrue(t.ValidateUserInput(text(lengths[i])).OkToSend);
		}
		assertEquals(Terminal.InputDetails.ReasonType.EMessageEmpty, t.ValidateUserInput("").Reason);

		MessagingEventsBridge events = (MessagingEventsBridge) bridge("MessagingEventsBridge");
		events.sendMessage(text(193));
		assertEquals("Message contains\ntoo many characters", ShadowToast.getTextOfLatestToast());
		events.sendMessage(text(192));
		assertTrue(logged(": " + text(192)));
		assertFalse(terminal.log.stream().anyMatch(line -> line.contains(text(193))));

		// a DMR-200 sends no extended burst; the user is told
		terminal.send(3, 0x02, 0x01, 0x02, 0x02);
		assertNotNull(page("main.messaging.onStatusUpdated", "\"shortdesc\":\"DMR-200\""));
		events.sendMessage(text(10));
		assertEquals("Unable to send \nmessage at this time", ShadowToast.getTextOfLatestToast());
		events.sendMessage(text(8));
		assertTrue(logged(": " + text(8)));
		assertFalse(terminal.log.stream().anyMatch(line -> line.endsWith(": " + text(10))));
	}

	@Test
	public void accessFallsBackThroughThePasswordsAndReversedTxFilterLoadsAll() throws Exception
	{
		terminal.password = new int[] { 1, 2, 3, 4 };
		terminal.log.clear();
		terminal.tx.put(31, new SatelliteTerminal.Record(1, "Second"));
		terminal.tx.put(30, new SatelliteTerminal.Record(1, "First"));
		try
		{
			connect();
			assertNotNull(page("main.messaging.onWarningMessage('Unable to authorize with SkyNet Provider password')"));
			assertNotNull(page("main.messaging.onWarningMessage('Unable to authorize with Default Provider password')"));
			assertNotNull(page("main.messaging.onErrorMessage('Unable to set the required access levels"));
			assertEquals(3, terminal.log.stream().filter(line -> line.startsWith("access refused")).count());
			assertTrue(host.waitFor(() -> count("Outgoing") == 2, 20000));
		}
		finally
		{
			terminal.password = new int[4];
		}
	}

	static String text(int length)
	{
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length)
		{
			sb.append((char) ('a' + sb.length() % 26));
		}
		return sb.toString();
	}
}
