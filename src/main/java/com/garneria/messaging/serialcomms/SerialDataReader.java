/*
 * Callbacks through which a manager delivers received bytes and link events.
 */
package com.garneria.messaging.serialcomms;

public interface SerialDataReader
{
	public void SerialDataRead(int[] data);
	public void SerialDataDisconnected(String reason);
	public void SendConnectionCheck();
}
