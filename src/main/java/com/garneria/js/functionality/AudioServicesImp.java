/*
 * Connects page script to Android speech and sound. speak queues text on a TextToSpeech engine,
 * then a 500 ms silence that carries the callback id as its utterance id. When the engine reports
 * that silence done, invokeCallback runs main.sync._invokeCallback in the page. playTone plays an
 * asset through a new MediaPlayer; natural completion, cancel, a newer tone and close all go
 * through cleanupMediaPlayer, which fires the pending callback and releases the player.
 * onRegisteredWithBrowser must run before the others do anything, and speech stays off until
 * onInit reports English available.
 */
package com.garneria.js.functionality;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.gentest.Hooks;
import com.garneria.js.JavascriptInterfaceBundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the audio services.
 */
public class AudioServicesImp extends AudioServices
  implements TextToSpeech.OnInitListener,
    TextToSpeech.OnUtteranceCompletedListener, MediaPlayer.OnCompletionListener {
  
  /** Text to speech interface. */
  private TextToSpeech tts;
  
  /** Whether the TTS is available for use. */
  private boolean ttsAvailable = false;
  
  /** Audio manager used for volume alteration. */
  private AudioManager audioManager;
  
  /** Media player used for asset sounds. */
  private MediaPlayer mediaPlayer;
  
  /** Callback id of any currently running media item playback. */
  private String mediaCompletedCallbackId;
  
  
  /**
   * Only stores the UI; the engine and audio manager are built in onRegisteredWithBrowser, so
   * before that speak does nothing and the volume calls return defaults.
   */
  public AudioServicesImp(final ApplicationUserInterface aui) {
    setAppUi(aui);
  }
  
  
  @Override
  public synchronized void onRegisteredWithBrowser() {
    // appUi must also be an Android Context for these casts; engine start-up is asynchronous and
    // reports back through onInit on this object.
    tts = new TextToSpeech((Context) appUi, this);
    audioManager =
      (AudioManager) ((Context) appUi).getSystemService(Context.AUDIO_SERVICE);
  }


  @Override
  public synchronized void onClose() {
    if(tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    ttsAvailable = false;
    // cleanupMediaPlayer fires any pending tone callback before releasing the player, so a script
    // waiting on a tone still gets its callback on close.
    cleanupMediaPlayer();
    audioManager = null;
  }


  @Override
  public synchronized void speak(final String speech, final String callbackid) {
    // Speech asked for before onInit succeeds, or after close, is dropped with no callback.
    if(!ttsAvailable) return;
    
    final Hooks h = Hooks.getInstance();
    h.uiDebug("Saying: " + speech);
    
    // Queue this speech after anything already playing
    tts.speak(speech, TextToSpeech.QUEUE_ADD, null);
    
    // Add a callback after playing this speech
    int time = 500;
    // The id rides on the trailing silence rather than the speech, so the callback comes only
    // after the speech and the pause have both played; with no id the pause is still queued but
    // nothing is reported.
    if(callbackid == null || callbackid.length() == 0)
      tts.playSilence(time, TextToSpeech.QUEUE_ADD, null);
    else {
      final HashMap<String, String> params = new HashMap<String, String>();
      params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, callbackid);
      tts.playSilence(time, TextToSpeech.QUEUE_ADD, params);
    }
  }


  @Override
  public synchronized void setVolumeLevel(final int level) {
    if(audioManager == null) return;
    // Clamped to the stream's range: with a maximum of 15, a request of 20 sets 15 and -3 sets 0;
    // flags 0 asks for no volume UI or feedback sound.
    int vol = level;
    if(vol > getMaxVolume())
      vol = getMaxVolume();
    else if(vol < 0)
      vol = 0;
    
    audioManager.setStreamVolume(
      AudioManager.STREAM_MUSIC, vol, 0);
  }


  @Override
  public synchronized int getVolumeLevel() {
    // Without an audio manager the script sees 0 as the level and 100 as the maximum.
    if(audioManager == null) return 0;
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }


  @Override
  public synchronized int getMaxVolume() {
    if(audioManager == null) return 100;
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }


  @Override
  public synchronized void onInit(final int status) {
    if(status == TextToSpeech.SUCCESS) {
      // English is required; if its data is missing or unsupported, ttsAvailable stays false and
      // every later speak is ignored.
      int result = tts.setLanguage(Locale.ENGLISH);

      if(result != TextToSpeech.LANG_MISSING_DATA
          && result != TextToSpeech.LANG_NOT_SUPPORTED) {
        ttsAvailable = true;
        tts.setPitch(.9f);
        tts.setOnUtteranceCompletedListener(this);
      }
    }
  }


  @Override
  public void onUtteranceCompleted(final String utteranceId) {
    // Only utterances queued with an id reach here, which in this class are the silences speak
    // tags with a callback id.
    invokeCallback(utteranceId);
  }


  @Override
  public synchronized void playTone(final String asset_loc,
      final String callbackid) {
    // Stopping a previous tone first fires the callback it was still holding.
    cleanupMediaPlayer();
    
    Hooks.getInstance().uiDebug("Playback: playing tone - "
      + asset_loc);
    AssetFileDescriptor afd = null;
    try {
      afd = ((Context) appUi).getAssets().openFd(asset_loc);
      // Recorded before the player is built so that completion or cancellation later reports this
      // id through cleanupMediaPlayer.
      mediaCompletedCallbackId = callbackid;
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setDataSource(
        afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      mediaPlayer.prepare();
      mediaPlayer.start();
    }catch(IOException e) {
      Hooks.getInstance().uiDebug("Playback: Failed to play tone: "
          + e.getMessage());
      // On a failed open or prepare the callback is fired at once so the script is not left
      // waiting.
      invokeCallback(callbackid);
    }finally {
      try {
        // The asset descriptor is closed whether playback started or not; errors while closing are
        // ignored.
        if(afd != null) afd.close();
      }catch(final IOException e) {}
    }
  }


  @Override
  public synchronized void cancelSpeech() {
    if(ttsAvailable && tts != null)
      tts.stop();
  }


  @Override
  public void cancelTonePlayback() {
    // Goes through cleanupMediaPlayer, so a cancelled tone still fires its callback.
    cleanupMediaPlayer();
  }
  
  
  /**
   * Invoke the callback with the given ID on the Javascript sync interface.
   */
  private void invokeCallback(final String uid) {
    // A null or empty id means no callback was asked for.
    if(uid == null || uid.length() <= 0) return;
    
    final StringBuilder js = new StringBuilder("main.sync._invokeCallback('");
    js.append(escapeJs(uid)).append("');");
    
    if(JavascriptInterfaceBundle.getInstance() != null)
      JavascriptInterfaceBundle.getInstance().invokeJavascript(js.toString());
  }
  
  
  /**
   * Escape a value for use inside a single-quoted Javascript string literal.
   */
  private static String escapeJs(final String value) {
    // Backslashes are doubled before quotes are escaped, so a\'b becomes a\\\'b and reads back as
    // a\'b inside the quoted literal.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }
  
  
  /**
   * Fire any pending playback callback, then stop and release any existing
   * media player resources.
   */
  private synchronized void cleanupMediaPlayer() {
    if(mediaCompletedCallbackId != null) {
      invokeCallback(mediaCompletedCallbackId);
      // Cleared once fired, so a later completion or close does not report the same id again.
      mediaCompletedCallbackId = null;
    }
    
    if(mediaPlayer != null) {
      if(mediaPlayer.isPlaying())
        mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }
  
  
  @Override
  public void onCompletion(final MediaPlayer player) {
    // A tone that plays to its end takes the same path as a cancelled one: callback, then release.
    cleanupMediaPlayer();
  }
  
}
