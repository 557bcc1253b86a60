/*
 * Serves web pages from the app's assets over HTTP and forwards requests carrying fajax=true to a
 * DynamicDataProvider for JSON replies. start creates the provider before the server begins
 * listening. stop closes the provider and drops it before the server stops. Two fixed ports are
 * declared, one for the duress app pages and one for the HUD pages.
 */
package com.garneria.sattrack.ws;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.garneria.gentest.Hooks;
import com.garneria.sattrack.ws.fajax.Fajaxer;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * WebServer is based on NanoHTTPD
 * 
 */
public class WebServer extends NanoHTTPD
{
	public static final int WEBSERVER_DURESSAPP_PORT = 23513;
	public static final int WEBSERVER_HUD_PORT = 23514;
		
	private static final String FAJAX = "fajax";
	private Context context;
	
	private DynamicDataProvider dataProvider = null;

	public WebServer(Context ctx, int port) 
	{
		// Bound to loopback: only pages on this device reach the duress and settings requests
		super("127.0.0.1", port);
		context = ctx;
	}

	public void start() throws IOException
	{
		// The provider is created here rather than in the constructor, so each start builds a
		// fresh set of providers.
		dataProvider = new DynamicDataProvider(context);
		super.start();
	}
	
	public void start(Vector<Fajaxer> providers) throws IOException
	{
		dataProvider = new DynamicDataProvider(providers);
		super.start();
	}
	
	public void stop()
	{
		// stop requires an earlier start, since dataProvider is only assigned there.
		dataProvider.close();
		dataProvider = null;
		super.stop();
	}
	
    @SuppressWarnings("deprecation")
	public Response serve(IHTTPSession session) 
    {
    	Hooks.getInstance().uiDebug("Processing request: " + session.getUri());

    	Response response;
    	
    	// Only a fajax parameter equal to "true", in any case, reaches the provider; any other
    	// value falls through to serving assets.
    	if(session.getParms().containsKey(FAJAX) && session.getParms().get(FAJAX).compareToIgnoreCase("true")==0)
        {
    		String json;
			try 
			{
				json = dataProvider.passOnRequest(session);
	    		response = new Response(Response.Status.OK, "text/json", json);;
			} 
			catch (Exception e) 
			{
	    		// Any exception from the provider becomes a 500 response whose plain-text body is
	    		// the exception class name and its message.
	    		response = new Response(Response.Status.INTERNAL_ERROR, "text/plain", e.getClass().getName() + " - " + e.getMessage());
			}
        }
    	else
    	{
	        // The MIME type comes from the URI's extension, e.g. "/duress/index.html" gives
	        // "html", which maps to "text/html".
	        String ext = MimeTypeMap.getFileExtensionFromUrl(session.getUri());
	        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	
	    	try
	    	{
	    		String path = session.getUri();
	    		// Asset paths are relative, so a leading slash is stripped: "/duress/index.html"
	    		// opens the asset "duress/index.html".
	    		if(path.startsWith("/"))
	    			path = path.substring(1);
	    		InputStream is = context.getResources().getAssets().open(path);
	            response = new Response(Response.Status.OK, mimeType, is);
	    	}
	    	catch(IOException e)
	    	{
	    		Hooks.getInstance().e("WebServer failed to load resource " + session.getUri(), e);
	            // When the asset cannot be opened, the error is logged and NanoHTTPD's default
	            // serve produces the response.
	            response = super.serve(session);
	    	}
    	}

    	return response;
    }
}
