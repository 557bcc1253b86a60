/*
 * Concrete utilities object: it stores the UI for NativeUtils and meets the JavascriptInterface
 * lifecycle with callbacks that do nothing.
 */
package com.garneria.js.functionality;

import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.js.JavascriptInterface;

public class NativeUtilsImp extends NativeUtils implements JavascriptInterface {
  
  
  public NativeUtilsImp(final ApplicationUserInterface aui) {
    setAppUi(aui);
  }


  @Override
  public void onClose() {}


  @Override
  public void onRegisteredWithBrowser() {}

}
