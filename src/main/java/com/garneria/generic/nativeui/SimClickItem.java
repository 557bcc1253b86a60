/*
 * Menu action that treats its action string as an element id and triggers a jQuery click on it.
 * For example, "save" gives $('#save').trigger('click').
 */
package com.garneria.generic.nativeui;

import com.garneria.js.JavascriptInterfaceBundleImp;

public class SimClickItem extends ItemAction {

	@Override
	public void performAction() {
		String target = action;
		JavascriptInterfaceBundleImp.getInstance().invokeJavascript("$('#" + target + "').trigger('click')");

	}

	public int getType() {
		return ItemAction.ACTION_SIMCLICK;
	}
	
}
