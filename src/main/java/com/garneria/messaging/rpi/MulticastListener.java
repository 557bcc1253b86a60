/*
 * Discovers a peer's IPv4 address over UDP, then runs a GpioTcp session with it, and repeats until
 * active is cleared. Each pass of run() may first switch on the Wi-Fi hotspot through reflection
 * when Config.enableAccessPoint is set. doConnection() then waits on port 4991 for a four-byte
 * datagram, publishes the address and opens TCP port 4997. GpioTcp.activate() runs on this thread
 * and blocks until that connection ends, so the next discovery starts only afterwards. The UDP
 * socket and the TCP session are static and shared by every instance.
 */
package com.garneria.messaging.rpi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.util.Log;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.Preferences;
import com.garneria.trackingcore.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class MulticastListener extends Thread {
	private static final int AP_STATE_FAILED = 14;
	private static final int AP_STATE_ENABLED = 13;
	private static final int AP_STATE_ENABLING = 12;
	private static final int AP_STATE_DISABLED = 11;
	private static final int AP_STATE_DISABLING = 10;
	private static final String TAG = "GpioTcp";
	private final int PACKET_LENGTH = 4;
	public final int ctPort = 4997;
	public static boolean useHotSpot = false;
	private Object blocker;
	private static boolean isAPSetup = false;

	private static GpioTcp tcp = null;
	private static DatagramSocket socket;
	public boolean active = true;

	WifiManager wifi;

	private InetAddress piAddr;

	public final int broadcastPort = 4991;

	public MulticastListener() {
		wifi = (WifiManager) MessagingService.instance.getSystemService(Context.WIFI_SERVICE);
		setName("MultiCastListener");
	}

	public InetAddress getPiAddress() {
		return piAddr;
	}

	/**
	 * Also saves the text form to Preferences and sends the address as a sticky broadcast, so
	 * receivers registered later still get the latest one.
	 */
	public void setPiAddress(InetAddress piAddr) {
		this.piAddr = piAddr;
		Preferences.piAddr = piAddr.getHostAddress();
		Intent piAddrIntent = new Intent();
		piAddrIntent.setAction("PI_ADDR_UPDATE");
		piAddrIntent.putExtra("com.garneria.messaging.rpi.MulticastListener.PI_ADDR", piAddr);
		MessagingService.instance.sendStickyBroadcast(piAddrIntent);
	}

	public void shutdown() {
		// Closing the socket ends a receive still waiting for the Pi.
		if (socket != null)
			socket.close();
		if (tcp != null) {
			tcp.shutdown();
			try {
				tcp.join();
			} catch (InterruptedException e) {
				Log.i("MARTA", "Shutting down TCP Thread");
			}
		}
	}

	@Override
	public void run() {
		Log.v(TAG, "Starting MulticastListener");
		// Hotspot state is read once here; later passes recheck it only through the else-if below.
		isAPSetup = checkIsHotspot();
		while (active) {

			if (Config.enableAccessPoint && !isAPSetup) {
				setupHotspot();
			} else if (Config.enableAccessPoint && !checkIsHotspot()) {
				isAPSetup = false;
				setupHotspot();
			}
			doConnection();
		}
		socket.close();
		return;

	}

	public void doConnection() {

		MulticastLock ml = null;
		try {
			// UDP
			try {
				DatagramPacket dp = null;

				byte[] recData = new byte[PACKET_LENGTH];
				// Lets this device receive multicast packets over Wi-Fi while it waits; the
				// finally block releases it.
				ml = wifi.createMulticastLock("just some tag text");
				ml.acquire();

				while (dp == null && active) {
					// DatagramSocket.isConnected is true only after connect(), which is not called
					// here, so each pass binds a new socket; a socket whose receive failed was
					// already closed in the catch.
					if (socket == null || !socket.isConnected()) {
						Log.i("MARTA", "Trying to make a new socket oh yeh");
						wifi.getConnectionInfo().getIpAddress();

						socket = new DatagramSocket(broadcastPort, InetAddress.getByName("0.0.0.0"));
						socket.setReuseAddress(true);
					}
					dp = new DatagramPacket(recData, recData.length);
					try {
						// Blocks until a datagram arrives or the socket is closed, as shutdown()
						// does; on failure the socket is closed and the loop retries while active.
						socket.receive(dp);
					} catch (IOException ioex) {
						System.out.println("Receiver:  IO Exception:  " + ioex.getMessage());
						dp = null;
						socket.close();
					}
				}
				// dp is null only when active was cleared before a packet came in.
				if (dp == null)
					return;

				// Each mask undoes sign extension, so byte -64 becomes 192.
				int ipq1 = recData[0] & 0xff;
				int ipq2 = recData[1] & 0xff;
				int ipq3 = recData[2] & 0xff;
				int ipq4 = recData[3] & 0xff;
				System.out.println(ipq1 + "." + ipq2 + "." + ipq3 + "." + ipq4 + " Length: " + recData.length);

				if (recData.length == PACKET_LENGTH) // We have received an IP
														// address
				{
					// Frees port 4991 so the next pass can bind it again.
					socket.close();
				}
				setPiAddress(InetAddress.getByAddress(recData));

				// The previous client has lost its connection; shutting it down closes its socket.
				if (tcp != null)
					tcp.shutdown();
				// Opens TCP to the announced address; activate() then holds this thread until the
				// session drops.
				tcp = new GpioTcp(new Socket(piAddr, ctPort));
				tcp.activate();

			} catch (Exception e) {
				e.printStackTrace();

			}
		} finally {

			if (ml != null) {
				ml.release();
			}
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address whose text contains the prefix checked below, or
	 * null when none matches or the enumeration throws.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					System.out.println("ip1--:" + inetAddress);
					System.out.println("ip2--:" + inetAddress.getHostAddress());

					// for getting IPV4 format
					if (!inetAddress.isLoopbackAddress()) {

						String ip = "";
						String iptoSplit = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(iptoSplit)) {
							ip = inetAddress.getHostAddress().toString();
							System.out.println("ip---::" + ip);
							if (ip.contains("192.168.")) {
								return iptoSplit;
							}
						}

					}

				}
			}
		} catch (Exception e) {
			Log.e("IP Address", e.toString());
		}
		return null;

	}

	/**
	 * Calls the hidden getWifiApState through reflection; enabling and enabled count as on, and
	 * any other value or reflection failure counts as off.
	 */
	public boolean checkIsHotspot() {
		try {
			Method method = wifi.getClass().getDeclaredMethod("getWifiApState");
			method.setAccessible(true);

			int actualState = (Integer) method.invoke(wifi, (Object[]) null);
			switch (actualState) {
			case AP_STATE_ENABLING:
			case AP_STATE_ENABLED:
				return true;
			case AP_STATE_DISABLING:
			case AP_STATE_DISABLED:
			case AP_STATE_FAILED:
				return false;
			}

		} catch (NoSuchMethodException nse) {
			Log.e(TAG, "CheckIsHotSpot: NoSuchMethod", nse);
		} catch (InvocationTargetException ite) {
			Log.e(TAG, "CheckIsHotSpot: InvocationTargetException", ite);
		} catch (IllegalAccessException iae) {
			Log.e(TAG, "CheckIsHotSpot: IllegalAccessException", iae);
		}

		return false;
	}

	/**
	 * Turns client Wi-Fi off first, then calls the hidden setWifiApEnabled with a null
	 * configuration; isAPSetup is set only when that call does not throw.
	 */
	public void setupHotspot() {
		WifiConfiguration wifi_configuration = null;
		wifi.setWifiEnabled(false);

		try {
			Method method;
			method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifi, wifi_configuration, true);
			isAPSetup = true;

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
