package com.garneria.js.functionality;

import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.js.JavascriptInterface;

/**
 * Audio services (speech, tones and volume) exposed to Javascript.
 */
public abstract class AudioServices implements JavascriptInterface {
  
  /** Application UI this is associated with. */
  protected ApplicationUserInterface appUi;
  
  
  /**
   * Set the application UI.
   */
  protected void setAppUi(final ApplicationUserInterface aui) {
    appUi = aui;
  }
  
  
  /**
   * Queue a string of speech on the speech device.
   */
  public abstract void speak(final String speech, final String callbackid);
  
  
  /**
   * Play the tone file at the given asset location.
   */
  public abstract void playTone(final String asset_location,
      final String callbackid);
  
  
  /**
   * Cancel any running speech.
   */
  public abstract void cancelSpeech();
  
  
  /**
   * Cancel/stop any currently playing tone.
   */
  public abstract void cancelTonePlayback();


  /**
   * Sets the output volume level, on the scale whose top is reported by getMaxVolume().
   */
  public abstract void setVolumeLevel(final int level);
  
  
  /**
   * Current volume level, on the same scale as getMaxVolume().
   */
  public abstract int getVolumeLevel();
  
  
  /**
   * Highest level that setVolumeLevel() will apply.
   */
  public abstract int getMaxVolume();
  
  
  /**
   * Inherited.
   */
  @Override
  public abstract void onClose();


  /**
   * Inherited.
   */
  @Override
  public abstract void onRegisteredWithBrowser();
  
}
