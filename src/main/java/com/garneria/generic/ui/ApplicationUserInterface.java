/*
 * Contract between the JavaScript bridge and the hosting screen. Menu and hard-key actions are
 * pushed in as collections of ItemAction, custom JavaScript interfaces are added when the browser
 * is created, and tab lifecycle events are signalled.
 */
package com.garneria.generic.ui;

import com.garneria.js.JavascriptInterfaceBundle;

import java.util.Hashtable;
import java.util.Vector;

public interface ApplicationUserInterface {

	public void registerMenuItems();
	public void updateMenuItems(Vector menuItems);
	public void addCustomJavascript(JavascriptInterfaceBundle jsBundle); // on browser creation
	public void updateButtonBehaviour(Hashtable pairs);
	
	public void activate();
	public void deactivate();
	public void exit();
	
}
