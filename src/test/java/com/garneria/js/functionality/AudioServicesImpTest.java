package com.garneria.js.functionality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServicesImpTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void pageSpeaksPlaysTonesCancelsAndSetsTheVolume() throws Exception
	{
		host = new Host();
		SatTrackPage page = new SatTrackPage(host);
		AudioServices audio = (AudioServices) page.bridge("AudioServices");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

		audio.speak("Turn left", "said");
		assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
		audio.cancelSpeech();
		assertTrue(shadowOf(tts).isStopped());

		// A tone calls back when it ends, when it is cancelled, and at once when it can't be played
		audio.playTone("tone.wav", "ended");
		host.run(200);
		assertFalse(page.sent().contains("_invokeCallback('ended')"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		page.waitForJs("main.sync._invokeCallback('ended');");
		audio.playTone("tone.wav", "cancelled");
		audio.cancelTonePlayback();
		page.waitForJs("main.sync._invokeCallback('cancelled');");
		audio.playTone("missing.wav", "missing");
		page.waitForJs("main.sync._invokeCallback('missing');");
		for (String id : new String[] {"ended", "cancelled", "missing"})
		{
			assertEquals(id, 1, page.count("_invokeCallback('" + id + "')"));
		}

		audio.setVolumeLevel(5);
		assertEquals(5, audio.getVolumeLevel());
		audio.setVolumeLevel(audio.getMaxVolume() + 5);
		assertEquals(audio.getMaxVolume(), audio.getVolumeLevel());
		audio.setVolumeLevel(-3);
		assertEquals(0, audio.getVolumeLevel());
	}
}
