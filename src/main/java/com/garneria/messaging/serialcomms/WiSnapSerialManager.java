/*
 * Connects to a WiSnap adapter that joins this device's Wi-Fi hotspot and announces itself over
 * UDP. InitSerial switches off the Wi-Fi client and waits for the system to confirm, enables the
 * hotspot through reflection, and listens on UDP port 55555 for a 110-byte announcement. It then
 * takes the announcement's sender address and port as the TCP host before running the
 * TCPSerialManager connect. After an announcement, a static ConnectionMonitor thread keeps
 * receiving announcements and publishes the decoded RSSI, battery and IDs as status updates.
 * Disconnect stops the monitor, runs the TCP teardown and turns Wi-Fi back on if it was on before.
 */
package com.garneria.messaging.serialcomms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.StatusItem;
import com.garneria.messaging.terminal.Terminal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class WiSnapSerialManager extends TCPSerialManager
{
    // The superclass constructor starts the thread that runs InitSerial before this class's
    // field initializers run, so these are static or take the default value.
    private static Object blocker = new Object();
    /**
     * Set only when Wi-Fi was on at connect time and never cleared here, so from then on every
     * disconnect turns Wi-Fi on.
     */
    private boolean reEnableWifiOnDisconnect;
    /**
     * One monitor is shared by all instances; startMonitoring creates no second thread while it is
     * running.
     */
    private static ConnectionMonitor connMonitor = new ConnectionMonitor();

    /**
     * The superclass constructor has already started the connect thread, which may be posting its
     * own statuses by the time this empty adapter status goes out.
     */
    public WiSnapSerialManager(SerialReader reader)
    {
        super(reader);
        Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", new StatusItem(StatusItem.Type.WiSnapAdapterStatus));
    }

    @Override
    protected void InitSerial()
    {
        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Connecting, "", null);

        final WifiManager wifi = (WifiManager) MessagingService.instance.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled())
        {
            reEnableWifiOnDisconnect = true;
            adapterStatus("Disabling Wifi",StatusItem.Level.OK);
            // The receiver is registered and the request made while blocker is held. onReceive
            // must take the same lock to notify, and wait releases it, so a disabled event cannot
            // be lost between the request and the wait.
            synchronized (blocker)
            {
                BroadcastReceiver recv = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // Fires on every Wi-Fi state change; only the final disabled state wakes
                        // the waiter.
                        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED)
                        {
                            synchronized (blocker)
                            {
                                blocker.notify();
                            }
                        }
                    }
                };
                MessagingService.instance.registerReceiver(recv, new IntentFilter(
                        WifiManager.WIFI_STATE_CHANGED_ACTION));
                // A refused request sends no state change to wait for.
                if (wifi.setWifiEnabled(false))
                {
                    try { blocker.wait(); } catch (InterruptedException ex) { }
                }
                MessagingService.instance.unregisterReceiver(recv);
            }
        }

        // The hotspot methods are hidden, so they are looked up by reflection
        Method[] wmMethods = wifi.getClass().getDeclaredMethods();
        Method getConfigMethod = null;
        Method setWifiApEnabled = null;
        // Methods are matched by name only; if a name appears more than once, the last match is
        // kept.
        for (int i = 0; i < wmMethods.length; i++)
        {
            if (wmMethods[i].getName().compareTo("getWifiApConfiguration") == 0)
            {
                getConfigMethod = wmMethods[i];
            }
            else if (wmMethods[i].getName().compareTo("setWifiApEnabled") == 0)
            {
                setWifiApEnabled = wmMethods[i];
            }
        }

        // Both methods are needed; without them the hotspot step is skipped and the connect still
        // runs with whatever host is stored.
        if (!(getConfigMethod == null || setWifiApEnabled == null))
        {
            adapterStatus("Opening hotspot",StatusItem.Level.OK);
            try
            {
                WifiConfiguration wfConf = (WifiConfiguration)getConfigMethod.invoke(wifi, (Object[]) null);
                // Turning the hotspot off and then on with its current configuration restarts it;
                // reflection errors are ignored, and listening goes ahead anyway.
                setWifiApEnabled.invoke(wifi, new Object[] { wfConf, false });
                setWifiApEnabled.invoke(wifi, new Object[] { wfConf, true });
            }
            catch (IllegalArgumentException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }

            boolean gotRemoteIp = false;
            int counter = 0;
            // Up to 25 attempts of 10 s each, so about 250 s at most before giving up.
            while(!gotRemoteIp && counter < 25)
            {
                adapterStatus("Waiting for adapter to identify itself",StatusItem.Level.Warning);
                DatagramSocket socket = null;
                try
                {
                    socket = new DatagramSocket(55555);
                    socket.setReuseAddress(true);
                    socket.setSoTimeout(10000);
                    byte[] message = new byte[110];
                    DatagramPacket p = new DatagramPacket(message, message.length);
                    socket.receive(p);
                    // Only the length check can throw, and the buffer is always 110 bytes, so any
                    // packet that arrives ends the wait; the decoded properties are not used here.
                    ConnectionMonitor.decodeUDPPacket(message);
                    // The announcing packet's source address and port become the TCP host and port
                    // for the connect.
                    super.hostAddress = p.getAddress().getHostAddress();
                    super.hostPort = p.getPort();
                    gotRemoteIp = true;
                }
                catch (Exception e)
                {
                }
                finally
                {
                    counter++;
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
            }

            // With no announcement, hostAddress keeps its last value; if it is still empty, the
            // superclass connect falls back to the saved TCP preferences.
            if(!gotRemoteIp)
            {
                adapterStatus("Unable to identify WiSnap Adapter data connection",StatusItem.Level.Error);
                super.InitSerial();
            }
            else
            {
                // The monitor binds the same UDP port as the loop above, whose finally block has
                // already closed its socket.
                connMonitor.startMonitoring();
                adapterStatus("Attempting to connect to adapter",StatusItem.Level.Warning);
                super.InitSerial();
            }
        }
        else
        {
            adapterStatus("Unable to open hotspot",StatusItem.Level.Error);
            super.InitSerial();
        }
    }

    @Override
    protected void DoTCPPortDisconnect()
    {
        connMonitor.stopMonitoring();
        super.DoTCPPortDisconnect();
        adapterStatus("Disconnected",StatusItem.Level.Error);
        // Restores the Wi-Fi client only if InitSerial ever found it switched on.
        if (reEnableWifiOnDisconnect)
        {
            ((WifiManager)MessagingService.instance.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        }
    }

    /**
     * Background listener for adapter announcements. Each pass binds port 55555 anew, waits up to
     * 10 s, decodes and publishes one packet, and closes the socket. Timeouts and errors are
     * ignored, and the next pass starts while runMonitor is true.
     */
    private static class ConnectionMonitor implements Runnable
    {
        private Thread t;
        private boolean runMonitor = false;
        private DatagramSocket broadcast = null;
        /**
         * Starts a thread only when none is recorded or the flag is off, so repeated calls while
         * it runs create no second thread.
         */
        public void startMonitoring()
        {
            if(t == null || runMonitor == false)
            {
                runMonitor = true;
                t = new Thread(this);
                t.setName("Connection Monitor");
                t.start();
            }
        }

        /**
         * Closing the socket makes a blocked receive throw, and clearing the flag stops the loop
         * after that pass.
         */
        public void stopMonitoring()
        {
            if (broadcast != null)
            {
                broadcast.close();
                broadcast = null;
            }
            runMonitor = false;
            t = null;
        }

        @Override
        public void run()
        {
            while(runMonitor)
            {
                try
                {
                    broadcast = new DatagramSocket(55555);
                    broadcast.setReuseAddress(true);
                    broadcast.setSoTimeout(10000);
                    byte[] message = new byte[110];
                    DatagramPacket p = new DatagramPacket(message, message.length);
                    broadcast.receive(p);
                    WiSnapProperties props = decodeUDPPacket(message);
                    adapterProperties(props);
                }
                catch (Exception e)
                {
                }
                finally
                {

                    if (broadcast != null)
                    {
                        broadcast.close();
                        broadcast = null;
                    }
                }
            }
        }

        /**
         * Fields as read here: bytes 0–5 MAC, 6 channel, 7 RSSI, 14–15 battery, 32–57 version
         * text, 60–91 device ID; all other bytes are ignored. Throws for any array whose length is
         * not 110.
         */
        public static WiSnapProperties decodeUDPPacket(byte[] packetData) throws Exception
        {
            if (packetData.length != 110)
            {
                throw new Exception("Data of size " + packetData.length + " expecting 110");
            }

            WiSnapProperties props = new WiSnapProperties();
            byte[] macBytes = new byte[6];
            System.arraycopy(packetData, 0, macBytes, 0, 6);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 6; i++)
            {
                // Each byte becomes two hex digits, which are uppercased below: bytes 0x0a and
                // 0xbc give 0ABC.
                sb.append(String.format("%02x", macBytes[i] & 0xFF));
            }
            props.macAddress = sb.toString().toUpperCase();
            props.channel = packetData[6] & 0xFF;
            props.rssi = packetData[7] & 0xFF;
            // Big-endian unsigned 16-bit value: bytes 0x0C and 0xE4 give 12*256 + 228 = 3300,
            // shown as mV.
            props.batteryVoltage = (packetData[14] & 0xFF) * 256 + (packetData[15] & 0xFF);
            byte[] versionInfoBytes = new byte[32];
            // Only 26 bytes are copied into the 32-byte array, so the last 6 stay zero and the
            // version text has at most 26 characters.
            System.arraycopy(packetData, 32, versionInfoBytes, 0, 26);
            StringBuffer versionBuf = new StringBuffer();
            for (int i = 0; i < versionInfoBytes.length; i++)
            {
                // Each byte maps to one char from 0 to 255; reading stops at the first NUL.
                char c = (char)(versionInfoBytes[i] & 0xFF);
                if (c != '\0')
                {
                    versionBuf.append(c);
                }
                else
                {
                    break;
                }
            }
            props.versionInfo = versionBuf.toString();
            byte[] deviceIDBytes = new byte[32];
            // The ID field uses all 32 bytes, so an ID with no NUL in it is 32 characters long.
            System.arraycopy(packetData, 60, deviceIDBytes, 0, 32);
            StringBuffer deviceIdBuf = new StringBuffer();
            for (int i = 0; i < deviceIDBytes.length; i++)
            {
                char c = (char)(deviceIDBytes[i] & 0xFF);
                if (c != '\0')
                {
                    deviceIdBuf.append(c);
                }
                else
                {
                    break;
                }
            }
            props.deviceID = deviceIdBuf.toString();
            return props;
        }
    }

    /**
     * Plain holder for one decoded announcement; the numbers are the unsigned byte or 16-bit
     * values as decoded.
     */
    private static class WiSnapProperties
    {
        public String macAddress;
        public String deviceID;
        public String versionInfo;
        public int channel;
        public int rssi;
        public int batteryVoltage;
    }

    /**
     * Builds a status such as RSSI 200 - Battery (3300mV), puts the full fields in the
     * description, and broadcasts it as an OK status update.
     */
    private static void adapterProperties(WiSnapProperties props)
    {
        StatusItem status = new StatusItem(StatusItem.Type.WiSnapAdapterStatus);
        status.SetStatusLevel(StatusItem.Level.OK);

        StringBuffer sb = new StringBuffer();
        sb.append("RSSI ");
        sb.append(props.rssi);
        sb.append(" - Battery (");
        sb.append(props.batteryVoltage);
        sb.append("mV)");
        status.SetShortText(sb.toString());

        status.AppendValueToDescription("Adapter ID", props.deviceID);
        status.AppendValueToDescription("RSSI", props.rssi);
        status.AppendValueToDescription("Battery Voltage", props.batteryVoltage, "mV");
        // Channel 0 is shown as Auto-discover rather than as a number.
        if (props.channel != 0)
        {
            status.AppendValueToDescription("Channel", props.channel);
        }
        else
        {
            status.AppendValueToDescription("Channel", "Auto-discover");
        }
        status.AppendValueToDescription("MAC Address", props.macAddress);
        status.AppendValueToDescription("Version", props.versionInfo);
        Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", status);
    }

    /**
     * Posts one progress step of the connect sequence, using the same text as both the short text
     * and the Status entry.
     */
    private static void adapterStatus(String statusText, StatusItem.Level level)
    {
        StatusItem status = new StatusItem(StatusItem.Type.WiSnapAdapterStatus);
        status.SetShortText(statusText);
        status.AppendValueToDescription("Status", statusText);
        status.SetStatusLevel(level);
        Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.StatusUpdated, "", status);
    }
}
