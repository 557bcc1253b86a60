/*
 * Base for the JavaScript bridges: keeps the application context for subclasses, escapes text for
 * single-quoted JavaScript string literals, and gives empty lifecycle hooks that subclasses
 * override.
 */
package com.garneria.messaging.ui;

import android.content.Context;

import com.garneria.js.JavascriptInterface;

public class MessagingBridge implements JavascriptInterface {
	protected Context appContext;
	
	protected MessagingBridge(Context appContext) {
		this.appContext = appContext;
	}
	
	/**
	 * Escapes text for use inside a single-quoted JavaScript string literal.
	 */
	@SuppressWarnings("nls")
	protected static String escapeJs(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	public void onRegisteredWithBrowser() {
	}

	@Override
	public void onClose() {
	}

}
