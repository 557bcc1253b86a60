/*
 * Variant of TCPSerialManager that listens on a port and takes the first incoming client as its
 * socket, instead of connecting out.
 */
package com.garneria.messaging.serialcomms;

import com.garneria.messaging.MessagingService;

import java.io.IOException;
import java.net.ServerSocket;

public class SockServSerialManager extends TCPSerialManager
{
	private ServerSocket serverSocket;
	
	public SockServSerialManager(SerialReader serialReader)
	{
		super(serialReader);
	}
	
	
	@Override
	protected void establishSocketConnection() throws IOException
    {
		// -1 means no port is set yet; the preference is read once and kept.
		if(hostPort == -1)
		{
			hostPort = MessagingService.instance.prefs.getTCPPort();
		}

		MessagingService.hooks.DebugMessage("Waiting for TCP connection");
		
		serverSocket = new ServerSocket(hostPort);
        TCPSocket = serverSocket.accept();
        
        MessagingService.hooks.DebugMessage("Socket is now connected");
        
        // The listener is closed after one accept, so each call takes one client.
        serverSocket.close();
        serverSocket = null;        

    }

	@Override
	public void ShutDown()
	{
		super.ShutDown();
		
		// Closing a listener still blocked in accept makes accept throw, which frees that thread.
		if(serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch(IOException e){}
			serverSocket = null;
		}
	}
}
