package com.garneria.sattrack.loading;

import com.garneria.sattrack.ws.WebServer;

import java.util.Hashtable;

/**
 * Wrapper for UI configuration information.  Holds the parsed UI Config info.
 *
 */
public class UiConfigModel {
    private String deviceID = null;
    private String activityClass = null;
    private String homePage = null;
    
    public static final String DERESS_HOMEPAGE = "http://localhost:" + WebServer.WEBSERVER_DURESSAPP_PORT + "/duress/index.html";
    
    /**
     * Name of the extra that carries the home page to load into the webview
     */
    public static final String HOMEPAGE_EXTRA = "HomePage";
    	
    public UiConfigModel(Hashtable table)
    {
    	deviceID = table.get("DeviceID").toString();
    	activityClass = table.get("PrimaryActivityClass").toString();
    	homePage = table.get("HomePage").toString();
    }


    
    public String getDeviceID()
    {
    	return deviceID;
    }
    
    public String getActivityClass()
    {
    	return activityClass;
    }
    
    public String getHomePage()
    {
    	return homePage;
    }
}
