package com.garneria.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for the satellite terminal (a DMR terminal on TCP 127.0.0.1:5001). Frames both ways are
 * 01 | 03 | length(2) | class type tag data | checksum(2) | 04, checksum 0xFFFF less the sum of
 * prefix, length and data, bytes 01 04 10 11 13 escaped as 10, byte+0x20; its own frames carry
 * class bit 0x10. It answers the access level, parameter GETs and SETs from the table it keeps,
 * hardware and software versions, status polls (battery, satellite, SNR, transmitter, receiver),
 * the Tx/Rx message filters and reports from its message databases, and removes received messages
 * when told. A user message goes through state changed, report, completion and done; one given to
 * receive() through state changed, report and done. While its serial port mode (parameter 0x44)
 * has NMEA on, it sends RMC/GGA/GSA/GSV from the points of its track file, one a second, and a
 * Unique Word Found on connect and every 50 s. Logs what it receives, the raw duress and position
 * report polls included. Commands: message <text>, warning <text>, error <code> <text>, drop.
 */
public class SatelliteTerminal implements Runnable
{
	public static final int PORT = 5001;

	/** A message in the terminal's Tx or Rx database: its state (1 waiting, 2 in process, 5 done). */
	public static class Record
	{
		public int state;
		public final String text;

		public Record(int state, String text)
		{
			this.state = state;
			this.text = text;
		}
	}

	/** The DMR satellites (AOR-W, AOR-E, IOR, POR, PAC-C) by index, their longitudes. */
	private static final double[] SATELLITES = { -53, -15.5, 64, 178, -142 };
	/** GPS satellites in view: PRN, elevation, azimuth, SNR. */
	private static final int[][] GPS = { { 4, 40, 83, 46 }, { 5, 30, 200, 42 }, { 9, 15, 310, 38 }, { 12, 60, 45, 44 } };

	/** Parameter index -> its four bytes. */
	public final Map<Integer, int[]> params = Collections.synchronizedMap(new TreeMap<Integer, int[]>());
	/** Serial -> message, in the order stored. */
	public final Map<Integer, Record> tx = Collections.synchronizedMap(new LinkedHashMap<Integer, Record>());
	public final Map<Integer, Record> rx = Collections.synchronizedMap(new LinkedHashMap<Integer, Record>());
	/** Everything logged. */
	public final List<String> log = new Vector<String>();
	/** The provider password that grants access level 2. */
	public int[] password = { 0, 0, 0, 0 };
	public int signal = 3;
	public int millivolts = 12600;
	private int nextTx = 0x0110;
	private int nextRx = 0x0113;
	private int txCount;
	private int rxCount;
	private final List<double[]> track = new ArrayList<double[]>();
	private int point;
	private long beacon;
	private final ServerSocket server;
	private volatile Socket client;

	public SatelliteTerminal(File trackFile, int port) throws IOException
	{
		for (String line : Files.readAllLines(trackFile.toPath()))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && !line.startsWith("#"))
			{
				track.add(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
			}
		}
		params.put(0x00, new int[] { 0x13, 0x57, 0x11, 0x42 }); // ISN
		params.put(0x13, new int[] { 0, 0, 0, 0 }); // network: Tx and Rx on, flex messaging off
		params.put(0x42, new int[] { 0x00, 0x04, 0x81, 0x0F }); // RS232 options
		params.put(0x44, new int[] { 0, 0, 0, 0x03 }); // serial port mode: NMEA and received messages
		params.put(0x45, new int[] { 0, 0, 0, 0 }); // auto notifications 0 and 1
		params.put(0x46, new int[] { 0, 0, 0, 0 });
		params.put(0x47, new int[] { 0, 0, 0, 0 }); // Rx and Tx messages handling
		params.put(0x48, new int[] { 0, 0, 0, 0 });
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "SatelliteTerminal");
		t.setDaemon(true);
		t.start();
		Thread ticks = new Thread(new Runnable()
		{
			public void run()
			{
				tick();
			}
		}, "SatelliteTerminal ticks");
		ticks.setDaemon(true);
		ticks.start();
		log("listening on " + port);
	}

	public static void main(String[] args) throws Exception
	{
		SatelliteTerminal terminal = new SatelliteTerminal(new File("stubs/host/data/terminal-track.txt"), PORT);
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			terminal.command(line.trim());
		}
		Thread.currentThread().join();
	}

	public void command(String line) throws IOException
	{
		String[] w = line.split("\\s+", 3);
		if (w[0].equals("message"))
		{
			receive(line.substring(8));
		}
		else if (w[0].equals("warning"))
		{
			send(3, 0x37, text(line.substring(8)));
		}
		else if (w[0].equals("error"))
		{
			send(1, Integer.parseInt(w[1]), text(w.length > 2 ? w[2] : ""));
		}
		else if (w[0].equals("drop") && client != null)
		{
			log("dropping the connection");
			client.close();
		}
		else
		{
			log("unknown command " + line);
		}
	}

	/** A message received over the satellite: stored, and when the app is connected, reported to it. */
	public synchronized void receive(String text) throws IOException
	{
		int serial = nextRx++ & 0xFFFF;
		log("received message " + serial + ": " + text);
		rx.put(serial, new Record(client == null ? 5 : 1, text));
		if (client != null)
		{
			send(3, 0x32, serial >> 8, serial & 0xFF, 0, 1);
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				Socket s = server.accept();
				log("app connected");
				client = s;
				txCount = 0;
				rxCount = 0;
				send(3, 0x29);
				beacon = System.currentTimeMillis();
				serve(s);
			}
			catch (IOException e)
			{
				log("connection ended: " + e.getMessage());
			}
			client = null;
		}
	}

	private void serve(Socket s) throws IOException
	{
		InputStream in = new BufferedInputStream(s.getInputStream());
		int b;
		while ((b = in.read()) != -1)
		{
			if (b != 0x01)
			{
				continue;
			}
			int prefix = in.read();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((b = in.read()) != 0x04 && b != -1)
			{
				body.write(b == 0x10 ? in.read() - 0x20 : b);
			}
			byte[] f = body.toByteArray();
			int[] d = new int[f.length];
			for (int i = 0; i < f.length; i++)
			{
				d[i] = f[i] & 0xFF;
			}
			if (prefix == 0x02 && d.length == 3)
			{
				log((d[0] == 7 ? "duress poll " : "position report poll ") + hex(d));
			}
			else if (prefix == 0x03)
			{
				frame(d);
			}
			else
			{
				log("unknown bytes " + prefix + " " + hex(d));
			}
		}
		log("app disconnected");
	}

	private synchronized void frame(int[] f) throws IOException
	{
		int sum = 0x03;
		for (int i = 0; i < f.length - 2; i++)
		{
			sum += f[i];
		}
		int len = f.length < 7 ? -1 : f[0] << 8 | f[1];
		if (len != f.length - 4 || 0xFFFF - sum != (f[f.length - 2] << 8 | f[f.length - 1]))
		{
			log("bad frame " + hex(f));
			send(1, 1, text("Bad length or checksum"));
			return;
		}
		int[] d = new int[len];
		System.arraycopy(f, 2, d, 0, len);
		rxCount = (rxCount + 1) & 0xF;
		int request = (d[0] & 0x0F) << 8 | d[1];
		switch (request)
		{
			case 0x04C0:
				if (d[4] == password[0] && d[5] == password[1] && d[6] == password[2] && d[7] == password[3])
				{
					log("access level 2 set");
					send(4, 0x00, 2);
				}
				else
				{
					log("access refused for password " + hex(d));
					send(1, 8, 0);
				}
				break;
			case 0x04C6:
				params.put(d[3], new int[] { d[4], d[5], d[6], d[7] });
				log("parameter " + Integer.toHexString(d[3]) + " set to " + hex(params.get(d[3])));
			case 0x0486:
				int[] v = params.get(d[3]);
				if (v == null)
				{
					send(1, 5, text("No parameter " + d[3]));
				}
				else
				{
					send(4, 0x06, d[3], v[0], v[1], v[2], v[3]);
				}
				break;
			case 0x0382:
				send(3, 0x02, 0x01, 0x02, 0x20); // boot firmware 258, DMR-800
				break;
			case 0x0380:
				send(3, 0x00, 1, 2034 >> 8, 2034 & 0xFF); // API 1, firmware 2.03.4
				break;
			case 0x038A:
				send(3, 0x0A, 0x10 | (millivolts > 15000 ? 0x04 : 0) | (millivolts < 11000 ? 0x02 : 0), millivolts >> 8, millivolts & 0xFF);
				break;
			case 0x0395:
				double lon = track.get(point)[1];
				int sat = 0;
				for (int i = 1; i < SATELLITES.length; i++)
				{
					sat = distance(SATELLITES[i], lon) < distance(SATELLITES[sat], lon) ? i : sat;
				}
				send(3, 0x15, sat, 0x06, 2 << 5 | (signal == 0 ? 1 : 0) << 3, signal, 2 << 6 | 7, 0x01, 0x2C, 1, 0x83);
				break;
			case 0x0394:
				send(3, 0x14, signal == 0 ? 0 : signal == 1 ? 1 : 2, (signal * 6 * 16) >> 8, (signal * 6 * 16) & 0xFF, 2);
				break;
			case 0x0391:
				send(3, 0x11, 0, 0x40);
				break;
			case 0x0390:
				send(3, 0x10, 4, 3, 1);
				break;
			case 0x05C0:
			case 0x05C1:
				Map<Integer, Record> db = request == 0x05C0 ? tx : rx;
				int at = request == 0x05C0 ? 4 : 5;
				List<Integer> serials = new ArrayList<Integer>(db.keySet());
				int current = serials.isEmpty() ? 0 : serials.get((d[at] << 8 | d[at + 1]) == 0 ? 0 : serials.size() - 1);
				if (request == 0x05C0)
				{
					send(5, 0x00, 0x1F, current >> 8, current & 0xFF, 0, serials.size());
				}
				else
				{
					send(5, 0x01, 0x1F, 0x17, current >> 8, current & 0xFF, 0, serials.size());
				}
				break;
			case 0x0586:
				report(true, d[3] << 8 | d[4]);
				break;
			case 0x0587:
				report(false, d[3] << 8 | d[4]);
				break;
			case 0x0545:
				int serial = d[3] << 8 | d[4];
				log(rx.remove(serial) == null ? "no received message " + serial + " to remove" : "removed received message " + serial);
				break;
			case 0x0542:
				userMessage(d);
				break;
			default:
				log("unrecognized " + hex(d));
				send(1, 3, text("Unrecognized message type " + Integer.toHexString(request)));
		}
	}

	/** A user message: 18 header bytes (20 for a flex message), the character count, the characters. */
	private void userMessage(int[] d) throws IOException
	{
		int count = d[3 + 18] == d.length - 22 ? 3 + 18 : 3 + 20;
		StringBuilder sb = new StringBuilder();
		for (int i = count + 1; i < d.length; i++)
		{
			sb.append((char) d[i]);
		}
		int max = (params.get(0x13)[3] & 0x4) != 0 ? 192 : 23;
		if (sb.length() != d[count] || sb.length() > max)
		{
			log("user message refused (" + sb.length() + " characters, at most " + max + "): " + sb);
			send(1, 11, 1, 2, 0, 0);
			return;
		}
		int serial = nextTx++ & 0xFFFF;
		log("user message " + serial + ": " + sb);
		tx.put(serial, new Record(2, sb.toString()));
		send(3, 0x33, serial >> 8, serial & 0xFF, 0, 2);
	}

	/** Reports a stored message; a message in process is then sent, one being received completed. */
	private void report(boolean outgoing, int serial) throws IOException
	{
		Record r = (outgoing ? tx : rx).get(serial);
		if (r == null)
		{
			log("no " + (outgoing ? "Tx" : "Rx") + " message " + serial);
			send(1, 11, outgoing ? 1 : 0, 3, 0, 0);
			return;
		}
		int[] body = text(r.text);
		int[] p;
		if (outgoing)
		{
			p = new int[22 + body.length - 1];
			p[7 - 3] = 0x31; // parameter map: message control, destination, descriptor
			p[8 - 3] = 0x10; // message control: immediate send
			p[24 - 3] = body.length - 1;
			System.arraycopy(body, 0, p, 25 - 3, body.length - 1);
		}
		else
		{
			p = new int[13 + body.length - 1];
			long secs = System.currentTimeMillis() / 1000;
			for (int i = 0; i < 4; i++)
			{
				p[7 - 3 + i] = (int) (secs >> (24 - 8 * i)) & 0xFF;
			}
			p[11 - 3] = 0x01; // body and length
			p[14 - 3] = (body.length - 1) >> 8;
			p[15 - 3] = (body.length - 1) & 0xFF;
			System.arraycopy(body, 0, p, 16 - 3, body.length - 1);
		}
		p[0] = serial >> 8;
		p[1] = serial & 0xFF;
		p[2] = r.state;
		send(5, outgoing ? 0x06 : 0x07, p);
		if (outgoing && r.state == 2)
		{
			send(3, 0x11, 4, 0x22); // transmitting an unreserved burst
			send(3, 0x24, 3, serial >> 8, serial & 0xFF);
			send(3, 0x11, 0, 0x40);
			send(3, 0x33, serial >> 8, serial & 0xFF, 2, 5);
			tx.remove(serial);
			log("sent message " + serial);
		}
		else if (!outgoing && r.state == 1)
		{
			r.state = 5;
			send(3, 0x32, serial >> 8, serial & 0xFF, 1, 5);
		}
	}

	/** One frame to the app; nothing when no app is connected. */
	public synchronized void send(int cls, int type, int... payload) throws IOException
	{
		Socket s = client;
		if (s == null)
		{
			return;
		}
		int[] raw = new int[6 + payload.length];
		raw[0] = 0x03;
		raw[1] = (3 + payload.length) >> 8;
		raw[2] = (3 + payload.length) & 0xFF;
		raw[3] = 0x10 | cls;
		raw[4] = type;
		raw[5] = rxCount << 4 | txCount;
		txCount = (txCount + 1) & 0xF;
		System.arraycopy(payload, 0, raw, 6, payload.length);
		int sum = 0;
		for (int b : raw)
		{
			sum += b;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		for (int b : concat(raw, (0xFFFF - sum) >> 8, (0xFFFF - sum) & 0xFF))
		{
			if (b == 0x01 || b == 0x04 || b == 0x10 || b == 0x11 || b == 0x13)
			{
				out.write(0x10);
				b += 0x20;
			}
			out.write(b);
		}
		out.write(0x04);
		write(s, out.toByteArray());
	}

	private synchronized void write(Socket s, byte[] bytes)
	{
		try
		{
			OutputStream out = s.getOutputStream();
			out.write(bytes);
			out.flush();
		}
		catch (IOException e)
		{
			log("write failed: " + e.getMessage());
		}
	}

	/** Once a second: the NMEA of the next track point while NMEA is on, and the 50 s beacon. */
	private void tick()
	{
		while (true)
		{
			try
			{
				Thread.sleep(1000);
				Socket s = client;
				if (s == null)
				{
					continue;
				}
				if (System.currentTimeMillis() - beacon > 50000)
				{
					beacon = System.currentTimeMillis();
					send(3, 0x29);
				}
				if ((params.get(0x44)[3] & 0x2) != 0)
				{
					write(s, nmea().getBytes("US-ASCII"));
				}
			}
			catch (Exception e)
			{
				log("tick: " + e);
			}
		}
	}

	private String nmea()
	{
		double[] from = track.get(point);
		point = (point + 1) % track.size();
		double[] to = track.get(point);
		double north = (to[0] - from[0]) * 60;
		double east = (to[1] - from[1]) * 60 * Math.cos(Math.toRadians(from[0]));
		double knots = Math.sqrt(north * north + east * east) * 3600;
		double course = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String time = String.format(Locale.US, "%1$tH%1$tM%1$tS.00", now);
		String date = String.format(Locale.US, "%1$td%1$tm%1$ty", now);
		String pos = angle(to[0], 2, "N", "S") + "," + angle(to[1], 3, "E", "W");
		StringBuilder fix = new StringBuilder();
		StringBuilder view = new StringBuilder();
		for (int i = 0; i < 12; i++)
		{
			fix.append(i < GPS.length ? String.format(Locale.US, "%02d,", GPS[i][0]) : ",");
		}
		for (int[] g : GPS)
		{
			view.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", g[0], g[1], g[2], g[3]));
		}
		return sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,,A", time, pos, knots, course, date))
				+ sentence(String.format(Locale.US, "GPGGA,%s,%s,1,%02d,0.9,%.1f,M,0.0,M,,", time, pos, GPS.length, to[2]))
				+ sentence("GPGSA,A,3," + fix + "1.8,0.9,1.5")
				+ sentence(String.format(Locale.US, "GPGSV,1,1,%02d", GPS.length) + view);
	}

	/** Degrees as NMEA's ddmm.mmmm (dddmm.mmmm for longitudes) and hemisphere. */
	private static String angle(double deg, int digits, String plus, String minus)
	{
		double a = Math.abs(deg);
		int whole = (int) a;
		return String.format(Locale.US, "%0" + digits + "d%07.4f,%s", whole, (a - whole) * 60, deg < 0 ? minus : plus);
	}

	/** $, the text, * and its checksum (the XOR of its characters, upper-case hex). */
	static String sentence(String text)
	{
		int cs = 0;
		for (char c : text.toCharArray())
		{
			cs ^= c;
		}
		return String.format("$%s*%02X\r\n", text, cs);
	}

	private static double distance(double a, double b)
	{
		double d = Math.abs(a - b) % 360;
		return d > 180 ? 360 - d : d;
	}

	/** Text as bytes, zero-terminated. */
	private static int[] text(String s)
	{
		int[] t = new int[s.length() + 1];
		for (int i = 0; i < s.length(); i++)
		{
			t[i] = s.charAt(i) & 0xFF;
		}
		return t;
	}

	private static int[] concat(int[] a, int... b)
	{
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String hex(int[] d)
	{
		StringBuilder sb = new StringBuilder();
		for (int b : d)
		{
			sb.append(String.format("%02x ", b));
		}
		return sb.toString().trim();
	}

	void log(String what)
	{
		log.add(what);
		System.out.println("[terminal] " + what);
	}
}
