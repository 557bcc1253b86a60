/*
 * Stores volume levels handed in by callers and applies each one to an Android audio stream
 * through the system AudioManager. The int setters only record a value; nothing reaches the device
 * until the matching no-argument method is called. Login maps to the system stream and
 * message-read to the voice-call stream. Alert, voice and message-notification all write the
 * notification stream, so whichever of those is applied last sets its volume.
 */
package com.garneria.sattrack.hud.repository;

import android.content.Context;
import android.media.AudioManager;

public class SoundManager{

  /**
   * Each level defaults to 0 until its setter runs, so applying it earlier sets that stream to 0.
   */
  private int alertSoundValue;
  private int loginSoundValue;
  private int messageNotificationValue;
  private int messageReadValue;
  private int voiceValue;
  private AudioManager audioManager;
  
	public SoundManager( Context context){
		
		audioManager=(AudioManager)context.getSystemService( Context.AUDIO_SERVICE);
	}
	
	public void setLoginSoundValue( int soundValue){
		
		
		this.loginSoundValue= soundValue;
	}
	
	public void setAlertSoundValue( int alertValue){
		
		this.alertSoundValue= alertValue;
	}
	
	public void setVoiceValue( int voiceValue){
		
		this.voiceValue= voiceValue;
	}
	
	public void setMessageNotificationValue( int notifyValue){
		
		this.messageNotificationValue= notifyValue;
	}
	
	public void setMessageReadValue( int messageRead){
		
		this.messageReadValue= messageRead;
	}
	
	public void setLoginSound(){

		// FLAG_PLAY_SOUND plays a feedback tone at the new level. The stream's maximum is printed
		// so the chosen value can be compared with the valid range 0..max.
		audioManager.setStreamVolume( AudioManager.STREAM_SYSTEM, loginSoundValue, AudioManager.FLAG_PLAY_SOUND);
		System.out.println("TOUGH VAL "+loginSoundValue);
		System.out.println("Maximum System value "+ audioManager.getStreamMaxVolume( AudioManager.STREAM_SYSTEM));
	}
	
	public void setAlertSound(){
		
		audioManager.setStreamVolume( AudioManager.STREAM_NOTIFICATION, alertSoundValue, AudioManager.FLAG_PLAY_SOUND);
		System.out.println("Maximum Notification Alert Value "+audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION));		
	}
	
	public void setVoiceSound(){
		
		audioManager.setStreamVolume( AudioManager.STREAM_NOTIFICATION, voiceValue, AudioManager.FLAG_PLAY_SOUND);
		System.out.println("Maximum Voice Sound Value "+ audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION));				
	}
	
	public void setMessageNotification(){
		
		audioManager.setStreamVolume( AudioManager.STREAM_NOTIFICATION, messageNotificationValue, AudioManager.FLAG_PLAY_SOUND);
		System.out.println("Maximum message notification volume "+ audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION));
	}
	
	/**
	 * This no-argument overload applies the stored message-read level, unlike the int overload,
	 * which only stores it.
	 */
	public void setMessageReadValue(){
		
		audioManager.setStreamVolume( AudioManager.STREAM_VOICE_CALL, messageReadValue, AudioManager.FLAG_PLAY_SOUND);
		System.out.print( "Maximum message reading sound " +audioManager.getStreamMaxVolume( AudioManager.STREAM_VOICE_CALL));
	}
}
