/*
 * Runs a session over one TCP socket that frames each message as a head byte with bit 7 set,
 * followed by BYTES data bytes. A data byte whose top bit is set travels inverted, and bit n of
 * the head flags data byte n, so only heads ever have bit 7 set. A reader thread rebuilds frames,
 * compares the first data byte with the previous report and broadcasts each toggled pin, while a
 * writer thread drains a queue that write() fills. The outer active flag is shared by all three
 * objects, and activate() blocks its caller until the reader ends.
 */
package com.garneria.messaging.rpi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garneria.messaging.MessagingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

class GpioTcp extends Thread {

	private static final String PIN_7 = "PIN7";
	private static final String PIN_11 = "PIN11";
	private static final String PIN_12 = "PIN12";
	private static final String PIN_13 = "PIN13";
	private static final String PIN_15 = "PIN15";
	private static final String PIN_16 = "PIN16";
	private static final String PIN_18 = "PIN18";
	private static final String PIN_22 = "PIN22";
	private final static String TAG = "GpioTCP";
	private final static int HEAD = 0;
	private final static int BYTES = 2;
	public final int ctPort = 4997;
	private ConcurrentLinkedQueue<byte[]> outbox, inbox;
	private boolean active = false;

	/**
	 * Holds the input bits from the last complete frame; because it starts at zero, the first
	 * frame reports every set bit as a change.
	 */
	private byte previousIOReport = 0x00;
	/**
	 * Maps a pin key to its tracked state; an entry is created on the pin's first toggle and
	 * flipped in place on later toggles.
	 */
	private HashMap<String, PiIO> ioStates = new HashMap<String, PiIO>();

	private static final int FIFTEEN_SECONDS = 15000;

	private Socket socket;
	private TcpReader reader;
	private TcpWriter writer;

	GpioTcp(Socket s) {
		outbox = new ConcurrentLinkedQueue<byte[]>();
		inbox = new ConcurrentLinkedQueue<byte[]>();
		try {
			socket = s;
			socket.setKeepAlive(true);
			reader = new TcpReader(socket.getInputStream(), inbox);
			writer = new TcpWriter(socket.getOutputStream(), outbox);
			Log.i("GpioTcp", "Starting TcpControl");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void shutdown() {
		active = false;
		try {
			// Closing the socket ends the reader's blocking read.
			socket.close();
			reader.join();
			writer.join();
		} catch (Exception e) {
		}
	}

	/**
	 * After the reader ends, deactivate() clears the shared flag and wakes the writer so that its
	 * join() can return.
	 */
	public void activate() {
		active = true;
		reader.start();
		writer.start();
		try {
			reader.join();
			
			
			
			writer.deactivate();
			writer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.w("GpioTcp", "TcpController has lost connection, returning to listening mode.");
	}

	public void write(byte[] msg) {
		if (writer != null)
			writer.write(msg);
	}

	class TcpReader extends Thread {

		private InputStream input;
		ConcurrentLinkedQueue<byte[]> inbox;

		public TcpReader(InputStream input, ConcurrentLinkedQueue<byte[]> inbox) {
			this.input = input;
			this.inbox = inbox;
		}

		public void deactivate() {
			active = false;
		}

		public void run() {
			active = true;
			// partMsg holds the head plus BYTES data bytes; part is the next slot to fill and
			// stays -1 while waiting for a head.
			byte[] partMsg = new byte[BYTES + 1];
			int part = -1;
			byte[] b = new byte[1];
			byte[] msgData;
			try {

				while (input.read(b) != -1 && active) {
					// A head byte always restarts the frame and discards any partial one.
					if (isHead(b[0])) {
						partMsg[0] = b[0];
						part = 1;
					} else if (part > 0 && part < BYTES + 1) {
						partMsg[part] = b[0];
						part++;
						if (part == BYTES + 1) { // A whole message has arrived
							msgData = msgToData(partMsg);
							// Only the first decoded byte drives pin tracking, and it becomes the
							// baseline for the next frame.
							checkForIOChanges(msgData[0]);
							previousIOReport = msgData[0];
						}
					} else {
						// Reached by a data byte before any head, or after a frame completes while
						// part is still BYTES + 1; such bytes are dropped until the next head.
						Log.w("GpioTcp", "Message has too many parts " + "(" + part + ")");
						part = -1;
					}
				}

			} catch (IOException e) {
				return;
			} finally {
				active = false;
				Log.w("GpioTcp", "TcpReader: Connection appears to have died");
			}
		}

		private boolean isHead(byte b) {
			return (((b & (1 << 7)) != 0));
		}

		/*
		 * Returns a byte array that holds the data, with the bytes flagged in
		 * the first byte inverted back
		 */
		private byte[] msgToData(byte[] msg) {
			byte[] data;
			int i, b;

			data = new byte[msg.length - 1];

			// Example: {0x81, 0x6F, 0x05} has head bit 0 set, so 0x6F is inverted back to 0x90 and
			// 0x05 is kept, giving {0x90, 0x05}.
			for (i = 1, b = 0; i < msg.length; i++, b++) {
				if ((msg[0] & (1 << b)) != 0) {
					data[i - 1] = (byte) (~(msg[i]));
				} else {
					data[i - 1] = msg[i];
				}
			}

			return data;
		}

		public void close() throws IOException {
			input.close();
		}

		private void checkForIOChanges(byte currentIO) {
			// XOR leaves a 1 only where a bit differs; previous 0x00 and current 0x05 give 0x05,
			// so bits 0 and 2 select PIN7 and PIN18.
			byte xorResult = (byte) (previousIOReport ^ currentIO);
			Log.i(TAG, "xor result = " + (int) xorResult);
			// Bit 0 maps to pin 7 and bits 2 through 7 map to pins 18, 16, 15, 13, 12 and 11; bit
			// 1 has no case and is never reported.
			for (int pinIndex = 0; pinIndex < 8; pinIndex++) {
				switch (pinIndex) {
				case 0:
					checkOrSetHashMap(PIN_7, xorResult, currentIO, 0, 7);
					break;
				case 2:
					checkOrSetHashMap(PIN_18, xorResult, currentIO, 2, 18);
					break;
				case 3:
					checkOrSetHashMap(PIN_16, xorResult, currentIO, 3, 16);
					break;
				case 4:
					checkOrSetHashMap(PIN_15, xorResult, currentIO, 4, 15);
					break;
				case 5:
					checkOrSetHashMap(PIN_13, xorResult, currentIO, 5, 13);
					break;
				case 6:
					checkOrSetHashMap(PIN_12, xorResult, currentIO, 6, 12);
					break;
				case 7:
					checkOrSetHashMap(PIN_11, xorResult, currentIO, 7, 11);
					break;
				}
			}
		}

		private void checkOrSetHashMap(String ioKey, byte xorResult, byte currentIO, int position, int ioNumber) {
			Date sent = new Date();
			PiIO temp;
			long timeSinceChange = 0;
			// Acts only on toggled bits. A known pin flips its stored level instead of reading
			// currentIO, so tracking relies on seeing every toggle.
			if (isSetBit(xorResult, position)) {

				boolean changedValue;
				if (ioStates.containsKey(ioKey)) {
					temp = ioStates.get(ioKey);
					timeSinceChange = (sent.getTime()) - temp.getLastChangeTime().getTime();
					// Pin 11 flips only when its last recorded change is more than FIFTEEN_SECONDS
					// old; a toggle 4000 ms after it leaves the level and timestamp untouched.
					if (ioNumber == 11 && (timeSinceChange > FIFTEEN_SECONDS)) {
						Log.i(TAG, " (in if - " + timeSinceChange + ") Updating pin information for " + ioKey + " changing the state from " + temp.getIOState() + " to " + !temp.getIOState());
						changedValue = (temp.getIOState()) ? false : true;
						temp.setGpioChanged(!temp.getIOState(), PiIO.STATE_CHANGED_FROM.CHANGE_PI);
						sent = temp.getLastChangeTime();
						ioStates.put(ioKey, temp);
						sendPinBroadcast(ioKey, ioNumber, sent.toString(), changedValue, timeSinceChange);
					} else if (ioNumber != 11) {
						Log.i(TAG, "(in else if) Updating pin information for " + ioKey + " changing the state from " + temp.getIOState() + " to " + !temp.getIOState());
						changedValue = (temp.getIOState()) ? false : true;
						temp.setGpioChanged(!temp.getIOState(), PiIO.STATE_CHANGED_FROM.CHANGE_PI);
						sent = temp.getLastChangeTime();
						ioStates.put(ioKey, temp);
						sendPinBroadcast(ioKey, ioNumber, sent.toString(), changedValue, timeSinceChange);
					}
				} else {
					// A pin's first toggle records its actual level from currentIO and broadcasts
					// with a time since change of 0.
					boolean ioSet = isSetBit(currentIO, position);
					changedValue = ioSet;
					Log.i(TAG, "Adding a new PiIO for " + ioKey + " with the state of " + ioSet);
					temp = new PiIO(ioNumber, ioSet);
					sent = temp.getLastChangeTime();
					ioStates.put(ioKey, temp);
					sendPinBroadcast(ioKey, ioNumber, sent.toString(), changedValue, timeSinceChange);
				}
			}
		}

		/**
		 * Broadcasts PI_PIN, PI_TIME as Date.toString text and PI_STATE as the new level through
		 * the messaging service instance.
		 */
		private void sendPinBroadcast(String ioKey, int ioNumber, String updateTime, boolean changedValue, long timeSinceChange) {
			Log.i(TAG, "Sending changed broadcast for IO " + ioKey + "(" + ioNumber + ") with time value: " + updateTime + " the new value is " + changedValue);
			Intent pinIntent = new Intent("com.garneria.messaging.rpi.ACTION_PIN_CHANGED");
			Bundle pinBundle = new Bundle();
			pinBundle.putInt("PI_PIN", ioNumber);
			pinBundle.putString("PI_TIME", updateTime);
			pinBundle.putBoolean("PI_STATE", changedValue);
			pinIntent.putExtras(pinBundle);
			MessagingService.instance.sendBroadcast(pinIntent);
		}

		private boolean isSetBit(byte mByte, int position) {
			return ((mByte >> position) & 1) != 0 ? true : false;
		}
	}

	class TcpWriter extends Thread {
		private OutputStream output;
		private ConcurrentLinkedQueue<byte[]> outbox;
		private final Object lock = new Object();

		public TcpWriter(OutputStream output, ConcurrentLinkedQueue<byte[]> msgs) {
			this.output = output;
			this.outbox = msgs;
		}

		public void deactivate() {
			active = false;
			unlock();
		}

		public void run() {
			active = true;
			byte[] buf;
			String d;
			try {
				while (active) {
					synchronized (lock) {
						try {
							// Both conditions are rechecked after each wake. The emptiness check
							// and the wait run under the same lock that unlock() takes, so a
							// notify sent before the wait begins is not lost.
							while (outbox.isEmpty() && active) {
								lock.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (active) {
						buf = outbox.remove();
						d = "wr: (" + buf.length + "): ";
						for (int j = 0; j < buf.length; j++) {
							d += (int) buf[j] + ",";
						}
						Log.i("GpioTcp", d);
						output.write(buf);
					}
				}
			} catch (IOException e) {

			} finally {
				Log.w("GpioTcp", "TcpWriter: Connection appears to have died");
				active = false;

			}
		}

		public void close() throws IOException {
			output.close();
		}

		public void unlock() {
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		public void write(byte[] data) {
			outbox.add(dataToMsg(data));
			unlock();
		}

		/*
		 * Returns a byte array that holds the message, with the flag bits added
		 * at the first byte
		 */
		private byte[] dataToMsg(byte[] data) {
			byte[] msg;
			int i, b;

			if (!(data.length <= BYTES)) {
				msg = null;
			} else {
				msg = new byte[data.length + 1];
				// Example {0x90, 0x05}: 0x90 has bit 7 set, so it is sent as 0x6F and head bit 0
				// is set, giving {0x81, 0x6F, 0x05}.
				msg[0] = (byte) 0x80;

				for (i = 0, b = 0; i < data.length; i++, b++) {
					if ((data[i] & (0x80)) != 0) {
						msg[i + 1] = (byte) (~(data[i]));
						msg[0] |= (1 << b);
					} else {
						msg[i + 1] = data[i];
					}
				}
			}
			return msg;

		}
	}

}
