/*
 * Loads and saves two boolean settings, iKeyEnabled and vibrateOnDuress, for requests under
 * /settings, keeping them in the private "duressapp-prefs" shared preferences. Saving iKeyEnabled
 * also broadcasts an update action. No state is held between requests, so cancel and close have
 * nothing to do.
 */
package com.garneria.sattrack.ws.fajax;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;

import fi.iki.elonen.NanoHTTPD;

import java.util.Hashtable;

public class FajaxSettingsProvider implements Fajaxer
{	
	private Context context = null;
	
	public FajaxSettingsProvider(Context context)
	{
		this.context = context;
	}
	
	public String getPath()
	{
		return "/settings";
	}
	
	public String getJsonResponse(NanoHTTPD.IHTTPSession session) throws JSONException, FajaxException
	{
		// A request without settingName, with neither a /load nor a /save suffix, or a save
		// without settingValue returns the empty string.
		if(session.getParms().containsKey("settingName"))
		{			
			if(session.getUri().endsWith("/load"))
				return loadSetting(session.getParms().get("settingName"));
			else if(session.getUri().endsWith("/save") && session.getParms().containsKey("settingValue"))
				saveSetting(session.getParms().get("settingName"), session.getParms().get("settingValue")); 
		}
		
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
	}
	
	private void saveSetting(String name, String value)
	{
		SharedPreferences pref = context.getSharedPreferences("duressapp-prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Only the two known names are written; any value other than "true", in any case, stores
		// false, e.g. "yes" saves false. Any other name commits an empty edit.
		if(name.compareToIgnoreCase("iKeyEnabled")==0 || name.compareToIgnoreCase("vibrateOnDuress")==0)
		{
			if(value.compareToIgnoreCase("true")==0)
				editor.putBoolean(name, true);
			else
				editor.putBoolean(name, false);
		}
            			
		// commit writes synchronously before the broadcast below, so a receiver that reads the
		// preference sees the new value.
		editor.commit();

		if(name.compareToIgnoreCase("iKeyEnabled")==0)
		{
			Intent i = new Intent("com.garneria.sattrack.IKEYSETTINGUPDATED");
			context.sendBroadcast(i);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private String loadSetting(String name) throws JSONException
	{
		Hashtable resp = new Hashtable();
		String value = "";
		
		SharedPreferences pref = context.getSharedPreferences("duressapp-prefs", Context.MODE_PRIVATE);
		// The defaults differ when unset: iKeyEnabled gives false and vibrateOnDuress gives true.
		// Any other name is returned mapped to an empty string.
		if(name.compareToIgnoreCase("iKeyEnabled")==0)
			value = Boolean.toString(pref.getBoolean(name, false));
		else if(name.compareToIgnoreCase("vibrateOnDuress")==0)
			value = Boolean.toString(pref.getBoolean(name, true));
			   
		resp.put(name, value);
		
		return JSONConverter.toJSONString(resp);
	}
}
