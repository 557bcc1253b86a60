/*
 * Abstract pair of hooks: one checks for an update, one starts it.
 */
package com.garneria.autoupdate;

public abstract class UpdateLauncher {
	public abstract void updateCheck();
	public abstract void startUpdate();
}
