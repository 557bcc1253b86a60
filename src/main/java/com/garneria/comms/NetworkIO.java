/*
 * Abstract socket-style transport that CommsAdapter opens, takes streams from and closes;
 * getInstance builds a new NetworkIOImp on each call rather than sharing one.
 */
package com.garneria.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NetworkIO
{
	public abstract void open(String host, int port) throws IOException;

	public abstract OutputStream openOutputStream() throws IOException;

	public abstract InputStream openInputStream() throws IOException;

	public abstract void close() throws IOException;

	public static NetworkIO getInstance()
	{
		return new NetworkIOImp();
	}
}
