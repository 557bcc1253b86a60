/*
 * Answers FAJAX requests under /duress: it reports the last duress state seen, triggers a duress,
 * or resets it. The constructor registers a receiver for three duress broadcasts, which move
 * currentState among reset, sending and sent. close unregisters that receiver. Request handlers
 * and the receiver share currentState only through synchronized methods of this provider.
 */
package com.garneria.sattrack.ws.fajax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garneria.json.JSONException;
import com.garneria.trackingcore.TrackingService;
import com.garneria.util.JSONConverter;

import fi.iki.elonen.NanoHTTPD;

import java.util.Hashtable;

/**
 * Passes duress state updates back to the client via a FAJAX response
 * 
 */
public class FajaxDuressProvider implements Fajaxer
{	
	public static final String DURESS_STATE_RESET = "reset";
	public static final String DURESS_STATE_SENDING = "sending";
	public static final String DURESS_STATE_SENT = "sent";
		
	private Context context = null;
	/**
	 * The state reads reset until the first duress broadcast arrives.
	 */
	private String currentState = DURESS_STATE_RESET;
	
	public FajaxDuressProvider(Context context)
	{
		this.context = context;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET");
		filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED");
		filter.addAction("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT");
		// Registering at construction means the state is tracked from creation until close.
		context.registerReceiver(duressReceiver, filter);
	}
	
	public String getPath()
	{
		return "/duress";
	}
	
	public String getJsonResponse(NanoHTTPD.IHTTPSession session) throws JSONException, FajaxException
	{
		// Chosen by URI suffix, e.g. "/duress/state"; any other suffix returns the empty string.
		if(session.getUri().endsWith("/state"))
			return doGetState(session);
		else if(session.getUri().endsWith("/send"))
			return doSendDuress(session);
		else if(session.getUri().endsWith("/reset"))
			return doResetDuress(session);

		return "";
	}
	
	/**
	 * Nothing to cancel; responses are returned immediately
	 */
	public void cancel()
	{
	}
	
	public void close()
	{
		context.unregisterReceiver(duressReceiver);
	}
	

	/**
	 * Builds a one-entry table mapping "state" to the current value, e.g. "sending" after a
	 * triggered broadcast, and converts it to JSON.
	 */
	private synchronized String doGetState(NanoHTTPD.IHTTPSession session) throws FajaxException, JSONException 
	{			
		Hashtable resp = new Hashtable();
		resp.put("state", currentState);
		
		return JSONConverter.toJSONString(resp);
	}
	
	/**
	 * Returns an empty body at once; the resulting state reaches the client only through the
	 * broadcasts and a later /state request.
	 */
	private synchronized String doSendDuress(NanoHTTPD.IHTTPSession session)
	{
		TrackingService.duress();
		return "";
	}

	private synchronized String doResetDuress(NanoHTTPD.IHTTPSession session)
	{
		TrackingService.resetDuress();
		return "";
	}
	
	/**
	 * Synchronized like the request handlers, so a state set by the receiver is seen by the next
	 * /state request.
	 */
	private synchronized void updateState(String newState)
	{
		currentState = newState;
	}
	
	/**
	 * Listens for duress broadcasts
	 */
	private BroadcastReceiver duressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Any other action leaves the state unchanged.
			if("com.garneria.sattrack.broadcasts.ACTION_DURESS_RESET".equals(intent.getAction()))
			{
				updateState(DURESS_STATE_RESET);
			}
			else if("com.garneria.sattrack.broadcasts.ACTION_DURESS_TRIGGERED".equals(intent.getAction()))
			{
				updateState(DURESS_STATE_SENDING);
			}
			else if("com.garneria.sattrack.broadcasts.ACTION_DURESS_SENT".equals(intent.getAction()))
			{
				updateState(DURESS_STATE_SENT);
			}
		}
	};
}
