/*
 * Defines the JSON message shapes exchanged with the sync proxy and the framing used to carry
 * them. The format methods fill a Hashtable with the keys below and, except for
 * formatCloseMessage, serialise it with JSONConverter. write sends a string as an 8-byte length
 * followed by its bytes, and read reverses that and decodes the JSON into a Hashtable.
 * CommsAdapter and ResponseMessage both go through write and read, so the framing must match on
 * both ends.
 */
package com.garneria.comms;

import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;
import com.garneria.util.TimeUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public class SyncProtocolSpec
{
	public final static String MESSAGEKEY_TYPE = "Type";
	public final static String MESSAGETYPE_AUTH = "Auth";
	public final static String MESSAGEKEY_APPNAME = "AppName";
	public final static String MESSAGEKEY_ID = "ID";
	public final static String MESSAGETYPE_CLOSE = "Close";

	public final static String REQUEST_URL = "URL";
	public final static String REQUEST_HTTP = "HTTP";
	public final static String REQUEST_METHOD = "Method";
	public final static String REQUEST_ARGS = "Args";
	public final static String REQUEST_DEVICETIME = "dt";

	public final static String RESPONSE_CODE = "Code";
	public final static String RESPONSE_BODY = "Response";
	public final static String RESPONSE_ERROR = "Error";

	public final static String HTTP_POST = "POST";
	public final static String HTTP_GET = "GET";
	public final static String HTTP_PUT = "PUT";
	public final static String HTTP_DELETE = "DELETE";

	public final static String KEY_LIST = "enclist";

	public static String formatAuthMessage(String appName, String id) throws JSONException
	{
		Hashtable msg = new Hashtable();
		msg.put(MESSAGEKEY_TYPE, MESSAGETYPE_AUTH);
		msg.put(MESSAGEKEY_APPNAME, appName);
		msg.put(MESSAGEKEY_ID, id);
		return JSONConverter.toJSONString(msg);
	}

	public static Hashtable formatCloseMessage(String appName, String id)
	{
		Hashtable msg = new Hashtable();
		msg.put(MESSAGEKEY_TYPE, MESSAGETYPE_CLOSE);
		msg.put(MESSAGEKEY_APPNAME, appName);
		msg.put(MESSAGEKEY_ID, id);
		return msg;
	}

	/**
	 * Args may be any object JSONConverter accepts, such as a plain table or a table holding a
	 * Vector under KEY_LIST; dt carries TimeUtils.unixTimestamp() as a decimal string.
	 */
	public static String formatHttpRequest(String url, String method, Object args) throws JSONException
	{
		Hashtable msg = new Hashtable();
		msg.put(MESSAGEKEY_TYPE, REQUEST_HTTP);
		msg.put(REQUEST_URL, url);
		msg.put(REQUEST_METHOD, method);		
		msg.put(REQUEST_ARGS, args);
		msg.put(REQUEST_DEVICETIME, Long.toString(TimeUtils.unixTimestamp()));
		return JSONConverter.toJSONString(msg);
	}

	/**
	 * Error text merges both sources: error "Timeout" with an IOException("reset") gives "Timeout:
	 * java.io.IOException(reset)", an exception alone gives just its class and message, and with
	 * neither the key is absent.
	 */
	public static String formatResponseMessage(int code, String response, String error, Exception exc) throws JSONException
	{
		Hashtable msg = new Hashtable();
		msg.put(RESPONSE_CODE, Integer.toString(code));
		if (response != null)
		{
			msg.put(RESPONSE_BODY, response);
		}
		if (error != null && exc != null)
		{
			msg.put(RESPONSE_ERROR, error + ": " + exc.getClass().getName() + "(" + exc.getMessage() + ")");
		}
		else if (error != null && exc == null)
		{
			msg.put(RESPONSE_ERROR, error);
		}
		else if (error == null && exc != null)
		{
			msg.put(RESPONSE_ERROR, exc.getClass().getName() + "(" + exc.getMessage() + ")");
		}
		return JSONConverter.toJSONString(msg);
	}

	public static void write(DataOutputStream out, String content) throws IOException
	{
		if (out == null)
		{
			throw new IOException("Connection is not open");
		}
		// Empty content produces no frame at all, not even a zero length.
		if (content.length() > 0)
		{
			// The length counts the bytes sent, not the characters
			byte[] bytes = content.getBytes();
			// The length is written as an 8-byte big-endian long, which is the form read expects.
			out.writeLong(bytes.length);
			out.write(bytes);
			out.flush();
		}
		// else ignore
	}

	public static Hashtable read(DataInputStream in) throws IOException, JSONException
	{
		if (in == null)
		{
			throw new IOException("Connection is not open");
		}
		long available = in.readLong();
		// The cap keeps the count within what a StringBuilder can hold, and a negative value
		// cannot be a valid frame length.
		if (available < 0 || available > Integer.MAX_VALUE)
		{
			throw new IOException("Invalid message length: " + available);
		}
		StringBuilder sb = new StringBuilder();
		while (sb.length() != available)
		{
			int read = in.read();
			if (read != -1)
			{
				// Each byte becomes one char, so the builder's length counts bytes and can be
				// compared with the length that write sent.
				sb.append((char) read);
			}
			else if (sb.length() != available)
			{
				throw new EOFException("Received EOF earlier than expected");
			}
		}
		return JSONConverter.convertFromJSONObject(sb.toString());
	}
}
