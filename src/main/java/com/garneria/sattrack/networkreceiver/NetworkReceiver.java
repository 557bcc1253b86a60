package com.garneria.sattrack.networkreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garneria.js.JavascriptInterfaceBundle;

/**
 * NetworkReceiver monitors network connectivity and shows or hides the map based on it
 * 
 */
public class NetworkReceiver extends BroadcastReceiver {
	public static final String ACTION_NETWORK_TEST = "com.garneria.test.ACTION_NETWORK_TEST";
	
    /**
     * Called when network state changes. This method determines whether the map should be hidden or not.
     */
    public void onReceive(Context context, Intent intent) 
    {
    	if(intent.getAction().compareTo(ACTION_NETWORK_TEST)==0)
    	{
    		boolean conn = intent.getExtras().getBoolean("Connection");
    		showHideMap(conn);

    	}
    	else
    	{
    		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
			if(nInfo==null || nInfo.isConnected()==false)
				showHideMap(false);
			else
				showHideMap(true);
    	}
    }
    
    /**
     * Shows or hides the map view
     * @param bConn true if connection exists, otherwise false
     */
    private void showHideMap(boolean bConn)
    {
		String js = "main.hudview.hideMap(" + !bConn + ")";
		if(JavascriptInterfaceBundle.getInstance()!=null)
			JavascriptInterfaceBundle.getInstance().invokeJavascript(js);
    }
}
