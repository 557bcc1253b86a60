/*
 * Builds menu and hard-key actions from hashtables. The static factory reads the title, type and
 * action keys, picks a subclass from the type name, and each subclass interprets the action string
 * in performAction. getType lets the menu code tell group breaks (ACTION_NONE) apart from real
 * entries.
 */
package com.garneria.generic.nativeui;

import java.util.Hashtable;

// TODO: Refactor structure to allow subclassing for each type? (e.g. title, type, action --> simclickitem)
public abstract class ItemAction {

	public static final int ACTION_NONE = 0;
	public static final int ACTION_SIMCLICK = 1;
	public static final int ACTION_JSCALL = 2;
	public static final int ACTION_NATIVECALL = 3;
	
	protected static final String KEY_TITLE = "title";
	protected static final String KEY_TYPE = "type";
	protected static final String KEY_ACTION = "action";
	protected String title;
	protected String action;
	
	
	/**
	 * Missing keys become empty strings, and values are converted with toString, so non-string
	 * values are accepted. A type other than SimClick, JSCall or NativeCall yields a no-op item
	 * that is returned before the setters run, so its title and action stay null.
	 */
	public static ItemAction newActionItem(Hashtable hash) {
		String title = hash.containsKey(KEY_TITLE) ?
				hash.get(KEY_TITLE).toString() : "";
		String type = hash.containsKey(KEY_TYPE) ?
				hash.get(KEY_TYPE).toString() : "";
		String action = hash.containsKey(KEY_ACTION) ?
				hash.get(KEY_ACTION).toString() : "";
		
		ItemAction menu;
		if (type.compareTo("SimClick") == 0)
			menu = new SimClickItem();
		else if (type.compareTo("JSCall") == 0)
			menu = new JSCallItem();
		else if (type.compareTo("NativeCall") == 0)
			menu = new NativeCallItemImp();
		else {
			// Unknown type: an item that does nothing
			menu = new ItemAction() {

				@Override
				public void performAction() {
					
				}
				
			};
			return menu;
		}
		
		menu.setTitle(title);
		menu.setAction(action);
		return menu;

	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Subclasses override this. The base value ACTION_NONE is what the unknown-type item reports,
	 * and BrowserActivity treats that value as a group break.
	 */
	public int getType() {
		return ACTION_NONE;
	}
	
	protected void setTitle(String title) {
		this.title = title;
	}

	protected void setAction(String action) {
		this.action = action;
	}
	
	public abstract void performAction();

}
