/*
 * Runs a sticky background service that looks for a Bluetooth device whose name contains SHOQBOX,
 * then keeps a worker thread playing a silent audio asset until it is stopped. On create the
 * service registers a receiver for device-found and disconnect broadcasts and starts the worker.
 * The worker turns the adapter on if needed, checks bonded devices, starts a discovery, then
 * enters the playback loop. Discovery results reach the receiver, which asks the worker's static
 * connectToShoq to request a bond with an unbonded match. State lives in static fields shared by
 * the service, the receiver and the thread.
 */
package com.garneria.sattrack;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class SatTrackBluetoothService extends Service
{
	public SatTrackBluetoothService()
	{}
	
	public static final int SERVICESTATE_RUNNING = 0;
	public static final int SERVICESTATE_SHUTTINGDOWN = 1;
	public static final int SERVICESTATE_SHUTDOWN = 2;
	/**
	 * Starts as SHUTDOWN, and onDestroy acts only while RUNNING, so a second destroy call does
	 * nothing.
	 */
	public static int serviceState = SERVICESTATE_SHUTDOWN;
	public static SatTrackBluetoothService instance;

    private BroadcastReceiver bluetoothAddreceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only named, unbonded SHOQBOX devices lead to a bond request; bonded ones are picked
            // up from the bonded list by the worker.
            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                Log.i("STBT", "found device name:  " + deviceName);
                if (deviceName != null) {
                    if (deviceName.toUpperCase().contains("SHOQBOX")) {
                        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                            btfinder.connectToShoq(device);
                        }
                    }
                }
            }

            // Disconnects are only logged; the worker keeps running.
            if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
                    || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();

                Log.i("STBT", "Device has requested to disconnect: " + deviceName);

            }
        }
    };

	
	@Override
	public void onCreate()
	{
		if(serviceState != SERVICESTATE_SHUTDOWN)
			super.onCreate();
		serviceState = SERVICESTATE_RUNNING;
		instance = this;
				
		IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		registerReceiver(bluetoothAddreceiver, intent);

		btfinder = new RGPSBTThread(this);
	    btfinder.start();
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		if(serviceState == SERVICESTATE_RUNNING)
		{
			serviceState = SERVICESTATE_SHUTDOWN;

            // stopThread is called before interrupt so that when the interrupt breaks the
            // ten-second sleep, the playback loop sees active as false and exits instead of
            // starting another pass.
            if(btfinder != null)
            {
                btfinder.stopThread();
                btfinder.interrupt();
            }

			unregisterReceiver(bluetoothAddreceiver);
			super.onDestroy();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags , int startId)
	{
		// START_STICKY asks the system to recreate the service after its process is killed.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; callers start the service instead.
		return null;
	}
	
	private static RGPSBTThread btfinder;

    private static class RGPSBTThread extends Thread
    {
        private static final int REQUEST_ENABLE_BT = 1;
        private static final String SHOQBOX_NAME = "SHOQBOX";
        private static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
        /**
         * Static flags shared with connectToShoq and stopThread: active ends the loops, and
         * foundShoq ends the search.
         */
        private static boolean active;
        private static BluetoothAdapter adapter;
        private static Context mContext;
        private static BluetoothSocket mBTSocket;
        private static BluetoothDevice expectedDevice = null;
        private static boolean turnOffOnShutdown = false;
        private static boolean foundShoq = false;

        public RGPSBTThread(Context context){
            mContext = context;
            active = true;
            adapter = BluetoothAdapter.getDefaultAdapter();
            setName("SatTrackBluetoothThread");

        }

        public void run(){
            if(adapter != null){
                if(!adapter.isEnabled()){
                    // Records that this thread switched the adapter on itself.
                    turnOffOnShutdown = true;
                    adapter.enable();
                    // enable only starts turning the adapter on; the bonded list and discovery
                    // need it on, so wait for it. An interrupt means the service is stopping.
                    while(!adapter.isEnabled()){
                        try{
                            Thread.sleep(500);
                        }
                        catch(InterruptedException ie){
                            return;
                        }
                    }
                }

                synchronized(this){

                    // The body runs at most once, because active is cleared at its end. If
                    // foundShoq was already set by an earlier connectToShoq, the body is skipped
                    // entirely. Discovery is started even when a bonded match was found, and
                    // afterwards active is set back to true for the playback loop.
                    while(active && !foundShoq){
                        Log.i("STBT", "Looping and will start a discovery");
                        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                        if(pairedDevices.size() > 0){
                            for(BluetoothDevice dev:pairedDevices){
                                if(dev.getName() != null && dev.getName().toUpperCase().contains(SHOQBOX_NAME)){
                                    foundShoq = true;
                                    expectedDevice = dev;
                                }
                            }
                        }

                        adapter.startDiscovery();
                        active = false;
                    }

                    active = true;
                    // Keep playing silence in a loop until stopped
                    while(active){
                        // Each pass opens the asset, builds a new MediaPlayer on the music stream,
                        // plays it and sleeps ten seconds. The finally block releases the player
                        // whether or not the pass failed, so no player is kept across passes.
                        AssetFileDescriptor afd;
                        MediaPlayer player = null;
                        try{
                            AssetManager am = mContext.getAssets();
                            afd = am.openFd("silence.mp3");
                            player = new MediaPlayer();
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
                            afd.close();
                            player.prepare();
                            player.start();
                            Thread.sleep(10000);
                        }

                        catch(FileNotFoundException fne){
                            fne.printStackTrace();
                            Log.e("STBT", "Silence.mp3 doesn't exist");
                            active = false;
                        }

                        catch(Exception ex){
                            ex.printStackTrace();
                            Log.e("STBT", "Exception thrown whilst playing the sounds");

                        }

                        finally{
                            if(player != null)
                                player.release();
                        }
                    }
                }
            }
        }

        private static boolean connectToShoq(BluetoothDevice device){

            // Discovery is cancelled first, since a device to act on has been found.
            adapter.cancelDiscovery();
            // A device with the same address as the bonded one already seen needs no new bond, so
            // the method returns false. Otherwise createBond is called by reflection and failures
            // are only logged. Either way the device is recorded and true is returned.
            if(expectedDevice != null && expectedDevice.getAddress().equals(device.getAddress())){
                foundShoq = true;
                return false;
            }
            else
            {
                try {
                    Log.d("pairDevice()", "Start Pairing...");
                    Method m = device.getClass()
                            .getMethod("createBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                    Log.d("pairDevice()", "Pairing finished.");
                } catch (Exception e) {
                    Log.e("pairDevice()", e.getMessage());
                }

                foundShoq = true;
                expectedDevice = device;
                return true;
            }

        }

        public void stopThread()
        {
            active = false;
        }
    }
}
