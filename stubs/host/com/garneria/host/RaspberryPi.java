package com.garneria.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the Raspberry Pi GPIO box: while no app is connected it announces its IPv4 address
 * (4 bytes) by UDP to port 4991 every 2 s; on TCP 4997 it sends its pins on connect and on each
 * change, as 3-byte messages: head 0x80 with bit n set when data byte n is sent inverted (a data
 * byte never has bit 7 set), the pin bitmap, a spare byte. Bitmap bits 0, 2-7 are pins 7, 18, 16,
 * 15, 13, 12, 11. Logs what it sends and receives. Command: pin <n> on|off.
 */
public class RaspberryPi implements Runnable
{
	public static final int PORT = 4997;
	public static final int ANNOUNCE_PORT = 4991;
	private static final int[] PINS = { 7, -1, 18, 16, 15, 13, 12, 11 };

	private final InetAddress address = InetAddress.getByName("127.0.0.1");
	private final ServerSocket server;
	private volatile Socket client;
	private int pins;

	public RaspberryPi(int port) throws IOException
	{
		server = new ServerSocket(port, 5, address);
		Thread t = new Thread(this, "RaspberryPi");
		t.setDaemon(true);
		t.start();
		Thread announce = new Thread(new Runnable()
		{
			public void run()
			{
				announce();
			}
		}, "RaspberryPi announce");
		announce.setDaemon(true);
		announce.start();
		log("listening on " + port);
	}

	public static void main(String[] args) throws Exception
	{
		RaspberryPi pi = new RaspberryPi(PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			pi.command(line.trim());
		}
		Thread.currentThread().join();
	}

	public void command(String line)
	{
		String[] w = line.split("\\s+");
		if (w.length == 3 && w[0].equals("pin"))
		{
			pin(Integer.parseInt(w[1]), w[2].equals("on"));
		}
		else
		{
			log("unknown command " + line);
		}
	}

	public synchronized void pin(int pin, boolean on)
	{
		for (int bit = 0; bit < PINS.length; bit++)
		{
			if (PINS[bit] == pin)
			{
				pins = on ? pins | 1 << bit : pins & ~(1 << bit);
				log("pin " + pin + (on ? " on" : " off"));
				report();
				return;
			}
		}
		log("no pin " + pin);
	}

	private synchronized void report()
	{
		Socket s = client;
		if (s == null)
		{
			return;
		}
		int[] data = { pins, 0 };
		byte[] msg = new byte[3];
		msg[0] = (byte) 0x80;
		for (int i = 0; i < data.length; i++)
		{
			msg[i + 1] = (byte) ((data[i] & 0x80) != 0 ? ~data[i] : data[i]);
			msg[0] |= (data[i] & 0x80) != 0 ? 1 << i : 0;
		}
		try
		{
			OutputStream out = s.getOutputStream();
			out.write(msg);
			out.flush();
			log("sent pins " + Integer.toBinaryString(pins | 0x100).substring(1));
		}
		catch (IOException e)
		{
			log("write failed: " + e.getMessage());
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
				report();
				InputStream in = s.getInputStream();
				int b;
				while ((b = in.read()) != -1)
				{
					log("received " + b);
				}
			}
			catch (IOException e)
			{
				log("connection ended: " + e.getMessage());
			}
			client = null;
			log("app disconnected");
		}
	}

	private void announce()
	{
		try
		{
			DatagramSocket socket = new DatagramSocket();
			while (true)
			{
				if (client == null)
				{
					byte[] ip = address.getAddress();
					socket.send(new DatagramPacket(ip, ip.length, address, ANNOUNCE_PORT));
				}
				Thread.sleep(2000);
			}
		}
		catch (Exception e)
		{
			log("announce: " + e);
		}
	}

	static void log(String what)
	{
		System.out.println("[pi] " + what);
	}
}
