package com.garneria.sattrack.ws.fajax;

import com.garneria.json.JSONException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Implemented by classes which process FAJAX responses for the WebServer
 * 
 */
public interface Fajaxer
{
	public String getPath();
	public String getJsonResponse(NanoHTTPD.IHTTPSession session) throws JSONException, FajaxException;
	public void cancel();
	public void close();
}
