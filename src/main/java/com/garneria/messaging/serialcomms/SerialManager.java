/*
 * Keeps a Bluetooth RFCOMM link to the bonded device whose name matches the preferences, and
 * passes bytes between it and a SerialReader. One static run thread drives the state machine:
 * Disconnected calls InitSerial with a growing back-off, Connected drains the read queue into the
 * reader, and Reset tears the link down. Once the streams are up, InitSerial starts two more
 * threads. A reader thread copies incoming bytes into the queue under queueLock, and a check
 * thread sends probes every 10 seconds and resets the link when no data has arrived lately.
 * Socket, streams and device are static, so all instances share one link.
 */
package com.garneria.messaging.serialcomms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.messaging.util.Constants;
import com.garneria.messaging.util.Util;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class SerialManager extends DataManager implements Runnable
{
	private Thread receivedData;
	private Thread portCheck;
	/**
	 * Holds the chunk being delivered by run(); it is cleared after each pass.
	 */
	private int[] next;
	/**
	 * Time of the last successful read; CheckIsConnected compares against it to decide whether the
	 * link is dead.
	 */
	private long lastUpdate;
	/**
	 * Guards readData, which the reader thread fills and the run thread drains.
	 */
	private Object queueLock;
	private enum SerialCheckState {MakeRequest, ReceiveResponse, Idle};
	/**
	 * The state checked throughout this class is this enum and the static field below, not the
	 * ones declared in DataManager.
	 */
	public enum SerialState {Disconnected, Connected, Reset};
	private SerialCheckState checkState = SerialCheckState.Idle;
	private static final String TAG = "MESSAGING";
	private String resetReason = "N/A";
	
	//BT Dongle connection ref
	private static BluetoothAdapter myAdapter;
	private static BluetoothSocket mySocket;
	private static BluetoothDevice myDevice;
	
	private static InputStream inData;
	private static DataOutputStream outData;
	/**
	 * The single run thread. It is static, so a second instance made while it is alive does not
	 * start another one.
	 */
	private static Thread me;
	private SerialReader reader;
	
	public static SerialState serialState = SerialState.Disconnected;
	
	/**
	 * Set while WriteSerial is writing, so StoreData skips reading during that time.
	 */
	private boolean streamLock = false;
	private boolean looperPrepared = false;
	
	//If we will need to disable the BT device after disconnect
	private boolean disableBTOnDisconnect = false;
	
	/**
	 * Back-off delay in milliseconds between reconnect attempts. It is static and only ever raised
	 * in this code, so it carries across instances.
	 */
	private static int currentRetryTime = 0;
	/**
	 * Body for the reader thread. It waits in one-second steps for Connected, then polls StoreData
	 * every 10 ms until the terminal shuts down. An interrupt from disconnect or shutdown breaks
	 * the sleep and ends the thread through the catch.
	 */
	private Thread DataReceivedRunner = new Thread()
	{
		public void run()
		{
			try
			{
				while(serialState != SerialState.Connected)
				{
					Thread.sleep(1000);
				} 
				
				lastUpdate = System.currentTimeMillis();
				while(!Terminal.shuttingDown)
				{
					StoreData();
					Thread.sleep(10);
				}
			}
			catch(Exception e)
			{
				MessagingService.hooks.ErrorMessage("Failed to read from the serial connetion", e);
			}
		}
	};
	/**
	 * Body for the check thread. It runs CheckIsConnected every 10 seconds only while the state
	 * stays Connected, so a Reset also ends it at the next wake-up.
	 */
	private Thread PortCheck = new Thread()
	{
		public void run()
		{
			try
			{
			
				while(serialState == SerialState.Connected)
				{
					CheckIsConnected();
					Thread.sleep(10000);
				}
			}
			catch(Exception e)
			{
				MessagingService.hooks.ErrorMessage("Exception in portcheck", e);
			}
		}
	};
			
	/**
	 * Chunks read from the socket in arrival order; each is an array of values from 0 to 255.
	 */
	private Queue<int[]> readData;
	private Queue<byte[]> sendData;
	
	public SerialManager(SerialReader serialReader)
	{
		readData = new LinkedList<int[]>();
		sendData = new LinkedList<byte[]>();
		reader = serialReader;
		queueLock = new Object();
		checkState = SerialCheckState.Idle;
			
		// Only the first construction, or the first after ShutDown clears me, starts the run
		// thread.
		if(me == null)
		{
			me = new Thread(this);
			me.setName("SerialManager");
			me.start();					
		}
	}
	
	@Override
	public void run()
	{
		
		MessagingService.hooks.DebugMessage("SerialManager has started up.");
		
		try
		{
			while(!isShuttingDown)
			{
				switch(serialState)
				{
					case Disconnected:
						MessagingService.hooks.DebugMessage("Connecting bluetooth");
						InitSerial();
						
						// The thread backs off only after a failed attempt. The delay grows by
						// RETRY_BASELINE per failure while below RETRY_MAXTIME: with baseline B
						// the waits are B, 2B, 3B and so on, until the maximum is reached or
						// passed by less than B.
						if(serialState != SerialState.Connected && !isShuttingDown)
						{
							if(currentRetryTime < Constants.RETRY_MAXTIME)
							{
								currentRetryTime += Constants.RETRY_BASELINE;
							}
														
							Thread.sleep(currentRetryTime);
						}
						
						break;
					case Connected:						
						next = GetStoreData();
						// Delivers one queued chunk per pass; with no data or no reader it sleeps
						// 100 ms instead of spinning.
						if(next != null && reader != null)
						{
							reader.SerialDataRead(next);
						}
						else
						{
							try {Thread.sleep(100);} catch(InterruptedException e){}
						}
						
						next = null;
						
						break;
					case Reset:
											
						MessagingService.hooks.DebugMessage("Resetting bluetooth connection");
						// DoSerialPortDisconnect ends in Disconnected, so the next pass reconnects
						// through InitSerial.
						DoSerialPortDisconnect();					
						break;
				}
			}
		}
		catch(Exception e)
		{
			MessagingService.hooks.ErrorMessage("Error in SerialManager Thread", e);
			MessagingService.hooks.ErrorMessage("Stack Trace:");
			for(StackTraceElement trace : e.getStackTrace())
			{
				MessagingService.hooks.ErrorMessage(trace.getLineNumber() + ": " + trace.getFileName() + ": " + trace.getMethodName());
			}
			
		}
	}
	
	/**
	 * Grabbs what is in the stream already and stores to the read data queue.
	 */
	private void StoreData()
	{
		try
		{									
			// available() is checked first, so this polling thread does not block in read.
			if(inData.available() > 0 && !streamLock)
			{
				int[] realData;
				int available = inData.available();
				byte[] fakedata = new byte[available];
				inData.read(fakedata);
				realData = new int[available];
				for(int i = 0; i < fakedata.length; i++)
				{
					// Masks each byte to an unsigned value, so byte -1 (0xFF) becomes 255.
					realData[i] = (fakedata[i] & 0xff);
				}
				
				if(realData.length != available)
				{
					MessagingService.hooks.ErrorMessage("Serial data read incorrect: read " + realData.length + " expected " + available);
				}
				else
				{
					synchronized(queueLock)
					{
						readData.add(realData);
					}
					// Refreshing lastUpdate here is what keeps CheckIsConnected from resetting the
					// link.
					lastUpdate = System.currentTimeMillis();
					
					MessagingService.hooks.LogIncomingSerial(Util.ToHexString(realData));				
				}				
			}
		}
		catch(Exception e)
		{
			MessagingService.hooks.ErrorMessage("Failed to read from serial connection", e);
		}			
	}
	
	/**
	 * Gets data that has already been read and stored to the queue.
	 */
	private int[] GetStoreData()
	{
		synchronized(queueLock)
		{
			// Returns null when the queue is empty, which run() treats as no data.
			return readData.poll();
		}
	}

	/**
	 * Disconnects the current serial connection instance.
	 */
	private void DoSerialPortDisconnect()
	{
		reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnecting, "", null);
		MessagingService.hooks.DebugMessage("Disconnecting SerialManager");
        
        try
        {
            // The worker threads are stopped and joined before the socket and streams are closed
            // and nulled, because StoreData reads inData.
            receivedData.interrupt();
            portCheck.interrupt();
            portCheck.join();
            receivedData.join();
        }
        catch(Exception e)
        {
            MessagingService.hooks.ErrorMessage("Error disconnecting SerialManager Threads.",e);
        }
                
        if(mySocket != null)
		{
			try
			{
				readData.clear();
				sendData.clear();
				
				mySocket.close();				
				inData.close();
				outData.flush();
				outData.close();				
			}
			catch(Exception e)
			{
				MessagingService.hooks.ErrorMessage("Error disconnecting SerialManager.",e);								
			}
		}
        
        receivedData = null;
        portCheck = null;
        mySocket = null;
        inData = null;
        outData = null;
        
        MessagingService.hooks.DebugMessage("SerialManager disconnected");
        // Setting Disconnected last hands control back to run(), which starts a new connection
        // attempt.
        serialState = SerialState.Disconnected;
        
        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnected, "", null);
	}
	
	/**
	 * Closes and current serial connection instance and shuts down all threads.
	 */
	public void ShutDown()
	{
		reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnecting, "", null);
		MessagingService.hooks.DebugMessage("Shutting Down Bluetooth Connection");
        // Set first, so the run loop and InitSerial's retry loops stop at their next check.
        isShuttingDown = true;
        
        try
        {
            // Before a connection the reader and port check threads do not exist yet.
            if(receivedData != null)
            {
                receivedData.interrupt();
                portCheck.interrupt();
            }
            // Wakes the run thread from any sleep; it then sees isShuttingDown and leaves its
            // loop, and join waits for that.
            me.interrupt();
            
            //wait for the threads to die
            if(receivedData != null)
            {
                receivedData.join();
                portCheck.join();
            }
            me.join();
            
            me = null;
            receivedData = null;
            portCheck = null;
        }
        catch(Exception e)
        {
            MessagingService.hooks.ErrorMessage("Error Closing Bluetooth threads.",e);
        }
        
		if(mySocket != null)
		{
			try
			{
				readData.clear();
				sendData.clear();
				
				mySocket.close();				
				inData.close();
				outData.flush();
				outData.close();
				
				mySocket = null;
				inData = null;
				outData = null;
			}
			catch(Exception e)
			{
				MessagingService.hooks.ErrorMessage("Error Shutting Down Bluetooth Connection.",e);				
			}
		}
        
        // Bluetooth is turned off only if InitSerial had to turn it on.
        if(disableBTOnDisconnect)
        {
        	BluetoothAdapter.getDefaultAdapter().disable();
        }
        
        MessagingService.hooks.DebugMessage("SerialManager Shutdown");
        serialState = SerialState.Disconnected;
        
        reader.instance.FireConnectionBroadcast(Terminal.ConnectionEventType.Disconnected, "", null);
	}
	
	/**
	 * Forces the current SerialManager to reset it's connection.
	 */
	public void Reset(String reason)
	{
		resetReason = reason;
		// Only records the request; the run thread does the disconnect and reconnect on its next
		// pass.
		serialState = SerialState.Reset;
	}
	
	
	
	/**
	 * Attempts to read from the serial connection
	 */
	private void CheckIsConnected()
	{
		// Two-step cycle. MakeRequest sends a probe and moves to ReceiveResponse. On the next
		// call, ReceiveResponse resets the link if Util.TimeSince reports more than 30 since data
		// last arrived, then recurses to send the next probe. Idle occurs only on the first call
		// and recurses straight into MakeRequest, so every call sends a probe.
		switch(checkState)
		{
			case MakeRequest:
				checkState = SerialCheckState.ReceiveResponse;
				reader.SendConnectionCheck();				
				break;
			case ReceiveResponse:
				if(Util.TimeSince(lastUpdate, 1) > 30)
				{
					MessagingService.hooks.ErrorMessage("Failed to read from serial port");
					Reset("Failed to read from serial port");
				}
				checkState = SerialCheckState.MakeRequest;
				CheckIsConnected();
				break;
			case Idle:
				checkState = SerialCheckState.MakeRequest;
				CheckIsConnected();
				break;
		}
	}
	
	/**
	 * Initiates the SerialManager to establish a connection.
	 */
	public void InitSerial()
	{
	    int adapterTried = 0;
		boolean stop = false;
		
		if(!looperPrepared)
		{
			// Looper.prepare throws if the calling thread already has a Looper, hence the guard.
			Looper.prepare();
			looperPrepared = true;
		}
		
		while(!stop && !isShuttingDown)
		{
			MessagingService.hooks.DebugMessage("Attempting to open bluetooth connection..");
			Terminal.GetInstance().FireConnectionBroadcast(Terminal.ConnectionEventType.Connecting, "", null);
			
			try
			{
			    // Retries until an adapter is obtained. A disabled adapter is enabled and
			    // remembered, so ShutDown can disable it again.
			    while(myAdapter == null)
			    {
			        adapterTried++;
			        myAdapter = BluetoothAdapter.getDefaultAdapter();
			    
			        if(!myAdapter.isEnabled())
    			    {
			        	disableBTOnDisconnect = true;
    			        myAdapter.enable();
    			    }
			    }			    
				
				//Don't interefere with bluetooth
				myAdapter.cancelDiscovery();
				
				while(myDevice == null)
				{
					Set<BluetoothDevice> devices = myAdapter.getBondedDevices();				
					
					boolean found = false;
					
					for(BluetoothDevice device : devices)
					{					
					
						// Picks the first bonded device whose name equals the configured Bluetooth
						// device name; if none matches, it waits 5 seconds and looks again.
						if(device.getName().equals(MessagingService.instance.prefs.getBTDeviceName()))
						{						
							myDevice = device;
							found = true;
							break;
						}
					}
					
					if(!found)
					{
						MessagingService.hooks.DebugMessage("Did not find a device to pair with.  sleeping");
						Thread.sleep(5000);					
					}
				}
				
				if(mySocket == null)
				{
					//Create the RFCOMM socket on channel 1 through reflection.
					Method m = myDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
					mySocket = (BluetoothSocket)m.invoke(myDevice, Integer.valueOf(1));
					mySocket.connect();
				}
							
				stop = true;
			}
			catch(Exception e)
			{
				// Any failure drops adapter, device and socket, so after a 5 second pause the next
				// pass finds everything again from scratch.
				try {if(mySocket != null) mySocket.close();} catch(Exception ex){}
				myAdapter = null;
				myDevice = null;
				mySocket = null;
				e.printStackTrace();
				try {Thread.sleep(5000);} catch(InterruptedException ie){}
			}			
		}
			
		MessagingService.hooks.DebugMessage("Attempting to get input/output streams.");
		
		//Get the streams (periodically check if we have them yet)	
		while(serialState != SerialState.Connected)
		{
			try
			{	
				if(inData == null || outData == null)
				{
					inData = mySocket.getInputStream();
					outData = new DataOutputStream(mySocket.getOutputStream());
				}
				// The link counts as Connected only once the peer has sent at least one byte;
				// until then this polls every 500 ms.
				if(inData.available() > 0)
				{
					serialState = SerialState.Connected;
				}
				else
				{
					Thread.sleep(500);
				}
			}
			
			catch(Exception e)
			{
				// The link failed (or the manager is shutting down): drop it and let run() retry.
				try {if(mySocket != null) mySocket.close();} catch(Exception ex){}
				mySocket = null;
				inData = null;
				outData = null;
				return;
			}
		}
		
		MessagingService.hooks.DebugMessage("Received Streams");
		
		// The workers start only now, because StoreData reads inData directly.
		receivedData = new Thread(DataReceivedRunner);
        receivedData.setName("DataReceivedRunner-SerialManager");
    	receivedData.start();
    	portCheck = new Thread(PortCheck);
        portCheck.setName("PortCheck-SerialManager");
    	portCheck.start();
            
	}
	
	
	/**
	 * Writes out over the current connected serial connection.
	 */
	@Override
	public void WriteSerial(byte[] data)
	{
		try
		{
			// Writes are dropped unless the state is Connected and the output stream exists.
			if(serialState == SerialState.Connected && outData != null)
			{
				MessagingService.hooks.LogOutgoingSerial(Util.ToHexString(data));
				// Pauses StoreData during the write. A write or flush failure clears the flag and
				// schedules a reset through the run thread.
				streamLock = true;				
								
				outData.write(data);
				outData.flush();
				streamLock = false;
			}
		}
		catch(Exception e)
		{
			streamLock = false;
			Reset("Failed to write to serial port");
		}
	}
}
