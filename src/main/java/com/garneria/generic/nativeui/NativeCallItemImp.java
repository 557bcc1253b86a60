/*
 * Native call that moves the owning activity's task to the background. It does nothing until
 * setOwningActivity has been called, which BrowserActivity does before each use.
 */
package com.garneria.generic.nativeui;

import android.app.Activity;

public class NativeCallItemImp extends NativeCallItem {

	private Activity owner;
	
	public void setOwningActivity(Activity owner) {
		this.owner = owner;
	}
	
	@Override
	protected void sendBackground() {
		if (owner != null)
			owner.moveTaskToBack(true);
	}


}
