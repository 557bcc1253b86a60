/*
 * Builds a floating settings window whose controls are restored from a cache file and whose
 * choices are partly applied live and partly persisted. onCreate reads the stored theme from the
 * "app_theme" preferences, applies it, loads colour and file-name values from the
 * "androidproject.properties" asset, and wires the switches, brightness slider and two colour
 * spinners. onPause writes the current control states as five lines to a cache file, and onResume
 * reads those lines back in the same order, so both methods must agree on that layout.
 * saveSettings persists the theme and the system brightness, then finishes the activity;
 * getVolumeSettings opens a separate dialog of volume sliders.
 */
package com.garneria.sattrack.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garneria.sattrack.R;
import com.garneria.sattrack.hud.repository.AssetsPropertyReader;
import com.garneria.sattrack.hud.repository.CustomSpinnerAdapter;
import com.garneria.sattrack.hud.repository.SoundManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class is responsible for displaying the settings menu
 * 
 * Displays the following settings
 * 
 * 1) Background Theme
 * 2) Font Color Theme
 * 3) Speedometer Theme
 * 4) Time Setting - 12 Hr/ 24 Hr
 * 5) Speed Setting 
 * 6) Screen Brightness Setting
 * 7) Volume Setting 
 * 
 */
public class SettingsActivity extends Activity{
	private TextView fontColorText;
	private TextView speedometertextValue;
	private Switch speedSwitchVal;
	private Switch themeSwitchVal;
	private Switch timeSwitchVal;
	private SeekBar screenBrightnessVal;
	private Spinner fontSpinner;
	private Spinner speedometerSpinner;
	/**
	 * Font colour strings in property order; both spinners share this list, so a spinner position
	 * saved in onPause indexes into it.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * The window attributes captured in onCreate; saveSettings and onPause reuse this object to
	 * apply brightness.
	 */
	private WindowManager.LayoutParams layoutParams;
	private ContentResolver resolver;
	/**
	 * Set by the theme switch listener; saveSettings only rewrites the stored theme when this is
	 * true.
	 */
	private boolean isThemeChanged = false;
	/**
	 * True only when the stored theme is NIGHT; it picks the night background for the two colour
	 * preview texts.
	 */
	private boolean isTextColorChanged = false;
	/**
	 * Cache file that carries the control states from onPause to onResume.
	 */
	private File tempFile;
	private Properties properties;
	private AssetsPropertyReader assetsPropertyReader;
	private Context context;
	private SharedPreferences shared;


	/**
	 *Creates a new settings menu with the theme color set from shared preferences
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shared = getSharedPreferences("app_theme", Context.MODE_PRIVATE);
		//getting the theme settings from shared preferences
		String theme = shared.getString("theme_name", null);
		// A missing preference gives null, so a first run and any value other than "NIGHT" both
		// fall through to the day theme.
		if(theme!=null && theme.equals("NIGHT")){
			// The theme has to be set before setContentView, or the inflated views would not pick
			// it up.
			setTheme(R.style.settingMenuNightTheme);
			isTextColorChanged=true;
		}else{
			setTheme(R.style.settingMenuTheme);
		}

		setContentView(R.layout.activity_settings);
		fontColorText = (TextView)findViewById(R.id.textValue);
		speedometertextValue = (TextView)findViewById(R.id.speedometertextValue);
		//read properties from "androidproject.properties" file
		context = this;	
		assetsPropertyReader = new AssetsPropertyReader(context);
		// The properties supply background colours, the six font colours and the cache file name
		// used in onPause and onResume.
		properties = assetsPropertyReader.getProperties("androidproject.properties");
		if(isTextColorChanged){
			// Color.parseColor throws IllegalArgumentException if the property is missing or not a
			// valid colour string.
			fontColorText.setBackgroundColor(Color.parseColor(properties.getProperty("TEXTVIEW_BACKGROUND_NIGHT_THEME")));
			speedometertextValue.setBackgroundColor(Color.parseColor(properties.getProperty("TEXTVIEW_BACKGROUND_NIGHT_THEME")));
		}else{
			fontColorText.setBackgroundColor(Color.parseColor(properties.getProperty("TEXTVIEW_BACKGROUND_DAY_THEME")));
			speedometertextValue.setBackgroundColor(Color.parseColor(properties.getProperty("TEXTVIEW_BACKGROUND_DAY_THEME")));
		}

		//Adding font color to list for displaying in spinner
		list.add(properties.getProperty("FONT_COLOR_1"));
		list.add(properties.getProperty("FONT_COLOR_2"));
		list.add(properties.getProperty("FONT_COLOR_3"));
		list.add(properties.getProperty("FONT_COLOR_4"));
		list.add(properties.getProperty("FONT_COLOR_5"));
		list.add(properties.getProperty("FONT_COLOR_6"));
		resolver = getContentResolver();
		//setting params for displaying settings window
		layoutParams = getWindow().getAttributes();
		layoutParams.x = 50;
		// Converts density-independent units to pixels; on a display with density 2.0, 550 dip
		// becomes 1100 px high and 650 dip becomes 1300 px wide.
		layoutParams.height = 	(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 550,  getResources().getDisplayMetrics());
		layoutParams.width =   (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 650,  getResources().getDisplayMetrics());
		layoutParams.y = 10;
		getWindow().setAttributes(layoutParams);

		//Speed setting
		speedSwitchVal = (Switch)findViewById(R.id.speed_swith);
		// Speed and time switches always start on here; onResume overrides them when the cache
		// file exists.
		speedSwitchVal.setChecked(true);
		//Theme setting
		themeSwitchVal = (Switch)findViewById(R.id.theme_swith);
		if(theme!=null &&  theme.equals("NIGHT")){
			themeSwitchVal.setChecked(true);

		}
		else{
			themeSwitchVal.setChecked(false);

		}
		//Time setting
		timeSwitchVal=(Switch)findViewById(R.id.time_swith);
		timeSwitchVal.setChecked(true);

		// The listener is added after the initial setChecked, so the initial state does not mark a
		// change; a later setChecked that flips the switch, such as the restore in onResume, does
		// set the flag.
		themeSwitchVal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				isThemeChanged = true;
			}

		});
		screenBrightnessVal = (SeekBar)findViewById(R.id.screenbrightnessbar);
		// A range of 0 to 255 matches the system SCREEN_BRIGHTNESS value, so the slider position
		// can be written back to it unchanged.
		screenBrightnessVal.setMax(255);
		screenBrightnessVal.setKeyProgressIncrement(1);
		try {
			// Starts the slider at the current system brightness.
			screenBrightnessVal.setProgress(android.provider.Settings.System.getInt(resolver,
					android.provider.Settings.System.SCREEN_BRIGHTNESS));
		} catch (Settings.SettingNotFoundException e) {
			//Should never occur!
			e.printStackTrace();
			System.out.println("Exception has occured "+e.getMessage());
		}
		//change screen brightness when slider position is moved (Does not store setting permanently)
		screenBrightnessVal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A position of 0 is raised to 5 before it is applied, so the window never gets a
				// brightness of 0.
				if (progress == 0) {
					progress=progress+5;
				}
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Window brightness is a float from 0 to 1, so position 128 gives 128 / 255 ≈ 0.50
				// and the raised minimum of 5 gives ≈ 0.02.
				lp.screenBrightness = progress / 255.0f;
				getWindow().setAttributes(lp);

			}
		});


		//Setting Color Spinner
		fontSpinner = (Spinner)findViewById(R.id.colorSpinner);
		// Both spinners are built over the same list, so the same position means the same colour
		// in each.
		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, 0,list);
		fontSpinner.setAdapter(adapter);
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,View view,int position,long id) {
				String color;
				// When a row view is supplied, the colour is read from its spinnertext label;
				// otherwise it comes from the adapter item at that position.
				if(view!=null)
					color=((TextView) view.findViewById(R.id.spinnertext)).getText().toString();
				else
					color=parentView.getItemAtPosition(position).toString();
				// Only the preview text colour changes here; nothing is stored until onPause
				// writes the selected position.
				fontColorText.setTextColor(Color.parseColor(color));   
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		//Setting SpeedoMeter Color Spinner
		speedometerSpinner = (Spinner)findViewById(R.id.speedometercolorSpinner);
		CustomSpinnerAdapter speedometerAdapter = new CustomSpinnerAdapter(this, 0,list);
		speedometerSpinner.setAdapter(speedometerAdapter);
		speedometerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View view,
					int position, long id) {
				String colorVal;
				if(view!=null)
					colorVal=((TextView) view.findViewById(R.id.spinnertext)).getText().toString();
				else
					colorVal=parentView.getItemAtPosition(position).toString();
				speedometertextValue.setTextColor(Color.parseColor(colorVal));   
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning true shows the inflated settings menu.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	/**
	 * Displays a set of five seek bars JUST LIKE the Android slider system
	 * When clicked "Settings" button
	 * 
	 * */
	public void getVolumeSettings(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v1 = getLayoutInflater().inflate(R.layout.volume_setting, null);
		builder.setView(v1);
		builder.setCancelable(true);
		// All five rows contain a child with the same seekbar id, so each row container is located
		// first and the bar is looked up inside it.
		final SeekBar seekbar1 = (SeekBar)v1.findViewById(R.id.volume_Row1).findViewById(R.id.seekbar);
		SeekBar seekbar2 = (SeekBar)v1.findViewById(R.id.volume_Row2).findViewById(R.id.seekbar);
		SeekBar seekbar3 = (SeekBar)v1.findViewById(R.id.volume_Row3).findViewById(R.id.seekbar);
		SeekBar seekbar4 = (SeekBar)v1.findViewById(R.id.volume_Row4).findViewById(R.id.seekbar);
		SeekBar seekbar5 = (SeekBar)v1.findViewById(R.id.volume_Row5).findViewById(R.id.seekbar);
		final SoundManager smanager = new SoundManager(this);
		// Done only closes the dialog; each slider's value has already been handed to the
		// SoundManager when that slider was released.
		builder.setPositiveButton("Done",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// cancel() closes the dialog; setCancelable(true) also allows it to be dismissed
				// with back or a touch outside.
				dialog.cancel();
			}
		});
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Each bar's maximum is the maximum of its audio stream; bars two to four all use the
		// notification stream.
		seekbar1.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
		seekbar2.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		seekbar3.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		seekbar4.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		seekbar5.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));



		// The bars start at the current stream volumes.
		seekbar1.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
		seekbar2.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		seekbar3.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		seekbar4.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		seekbar5.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// incrementProgressBy moves each bar up from its current volume and stops at the maximum;
		// with a system volume of 5 out of 7, the first bar starts at 7.
		seekbar1.incrementProgressBy(2);
		seekbar2.incrementProgressBy(1);
		seekbar3.incrementProgressBy(2);
		seekbar4.incrementProgressBy(2);
		seekbar5.incrementProgressBy(1);

		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is applied only when the touch ends, not on every progress step, and a
				// toast then shows the chosen value.
				smanager.setLoginSoundValue(seekbar1.getProgress());
				smanager.setLoginSound();
				Toast.makeText(getApplicationContext(), "Seek 1 Value is "+seekbar1.getProgress(),Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// seekbar2 to seekbar5 read the value from the callback argument, while seekbar1
				// reads its own final reference; both give the bar that was released.
				smanager.setAlertSoundValue(seekBar.getProgress());
				smanager.setAlertSound();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		seekbar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				smanager.setVoiceValue(seekBar.getProgress());
				smanager.setVoiceSound();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		seekbar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				smanager.setMessageNotificationValue(seekBar.getProgress());
				smanager.setMessageNotification();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		seekbar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				smanager.setMessageReadValue(seekBar.getProgress());
				smanager.setMessageReadValue();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		// The dialog is built only after every bar and listener is set up, then shown.
		AlertDialog alert11 = builder.create();

		alert11.show();
	}

	/**
	 * Stores the theme setting into shared preferences and applies the screen brightness
	 * 
	 * */
	public void saveSettings(View v)
	{
		/*  Getting Switches values */

		String s =(String) (speedSwitchVal.isChecked()? speedSwitchVal.getTextOn():speedSwitchVal.getTextOff());

		// The theme preference is rewritten only if the switch was toggled since onCreate.
		if(isThemeChanged){
			// The switch's on or off label is compared with "NIGHT" to decide which theme to
			// store.
			String t= (String) (themeSwitchVal.isChecked()? themeSwitchVal.getTextOn():themeSwitchVal.getTextOff());
			if(t.equals("NIGHT")){
				// commit() writes the preference synchronously, so the value is stored before
				// restartSelf starts the new activity.
				shared.edit().putString("theme_name", "NIGHT").commit();
				// After the restart is requested, the method still goes on to save the brightness
				// and finish this activity.
				this.restartSelf();
			}else{
				shared.edit().putString("theme_name", "DAY").commit();
				this.restartSelf();
			}
		}
		String s1 = (String)(timeSwitchVal.isChecked()? timeSwitchVal.getTextOn():timeSwitchVal.getTextOff());
		String timeType =Settings.System.getString(resolver,
				Settings.System.TIME_12_24);
		System.out.println(" Time TYPE :"+timeType);
		// The same raise from 0 to 5 as the slider listener, so the stored value and the live
		// brightness agree.
		int brightnessVal=screenBrightnessVal.getProgress();
		if (brightnessVal == 0) {
			brightnessVal=brightnessVal+5;
		}
		// Writes the system-wide brightness value, which Android allows only for apps holding the
		// write-settings permission.
		android.provider.Settings.System.putInt(resolver,               
				Settings.System.SCREEN_BRIGHTNESS, brightnessVal);
		//this will set the actual screen brightness on the fly
		layoutParams.screenBrightness = brightnessVal / 255.0f;
		// The brightness is also applied to this window, so the change shows before finish().
		getWindow().setAttributes(layoutParams);
		/*finishes this activity*/
		finish();
	}
	/**
	 * Starts the package's launch activity with CLEAR_TOP, which removes activities above it so
	 * the new theme is read when it is created.
	 */
	private void restartSelf() {
		Intent intent = getBaseContext().getPackageManager().
				getLaunchIntentForPackage( getBaseContext().getPackageName() );
		// With CLEAR_TOP, an existing instance of the launch activity ends up on top instead of a
		// second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	/** Stores the current selected settings into temporary cache file on Pause method
	* */
	@Override
	protected void onPause() {
		super.onPause();
		// Runs whenever the activity leaves the foreground, including after saveSettings calls
		// finish().
		Log.e("DEBUG", "OnPause of SettingsActivity");
		/*  Getting Switches values */
		String s =(String) (speedSwitchVal.isChecked()? speedSwitchVal.getTextOn():speedSwitchVal.getTextOff());
		String t= (String) (themeSwitchVal.isChecked()? themeSwitchVal.getTextOn():themeSwitchVal.getTextOff());
		String s1 = (String)(timeSwitchVal.isChecked()? timeSwitchVal.getTextOn():timeSwitchVal.getTextOff());
		int brightnessVal=screenBrightnessVal.getProgress();
		if (brightnessVal == 0) {
			brightnessVal=brightnessVal+5;
		}
		//this will set the actual screen brightness on the fly
		layoutParams.screenBrightness = brightnessVal / 255.0f;
		getWindow().setAttributes(layoutParams);
		// Selected spinner positions are saved rather than colour strings; onResume passes them
		// back to setSelection.
		int index=fontSpinner.getSelectedItemPosition();
		int speedometerResID=speedometerSpinner.getSelectedItemPosition();

		File cDir = getBaseContext().getCacheDir();
		// The path is built from the cache directory and the TEMP_FILE_NAME property loaded in
		// onCreate.
		tempFile =  new File(cDir.getPath() +  "/"+properties.getProperty("TEMP_FILE_NAME"));
		/*
		 * Putting Values into temporary files
		 *   1    ->  s
		 *   2    ->  t
		 *   3    ->  s1
		 *   4    ->  index
		 *   5    ->  speedometerResID
		 *   
		*/
		try {
			// Writes five lines in a fixed order: speed label, theme label, time label, font
			// colour position, speedometer colour position. onResume reads them back by these
			// indices.
			FileWriter writer = new FileWriter(tempFile);
			writer.write(s+"\n");
			writer.write(t+"\n");
			writer.write(s1+"\n");
			writer.write(index+"\n");
			writer.write(speedometerResID+"\n");
			// An IOException is only printed, so the cache file may be left missing or partly
			// written.
			writer.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	/** Reads the configurable values from the temp cache file (if exists)
	 * */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("DEBUG", "onResume of SettingsActivity");
		File cDir = getBaseContext().getCacheDir();
		// onCreate always runs before this, so properties is already loaded when the file name is
		// built.
		tempFile =  new File(cDir.getPath() +  "/"+properties.getProperty("TEMP_FILE_NAME"));
		
		// canRead is false when no cache file exists yet, as on the first open, so the defaults
		// from onCreate remain.
		if(tempFile.canRead()){
			//read temp cache file and restore previous values of settings
			//explicitly setting the properties
			ArrayList<String> result=new ArrayList<String>();
			FileReader fReader;
			try {
				fReader = new FileReader(tempFile);
				BufferedReader bReader=new BufferedReader(fReader);
				String strLine ="";
				while(( strLine=bReader.readLine())!=null){
					result.add(strLine);
				}
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			//1 - Speed Setting
			if(result.get(0).equals("KPH"))
				speedSwitchVal.setChecked(true);
			else
				speedSwitchVal.setChecked(false);

			//2 - Theme  Setting
			if(result.get(1).equals("NIGHT"))
				themeSwitchVal.setChecked(true);
			else
				themeSwitchVal.setChecked(false);

			//3. Time Setting  - 24HR OR 12 HR
			if(result.get(2).equals("24HR"))
				timeSwitchVal.setChecked(true);
			else
				timeSwitchVal.setChecked(false);

			//4. Color Setting
			fontSpinner.setSelection(Integer.parseInt(result.get(3)));
			//5. SpeedoMeter Color
			speedometerSpinner.setSelection(Integer.parseInt(result.get(4)));

			// The slider is reset to the system brightness rather than a cached value, so it
			// reflects any change saveSettings wrote.
			try {
				screenBrightnessVal.setProgress(android.provider.Settings.System.getInt(resolver,
						android.provider.Settings.System.SCREEN_BRIGHTNESS));
			} catch (Settings.SettingNotFoundException e) {

				e.printStackTrace();
			}
		}
		else
		{
			Log.e("DEBUG", "temp cache file is still null");
		}
	}


}
