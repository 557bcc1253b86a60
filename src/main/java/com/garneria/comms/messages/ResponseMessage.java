/*
 * Wraps one decoded response frame read through SyncProtocolSpec.read and gives typed access to
 * its Code, Response and Error fields. readResponseMessage rejects a frame with
 * IllegalArgumentException unless it has a Code plus either a body or an error.
 */
package com.garneria.comms.messages;

import com.garneria.comms.SyncProtocolSpec;
import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResponseMessage
{
	private Hashtable fields;
	
	public static ResponseMessage readResponseMessage(DataInputStream input) throws IllegalArgumentException, IOException, JSONException
	{
		Hashtable response = SyncProtocolSpec.read(input);
		if (!isResponseMessage(response))
		{
			throw new IllegalArgumentException("Response was not a ResponseMessage");
		}
		return new ResponseMessage(response);
	}
	
	public static boolean isResponseMessage(Hashtable response)
	{
		return (response.containsKey(SyncProtocolSpec.RESPONSE_CODE) && (response.containsKey(SyncProtocolSpec.RESPONSE_BODY) || response.containsKey(SyncProtocolSpec.RESPONSE_ERROR)));
	}
	
	public ResponseMessage(Hashtable fields)
	{
		this.fields = fields;
	}
	
	public int getResponseCode()
	{
		// Code is parsed from its string form, so a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(fields.get(SyncProtocolSpec.RESPONSE_CODE).toString());
	}
	
	public String getRawResponse()
	{
		return fields.get(SyncProtocolSpec.RESPONSE_BODY).toString();
	}
	
	public Hashtable getDecodedResponse() throws JSONException
	{
		// The body is itself a JSON string and is decoded only when this is called.
		return JSONConverter.convertFromJSONObject(getRawResponse());
	}
	
	public boolean hasError()
	{
		return (fields.containsKey(SyncProtocolSpec.RESPONSE_ERROR));
	}
	
	public String getError()
	{
		return hasError() ? fields.get(SyncProtocolSpec.RESPONSE_ERROR).toString() : null;
	}

	@Override
	public String toString()
	{
		return fields.toString();
	}
}
