package com.garneria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneria.comms.messages.ResponseMessage;
import com.garneria.json.JSONException;

import org.junit.Test;

import java.util.Hashtable;
import java.util.Vector;

public class JSONConverterTest
{
	@Test
	public void nestedTablesAndListsRoundTripAsAscii() throws JSONException
	{
		Hashtable inner = new Hashtable();
		inner.put("field", "Name");
		Vector list = new Vector();
		list.add(inner);
		list.add("line one\nCaf\u00e9 \"two\"");
		Hashtable item = new Hashtable();
		item.put("where", list);

		String json = JSONConverter.toJSONString(item);
		assertTrue(json, json.contains("line one\\nCaf\\u00e9 \\\"two\\\""));
		assertEquals(item, JSONConverter.convertFromJSONObject(json));
		assertEquals(list, JSONConverter.convertFromJSONArray(JSONConverter.toJSONString(list)));
	}

	@Test
	public void numbersAndNullKeepTheirText() throws JSONException
	{
		Hashtable reply = JSONConverter.convertFromJSONObject("{\"Code\": 200, \"Response\": null, \"Rate\": 2.5}");
		assertEquals(200, new ResponseMessage(reply).getResponseCode());
		assertEquals("null", new ResponseMessage(reply).getRawResponse());
		assertEquals("2.5", reply.get("Rate").toString());
		assertEquals("{\"Response\":null}", JSONConverter.toJSONString(JSONConverter.convertFromJSONObject("{\"Response\":null}")));
		assertEquals("[200,true]", JSONConverter.toJSONString(JSONConverter.convertFromJSONArray("[200.0, true]")));
	}

	@Test
	public void emptyOrMalformedTextThrows()
	{
		String[] bad = { "", "  ", "{", "{\"a\":1} x", "{\"a\" 1}", "[1,]", "nope", "[1]" };
		for (String text : bad)
		{
			try
			{
				JSONConverter.convertFromJSONObject(text);
				fail("No exception for: " + text);
			}
			catch (JSONException e)
			{
			}
		}
	}
}
