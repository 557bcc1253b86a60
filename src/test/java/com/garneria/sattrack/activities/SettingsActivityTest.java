package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.garneria.host.Host;
import com.garneria.sattrack.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	private static final int[] ROWS = { R.id.volume_Row1, R.id.volume_Row2, R.id.volume_Row3, R.id.volume_Row4, R.id.volume_Row5 };

	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	/** Opens the settings screen from HomeActivity's menu. */
	private SettingsActivity open() throws Exception
	{
		HomeActivity home = HomeActivityTest.open(host);
		shadowOf(home).clickMenuItem(R.id.action_settings);
		return HomeActivityTest.waitForScreen(host, SettingsActivity.class);
	}

	@Test
	public void settingsColourTheSamplesSetBrightnessAndVolumeAndRestartInTheChosenTheme() throws Exception
	{
		host = new Host();
		SettingsActivity settings = open();

		Spinner font = (Spinner) settings.findViewById(R.id.colorSpinner);
		assertEquals(6, font.getAdapter().getCount());
		assertEquals("#FFFFFF", font.getAdapter().getItem(0));
		assertEquals("#FFFF00", font.getAdapter().getItem(5));
		font.setSelection(2);
		Spinner speedometer = (Spinner) settings.findViewById(R.id.speedometercolorSpinner);
		speedometer.setSelection(4);
		host.pump();
		assertEquals(Color.RED, ((TextView) settings.findViewById(R.id.textValue)).getCurrentTextColor());
		assertEquals(Color.BLUE, ((TextView) settings.findViewById(R.id.speedometertextValue)).getCurrentTextColor());

		((SeekBar) settings.findViewById(R.id.screenbrightnessbar)).setProgress(51);
		assertEquals(0.2f, settings.getWindow().getAttributes().screenBrightness, 1e-6);

		settings.findViewById(R.id.volumeSettings).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String[] titles = { "Login sound", "Alerts", "Voice", "Message notification", "Message reading" };
		for (int i = 0; i < ROWS.length; i++)
		{
			View row = dialog.findViewById(ROWS[i]);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		SeekBar login = (SeekBar) dialog.findViewById(R.id.volume_Row1).findViewById(R.id.seekbar);
		login.setProgress(3);
		shadowOf(login).getOnSeekBarChangeListener().onStopTrackingTouch(login);
		assertEquals(3, ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
		SeekBar reading = (SeekBar) dialog.findViewById(R.id.volume_Row5).findViewById(R.id.seekbar);
		reading.setProgress(2);
		shadowOf(reading).getOnSeekBarChangeListener().onStopTrackingTouch(reading);
		assertEquals(2, ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		dialog.dismiss();

		((Switch) settings.findViewById(R.id.theme_swith)).setChecked(true);
		settings.findViewById(R.id.setting_done_button).performClick();
		assertEquals("NIGHT", host.app.getSharedPreferences("app_theme", 0).getString("theme_name", null));
		assertEquals(51, Settings.System.getInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertTrue(settings.isFinishing());
		HomeActivityTest.waitForScreen(host, LoadingActivity.class);
	}

	@Test
	public void pauseCachesTheSwitchesAndResumeRestoresThem() throws Exception
	{
		host = new Host();
		File cache = new File(host.app.getCacheDir(), "settings_cache.tmp");
		Files.write(cache.toPath(), "MPH\nNIGHT\n12HR\n3\n4\n".getBytes());
		SettingsActivity settings = open();
		assertFalse(((Switch) settings.findViewById(R.id.speed_swith)).isChecked());
		assertTrue(((Switch) settings.findViewById(R.id.theme_swith)).isChecked());
		assertFalse(((Switch) settings.findViewById(R.id.time_swith)).isChecked());
		assertEquals(3, ((Spinner) settings.findViewById(R.id.colorSpinner)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) settings.findViewById(R.id.speedometercolorSpinner)).getSelectedItemPosition());

		((Switch) settings.findViewById(R.id.speed_swith)).setChecked(true);
		((Spinner) settings.findViewById(R.id.colorSpinner)).setSelection(1);
		int brightness = Settings.System.getInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		((SeekBar) settings.findViewById(R.id.screenbrightnessbar)).setProgress(51);
		host.activities.get(host.activities.size() - 1).pause();
		assertEquals("KPH\nNIGHT\n12HR\n1\n4\n", new String(Files.readAllBytes(cache.toPath())));
		// the brightness was only tried, not saved
		assertEquals(brightness, Settings.System.getInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
	}
}
