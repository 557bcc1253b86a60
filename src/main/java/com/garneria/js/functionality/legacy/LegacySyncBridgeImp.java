/*
 * Concrete bridge whose constructor records the UI and makes this object the shared instance.
 */
package com.garneria.js.functionality.legacy;

import com.garneria.generic.ui.ApplicationUserInterface;

public class LegacySyncBridgeImp extends LegacySyncBridge {
  
  public LegacySyncBridgeImp(final ApplicationUserInterface aui) {
    setAppUi(aui);
  }

}
