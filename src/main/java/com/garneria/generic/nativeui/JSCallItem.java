/*
 * Menu action whose action string is passed unchanged to the JavaScript bridge singleton, which
 * runs it in the page.
 */
package com.garneria.generic.nativeui;

import com.garneria.js.JavascriptInterfaceBundleImp;

public class JSCallItem extends ItemAction {

	@Override
	public void performAction() {
		JavascriptInterfaceBundleImp.getInstance().invokeJavascript(action); // clean up for xss?

	}
	
	public int getType() {
		return ItemAction.ACTION_JSCALL;
	}

}
