/*
 * Keeps a TCP socket connection open as a byte stream and hands each incoming chunk to a
 * SerialReader. The constructor starts a control thread whose run loop acts on serialState: it
 * connects when Disconnected, drains the inbound queue when Connected, and tears down when Reset.
 * Each successful connect starts a receiver thread, which turns socket bytes into unsigned ints
 * and queues them under queueLock. It also starts a port-check thread, which sends connection
 * checks and calls Reset when no data has arrived for too long. Reset only changes the state, so
 * all teardown and reconnecting happen on the control thread.
 */
package com.garneria.messaging.serialcomms;

import android.util.Log;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.terminal.dmr.DMRTerminal;
import com.garneria.messaging.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Subclasses can set hostAddress and hostPort, or override InitSerial and DoTCPPortDisconnect, and
 * still call these versions to do the socket work.
 */
public class TCPSerialManager extends DataManager implements Runnable
{

    /**
     * Steps of the connection check; CheckIsConnected advances it once per port-check tick.
     */
    private enum SerialCheckState
    {
        MakeRequest,
        ReceiveResponse,
        Idle
    }

    private SerialCheckState checkState = SerialCheckState.Idle;
    private String resetReason = "N/A";

    /**
     * The threads, socket and streams are static, so every instance of this class shares one set,
     * and a new connection replaces the previous one's.
     */
    private static Thread me;
    private static Thread receivedData;
    private static Thread checkPort;
    private static int currentRetryTime = 0;
    protected static Socket TCPSocket = null;
    private static InputStream inData;
    private static DataOutputStream outData;

    /**
     * Guards readData between the receiver thread that adds to it and the control thread that
     * polls it.
     */
    private Object queueLock;
    private Object streamLock;

    public SerialReader reader;

    /**
     * An empty address or a port of -1 means the target is not yet known, and
     * establishSocketConnection then loads both from the saved preferences; once set, they are
     * kept for every later reconnect.
     */
    protected String hostAddress = "";
    protected int hostPort = -1;

    public TCPSerialManager(SerialReader reader)
    {
        this.reader = reader;

        queueLock = new Object();
        streamLock = new Object();

        checkState = SerialCheckState.Idle;

        me = new Thread(this);
        me.setName("TCPSerialManager");
        me.start();
    }

    @Override
    public void run()
    {
        MessagingService.hooks.DebugMessage("TCPSerialManager has started up.");

        try
        {
            // Each pass handles one state; Reset ends in Disconnected, so the pass after it
            // reconnects.
            while (!isShuttingDown)
            {
                switch (serialState)
                {
                    case Disconnected:
                        MessagingService.hooks.DebugMessage("Connecting TCP Socket");
                        if (!isShuttingDown)
                        {
                            InitSerial();

                            // A failed connect leaves the state at Disconnected, so the connect is
                            // retried about every five seconds.
                            if (serialState != SerialState.Connected)
                            {
                                Thread.sleep(5000);
                            }
                        }
                        break;

                    case Connected:
                        // This is now where the Service reads the data and passes it on to the reader

                        next = GetStoreData();

                        // GetStoreData returns null when the queue is empty; the 100 ms sleep then
                        // keeps the loop from spinning while no data is waiting.
                        if (next != null && reader != null)
                        {
                            reader.SerialDataRead(next);
                        } else
                        {
                            try
                            {
                                Thread.sleep(100);
                            } catch (InterruptedException ie)
                            {
                            }
                        }
                        next = null;
                        break;

                    // Teardown runs here on the control thread rather than inside Reset, so it
                    // never overlaps another pass.
                    case Reset:
                        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnecting, "", null);
                        MessagingService.hooks.DebugMessage("Resetting TCP connection");
                        DoTCPPortDisconnect();
                        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnected, "", null);
                        break;
                }
            }
        } catch (Exception e)
        {
            // The catch is outside the while loop, so any exception that escapes a pass ends this
            // thread, and with it all reconnecting, once the trace is logged.
            MessagingService.hooks.ErrorMessage("Error in TCPSerialManager Thread", e);
            MessagingService.hooks.ErrorMessage("Stack Trace:");
            for (StackTraceElement trace : e.getStackTrace())
            {
                MessagingService.hooks.ErrorMessage(trace.getLineNumber() + ": " + trace.getFileName() + ": " + trace.getMethodName());
            }
        }
    }

    /**
     * Chunk being handed over in the Connected case; cleared after each pass.
     */
    private int[] next;

    /**
     * Always replaces TCPSocket with a new unconnected socket. When the port is unknown or the
     * address contains N/A it returns without connecting, and InitSerial then fails at
     * getInputStream, which throws on an unconnected socket.
     */
    protected void establishSocketConnection() throws IOException
    {
        TCPSocket = new Socket();

        if(hostAddress.equals("") || hostPort == -1)
        {
            hostAddress = MessagingService.instance.prefs.getTCPHostIP();
            // If reading the port fails, it stays -1, and that skips the connect below.
            try
            {
                hostPort = MessagingService.instance.prefs.getTCPPort();
            }
            catch(Exception ex)
            {
            }
        }

        if (hostPort > -1 && !hostAddress.contains("N/A"))
        {
            InetSocketAddress connInfo = new InetSocketAddress(hostAddress, hostPort);
            System.err.println("hostAddress: " + hostAddress + ", hostPort: " + hostPort);

            Log.w("STM-DEV", "me.getID(): " + me.getId());

            // Blocks the control thread for up to 8000 ms; a refusal or a timeout throws up to
            // InitSerial.
            TCPSocket.connect(connInfo, 8000);
        }
    }

    /**
     * Connects and starts both worker threads. Any failure is logged and leaves serialState
     * unchanged, so run retries after its sleep.
     */
    protected void InitSerial()
    {
        try
        {
            MessagingService.hooks.DebugMessage("InitSerial TCP Socket Init");
            reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Connecting, "", null);

            establishSocketConnection();

            inData = TCPSocket.getInputStream();
            outData = new DataOutputStream(TCPSocket.getOutputStream());

            // Set before the workers start, because PortCheck loops only while the state is
            // Connected and DataReceivedRunner waits for it.
            serialState = SerialState.Connected;

            // PortCheck and DataReceivedRunner are used only as Runnables; a Thread can be started
            // only once, so wrapping them in new Thread objects lets them run again on every
            // reconnect.
            receivedData = new Thread(DataReceivedRunner);
            receivedData.setName("DataReceivedRunner");

            checkPort = new Thread(PortCheck);
            checkPort.setName("PortCheck");

            // Starts the silence timer at connect time, so the first ReceiveResponse check
            // measures from here and not from an old value.
            lastUpdate = System.currentTimeMillis();

            receivedData.start();
            checkPort.start();

            // DMR terminals are only reported as connected once their config is ready
            if (Terminal.GetInstance().ImplementationName().contains("DMR") && DMRTerminal.config.Ready())
            {
                Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.Connected, "", null);
            }

            MessagingService.hooks.DebugMessage("InitSerial TCP Socket Init Completed");

            lastUpdate = System.currentTimeMillis();

        } catch (Exception e)
        {
            MessagingService.hooks.ErrorMessage("InitSerial Error Initialising TCP Socket", e);
            e.printStackTrace();
        }
    }

    /**
     * Tears down the connection and ends in Disconnected. If a worker thread was never created,
     * the interrupt throws and is logged, and the socket cleanup still runs.
     */
    protected void DoTCPPortDisconnect()
    {
        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnecting, "", null);
        MessagingService.hooks.DebugMessage("Disconnecting TCPSerialManager");
        // First close off any Threads...
        try
        {
            // Firstly kill the data receiver...
            receivedData.interrupt();
            // Then kill the connection Checker Thread...
            checkPort.interrupt();

        } catch (Exception e)
        {
            // Catch Exception...
            MessagingService.hooks.ErrorMessage("Error disconnecting TCPSerialManager Threads.", e);
        }

        if (TCPSocket != null)
        {
            try
            {
                readData.clear();
                sendData.clear();
                // Closing the socket makes a blocked read in StoreData throw; the interrupt set
                // above then makes the receiver's next sleep throw, which ends its loop.
                TCPSocket.close();
                inData.close();
                outData.flush();
                outData.close();

            } catch (Exception e)
            {
                // Just catch any exceptions...
                MessagingService.hooks.ErrorMessage("Error disconnecting TCPSerialManager.", e);
            }
        }

        // Get rid of our possible Threads & Streams...
        // So we can re-open...
        receivedData = null;
        checkPort = null;

        // Clean up our Socket Stuff
        TCPSocket = null;
        inData = null;
        outData = null;

        MessagingService.hooks.DebugMessage("TCPSerialManager disconnected");

        // Lets run reconnect on its next pass.
        serialState = SerialState.Disconnected;
        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnected, "", null);
    }

    @Override
    public void ShutDown()
    {
        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnecting, "", null);
        MessagingService.hooks.DebugMessage("Shutting Down TCPSerialManager");
        // run checks this at the top of each pass, so the control loop ends after its current
        // step.
        isShuttingDown = true;

        // First close off any Threads...
        try
        {
            // Firstly kill the data receiver...
            receivedData.interrupt();
            // Then kill the connection Checker Thread...
            checkPort.interrupt();
            // Then kill the thred...
            me.interrupt();

            // An interrupt does not end a blocking read; closing the socket does.
            if (TCPSocket != null)
            {
                TCPSocket.close();
            }

            // The joins depend on the socket close above to unblock a pending read; the streams
            // are closed only after all three threads have ended.
            receivedData.join();
            checkPort.join();
            me.join();

            me = null;
            receivedData = null;
            checkPort = null;

        } catch (Exception e)
        {
            // Catch Exception...
            MessagingService.hooks.ErrorMessage("Error Closing TCPSerialManager Threads.", e);
        }

        if (TCPSocket != null)
        {
            try
            {
                readData.clear();
                sendData.clear();
                TCPSocket.close();
                inData.close();
                outData.flush();
                outData.close();

                TCPSocket = null;
                inData = null;
                outData = null;

            } catch (Exception e)
            {
                // Just catch any exceptions...
                MessagingService.hooks.ErrorMessage("Error Shutting Down TCPSerialManager.", e);
            }
        }

        MessagingService.hooks.DebugMessage("TCPSerialManager Shutdown");
        serialState = SerialState.Disconnected;

        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnected, "", null);
    }

    /**
     * Called every 8 s by PortCheck. First tick: Idle moves to MakeRequest, a check is sent, and
     * the state becomes ReceiveResponse. Each later tick tests lastUpdate, may call Reset, then
     * moves to MakeRequest and sends a fresh check. Recursion is at most two calls deep.
     */
    private void CheckIsConnected()
    {
        switch (checkState)
        {
            case Idle:
                checkState = SerialCheckState.MakeRequest;
                CheckIsConnected();
                break;

            case MakeRequest:
                checkState = SerialCheckState.ReceiveResponse;

                // Send a Connection Check...
                reader.SendConnectionCheck();
                break;

            case ReceiveResponse:
                // lastUpdate moves on any received bytes, not only on a reply to the check, so
                // steady traffic alone keeps the link up.
                if (Util.TimeSince(lastUpdate, 1) > 50)
                {
                    MessagingService.hooks.ErrorMessage("Failed to read from serial port");
                    Reset("Failed to read from serial port");
                }
                // A check is still sent after Reset, because Reset only marks the state;
                // PortCheck's loop then ends after its sleep, since the state is no longer
                // Connected.
                checkState = SerialCheckState.MakeRequest;
                CheckIsConnected();
                break;
        }
    }

    /**
     * Returns the oldest queued chunk, or null when the queue is empty.
     */
    private int[] GetStoreData()
    {
        synchronized (queueLock)
        {
            return readData.poll();
        }
    }

    /**
     * Runs on the receiver thread and blocks in read until data arrives, the stream ends or the
     * socket fails. Only a positive count is queued and refreshes lastUpdate; -1 at end of stream
     * stores nothing, so the port check resets later. Errors are logged and the caller loops
     * again.
     */
    private void StoreData()
    {
        try
        {
            // we have a BYTE oject from the stream...
            byte[] fakedata = new byte[512];
            int read = inData.read(fakedata);

            if(read > 0)
            {
                lastUpdate = System.currentTimeMillis();

                int[] realData = new int[read];

                // We need to convert these to unsigned DataBytes
                for (int i = 0; i < read; i++)
                {
                    // Java bytes are signed, so the mask maps them to 0–255: byte -1 (0xFF)
                    // becomes 255 and -128 becomes 128.
                    realData[i] = fakedata[i] & 0xFF;
                }

                synchronized (queueLock)
                {
                    readData.add(realData);
                }
            }
        } catch (Exception ex)
        {
            MessagingService.hooks.ErrorMessage("Failed to read from serial connection", ex);
        }
    }

    @Override
    public void WriteSerial(byte[] buffer)
    {
        try
        {
            if (serialState == SerialState.Connected && outData != null)
            {
                MessagingService.hooks.LogOutgoingSerial(Util.ToHexString(buffer));

                outData.write(buffer);
                outData.flush();
            }
        } catch (Exception e)
        {
            Reset("Failed to write to serial port");
        }
    }

    /**
     * Time in ms of the last received data or connect, written by the receiver and InitSerial and
     * read by CheckIsConnected.
     */
    private long lastUpdate;

    @Override
    public void Reset(String reason)
    {
        MessagingService.hooks.ErrorMessage("In Reset: " + reason);
        resetReason = reason;
        // Once we're finished setup to reset the port in the next cycle...
        serialState = SerialState.Reset;
    }

    /**
     * Loops while the state is Connected, calling CheckIsConnected and then sleeping 8000 ms, so
     * the first check goes out at connect time. An interrupt from disconnect ends it through the
     * sleep's exception, which is logged.
     */
    private Thread PortCheck = new Thread()
    {
        public void run()
        {
            try{
                while (serialState == SerialState.Connected)
                {
                    CheckIsConnected();
                    Thread.sleep(8000);
                }
            }
            catch(Exception ex)
            {
                MessagingService.hooks.ErrorMessage("Exception in portcheck", ex);
            }

        }
    };

    // This is the Thread for receiving data via the TCP Serial Connection!
    private Thread DataReceivedRunner = new Thread()
    {
        public void run()
        {
            MessagingService.hooks.DebugMessage("DataReceiver is now starting");

            try
            {
                // InitSerial sets Connected before starting this thread, so this wait is normally
                // skipped.
                while (serialState != SerialState.Connected)
                {
                    MessagingService.hooks.ErrorMessage("Trying to read data but we are not connected");
                    Thread.sleep(1000);
                }

                // Ends once disconnect nulls the socket, or when a pending interrupt makes the
                // sleep throw.
                while (TCPSocket != null)
                {
                    StoreData();
                    Thread.sleep(10);
                }
            } catch (Exception e)
            {
                MessagingService.hooks.ErrorMessage("Failed to read from the serial connetion", e);
            }
        }
    };

    // Queue of data received via serial, polled and filled under queueLock
    private Queue<int[]> readData = new LinkedList<int[]>();

    // Queue for outgoing data
    private Queue<byte[]> sendData = new LinkedList<byte[]>();
}
