package com.garneria.js.functionality;

import com.garneria.generic.nativeui.ItemAction;
import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.gentest.Hooks;
import com.garneria.json.JSONException;
import com.garneria.util.JSONConverter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Development and general utilities.
 */
public abstract class NativeUtils {
    
  /** Current slide, updated when a screen change is reported. */
  public static String current_slide = "home";
  
  /** Application UI this is associated with. */
  protected ApplicationUserInterface appUi;
  
  
  /**
   * Set the application UI.
   */
  protected void setAppUi(final ApplicationUserInterface aui) {
    appUi = aui;
  }


  /**
   * Log a debug message to the code log interface.
   */
  public void log(final String message) {
    Hooks.getInstance().uiDebug("UI: " + message);
  }
  
  
  /**
   * @return whether the app UI has started and initialized.
   */
  public boolean hasLoaded() {
    // Always reports loaded.
    return true;
  }
  
  
  /**
   * Indicate a screen change.
   */
  public void onScreenChange(final String label) {
    // The field is static, so every instance shares it. It reads "home" until the first screen
    // change.
    current_slide = label;
  }


  /**
   * Update the set of active menu items.
   */
  public void updateMenuItems(final String menuStructure_json) {
    // Ignored until an application UI has been set.
    if(appUi == null) return;
    
    try {
      // Each array element is cast to Hashtable, so every element must be a JSON object.
      final Vector menus =
        JSONConverter.convertFromJSONArray(menuStructure_json);
      
      final Vector items = new Vector();
      for(int ind = 0; ind < menus.size(); ind++)
        items.add(ItemAction.newActionItem((Hashtable) menus.elementAt(ind)));
      
      Hooks.getInstance().uiDebug("Updating menu items");
      appUi.updateMenuItems(items);
    }catch(JSONException e) {
      // Malformed JSON clears the menu rather than keeping the previous items.
      appUi.updateMenuItems(new Vector());
      Hooks.getInstance().uiDebug("Caught trying to process available "
          + "menus: " + e.getClass().getName() + " - " + e.getMessage());
    }
  }
  
  
  /**
   * Update the defined hard-key button behaviour.
   */
  public void updateHardkeyBehaviour(final String bb_map_json) {
    if(appUi == null) return;
    
    try {
      final Hashtable buttons = JSONConverter.convertFromJSONObject(
          bb_map_json);
      final Hashtable items = new Hashtable();
      
      final Enumeration e = buttons.keys();
      while(e.hasMoreElements()) {
        // Keys become strings. Each value must itself be a JSON object describing the action.
        final String k = e.nextElement().toString();
        final Hashtable bb_map = (Hashtable) buttons.get(k);
        items.put(k, ItemAction.newActionItem(bb_map));
      }
      
      Hooks.getInstance().uiDebug("Updating hardware button behaviour");
      appUi.updateButtonBehaviour(items);
    }catch(JSONException e) {
      // Malformed JSON clears all hard-key mappings.
      appUi.updateButtonBehaviour(new Hashtable());
      Hooks.getInstance().uiDebug("Caught trying to process available "
          + "hardware buttons: " + e.getClass().getName()
          + " - " + e.getMessage());
    }
  }


  /**
   * Exit the platform UI.
   */
  public void doExit() {
    if(appUi != null)
      appUi.exit();
  }


  /**
   * Activate the UI.
   */
  public void activate() {
    if(appUi != null)
      appUi.activate();
  }
  
  
  /**
   * Deactivate the UI.
   */
  public void deactivate() {
    if(appUi != null)
      appUi.deactivate();
  }

}
