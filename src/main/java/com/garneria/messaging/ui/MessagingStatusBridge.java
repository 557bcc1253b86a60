/*
 * Passes connection-state and status broadcasts on to JavaScript in the page.
 * onRegisteredWithBrowser registers a receiver for seven actions, and each one becomes a
 * main.messaging call. onClose unregisters it, and refresh does the two steps in order to
 * re-register.
 */
package com.garneria.messaging.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garneria.js.JavascriptInterface;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;

import java.util.Hashtable;
import java.util.Vector;

public class MessagingStatusBridge extends MessagingBridge implements JavascriptInterface {
	public MessagingStatusBridge(Context appContext) {
		super(appContext);
	}
	
	/**
	 * Unregisters first, so the receiver is never registered twice. This needs a prior
	 * registration, because Android's unregisterReceiver throws for a receiver that is not
	 * registered.
	 */
	public void refresh() {
		this.onClose();
		this.onRegisteredWithBrowser();
	}
	
	@SuppressWarnings("nls")
	private void fireConnectionStateChange(String state) {
		StringBuilder sb = new StringBuilder();
		sb.append("main.messaging.onConnectionStateChange('");
		// The state is one of four fixed words supplied by the receiver, for example
		// main.messaging.onConnectionStateChange('Connected');.
		sb.append(state);
		sb.append("');");
		if (JavascriptInterfaceBundle.getInstance() != null) {
			JavascriptInterfaceBundle.getInstance().invokeJavascript(sb.toString());
		}
	}

	@SuppressWarnings("nls")
	private void fireStatusChange(Bundle bundle) {
		// Copies only type, level, shortdesc and desc from the extras, so the JSON object has just
		// these four keys.
		Hashtable vals = new Hashtable();
		vals.put("type", bundle.get("type"));
		vals.put("level", bundle.get("level"));
		vals.put("shortdesc", bundle.get("shortdesc"));
		String[] descLines = bundle.getStringArray("desc");
		Vector descObj = new Vector();
		// The desc String array is copied into a Vector so that it is converted as a JSON list.
		for(int i=0; i<descLines.length; i++) {
			descObj.add(descLines[i]);
		}
		vals.put("desc",descObj);
		
		try {
			String json = JSONConverter.toJSONString(vals);
			JavascriptInterfaceBundle.getInstance().invokeJavascript("main.messaging.onStatusUpdated(JSON.parse('" + escapeJs(json) + "'));");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		
		@SuppressWarnings("nls")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Status updates pass along their whole extras bundle. The connection actions map to
			// fixed state words, and the warning and error actions forward their escaped "Msg"
			// extra.
			if (action.compareTo("com.garneria.messaging.ACTION_STATUS_UPDATED") == 0) {
				fireStatusChange(intent.getExtras());
			} else if (action.compareTo("com.garneria.messaging.ACTION_CON_CONNECTED") == 0) {
				fireConnectionStateChange("Connected");
			} else if (action.compareTo("com.garneria.messaging.ACTION_CON_CONNECTING") == 0) {
				fireConnectionStateChange("Connecting");
			} else if (action.compareTo("com.garneria.messaging.ACTION_CON_DISCONNECTING") == 0) {
				fireConnectionStateChange("Disconnecting");
			} else if (action.compareTo("com.garneria.messaging.ACTION_CON_DISCONNECTED") == 0) {
				fireConnectionStateChange("Disconnected");
			} else if (action.compareTo("com.garneria.messaging.ACTION_CON_WARNING") == 0) {
				String string = intent.getExtras().getString("Msg");
				JavascriptInterfaceBundle.getInstance().invokeJavascript("main.messaging.onWarningMessage('" + escapeJs(string) + "');");
			} else if (action.compareTo("com.garneria.messaging.ACTION_CON_ERROR") == 0) {
				String string = intent.getExtras().getString("Msg");
				JavascriptInterfaceBundle.getInstance().invokeJavascript("main.messaging.onErrorMessage('" + escapeJs(string) + "');");
			}			
		}
	};
	
	@Override
	@SuppressWarnings("nls")
	public void onRegisteredWithBrowser() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garneria.messaging.ACTION_CON_CONNECTED");
		filter.addAction("com.garneria.messaging.ACTION_CON_CONNECTING");
		filter.addAction("com.garneria.messaging.ACTION_CON_DISCONNECTED");
		filter.addAction("com.garneria.messaging.ACTION_CON_DISCONNECTING");
		filter.addAction("com.garneria.messaging.ACTION_CON_WARNING");
		filter.addAction("com.garneria.messaging.ACTION_CON_ERROR");
		filter.addAction("com.garneria.messaging.ACTION_STATUS_UPDATED");

		// Events arrive only between this registration and the matching onClose.
		appContext.registerReceiver(statusReceiver, filter);
	}
	
	@Override
	public void onClose() {
		appContext.unregisterReceiver(statusReceiver);
	}
}
