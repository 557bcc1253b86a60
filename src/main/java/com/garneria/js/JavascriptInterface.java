/*
 * Callbacks for objects exposed to page JavaScript, on registration and close.
 */
package com.garneria.js;

public interface JavascriptInterface {
	
	public void onRegisteredWithBrowser();
	public void onClose();

}
