/*
 * Common base for the link managers. A static factory picks the concrete manager by ManagerType,
 * stores it in the shared instance field and returns it. Subclasses supply writing, shutdown and
 * reset.
 */
package com.garneria.messaging.serialcomms;

public abstract class DataManager
{
	public static DataManager instance;
	static boolean isShuttingDown = false;
	public static enum SerialState {Disconnected, Connected, Reset};
	public static SerialState serialState = SerialState.Disconnected;
	
	public static enum ManagerType {ESerialManager, ETCPManager, EWiSnapManager, ESockServManager };
	
	protected SerialDataReader reader;
	
	public static DataManager GetInstance(SerialReader serialReader, ManagerType type)
	{
		// The shutdown flag is cleared before the new manager is built, so an earlier ShutDown
		// does not stop it at once.
		isShuttingDown = false;
		instance = null;
		
		switch(type)
		{
			case ESerialManager:
				instance = new SerialManager(serialReader);
				break;
			case ETCPManager:
				instance = new TCPSerialManager(serialReader);
				break;
			case EWiSnapManager:
				instance = new WiSnapSerialManager(serialReader);
				break;
			case ESockServManager:
				instance = new SockServSerialManager(serialReader);
				break;
		}
		
		return instance;
	}
	
	public abstract void WriteSerial(byte[] data);
	public abstract void ShutDown();
	public abstract void Reset(String reason);
}
