package com.garneria.generic.nativeui;

/*
 * When adding a new command:
 * 1. add the member constant
 * 2. handle it in performAction() (for commands that don't need an owning activity/platform-specific)
 * 3. add abstract method
 * 4. implement the abstract method
 */
public abstract class NativeCallItem extends ItemAction {

	protected static final String SEND_BACKGROUND = "SendBackground";
	
	public int getType() {
		return ItemAction.ACTION_NATIVECALL;
	}

	@Override
	public void performAction() {

		if (this.action.compareTo(SEND_BACKGROUND) == 0) {
			sendBackground();
		}

	}
	
	protected abstract void sendBackground();

}
