/*
 * Routes FAJAX requests to the first registered Fajaxer whose path is a prefix of the request URI,
 * and closes every provider on shutdown. The Context constructor builds a fixed set of three
 * providers; the other constructor uses a caller-supplied vector as given.
 */
package com.garneria.sattrack.ws;

import android.content.Context;

import com.garneria.gentest.Hooks;
import com.garneria.json.JSONException;
import com.garneria.sattrack.ws.fajax.FajaxDuressProvider;
import com.garneria.sattrack.ws.fajax.FajaxException;
import com.garneria.sattrack.ws.fajax.FajaxSettingsProvider;
import com.garneria.sattrack.ws.fajax.Fajaxer;
import com.garneria.sattrack.ws.fajax.UiUpdateMonitor;

import fi.iki.elonen.NanoHTTPD;

import java.util.Iterator;
import java.util.Vector;

public class DynamicDataProvider
{
	/**
	 * Order matters: passOnRequest stops at the first provider whose path matches.
	 */
	private Vector<Fajaxer> fajaxers = null;
	
	public DynamicDataProvider(Context context)
	{
		fajaxers = new Vector<Fajaxer>();
		
		//NEEDSREVIEW: get rid of hard-coding if this thing gets any more complicated
		fajaxers.add(new UiUpdateMonitor(context));
		fajaxers.add(new FajaxDuressProvider(context));
		fajaxers.add(new FajaxSettingsProvider(context));
	}
	
	public DynamicDataProvider(Vector<Fajaxer> providers)
	{
		fajaxers = providers;
	}

	public String passOnRequest(NanoHTTPD.IHTTPSession session) throws JSONException, FajaxException
	{
		Iterator<Fajaxer> iter = fajaxers.iterator();
		while(iter.hasNext())
		{
			Fajaxer provider = iter.next();

			// Only the URI is lowercased, so provider paths must be lowercase to match; e.g.
			// "/Duress/state" becomes "/duress/state" and matches "/duress".
			if(session.getUri().toLowerCase().startsWith(provider.getPath()))
			{
				Hooks.getInstance().uiDebug("Processing fajax response for " + provider.getPath());
				
				//get rid of any pending responses before handling the new request
				provider.cancel();
				
				// A JSONException or FajaxException thrown by the provider propagates to the
				// caller.
				return provider.getJsonResponse(session);
			}
		}
		
		// The empty string means no provider path matched the URI.
		return "";
	}
	
	public void close()
	{
		Iterator<Fajaxer> iter = fajaxers.iterator();
		while(iter.hasNext())
		{
			Fajaxer iterate = iter.next();
			iterate.close();
		}
	}
}
