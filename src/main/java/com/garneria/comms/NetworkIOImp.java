/*
 * Backs NetworkIO with a plain TCP java.net.Socket that is connected in open.
 */
package com.garneria.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NetworkIOImp extends NetworkIO
{
	private Socket socket;

	@Override
	public void open(String host, int port) throws IOException
	{
		// Connects at once, so an unknown host or a refused connection surfaces here as an
		// IOException.
		socket = new Socket(host, port);
	}

	@Override
	public OutputStream openOutputStream() throws IOException
	{
		// Returns null until open has succeeded.
		return (socket == null) ? null : socket.getOutputStream();
	}

	@Override
	public InputStream openInputStream() throws IOException
	{
		return (socket == null) ? null : socket.getInputStream();
	}

	@Override
	public void close() throws IOException
	{
		if (socket != null)
		{
			socket.close();
		}
	}
}
