package com.garneria.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.LinkedList;

/**
 * The device's speech engine: it says (Robolectric's ShadowTextToSpeech keeps the text) and plays
 * silences, one utterance after the other in the order they were queued (QUEUE_FLUSH drops what
 * is queued), and tells the app's utterance listener as each starts and is done, or is stopped.
 * Robolectric's own finishes only speech and plays no silence. A shadow of TextToSpeech, named in
 * src/test/resources/robolectric.properties.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech
{
	/** The utterances queued, the one being said first: its id (or null) and its length in milliseconds. */
	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private final Handler engine = new Handler(Looper.getMainLooper());
	private final Runnable done = new Runnable()
	{
		public void run()
		{
			synchronized (SpeechEngine.this)
			{
				tell(queue.remove()[0], "done", false);
				next();
			}
		}
	};

	@Implementation
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId)
	{
		int result = super.speak(text, queueMode, params, null);
		return result == TextToSpeech.SUCCESS ? queue(queueMode, utteranceId, 0) : result;
	}

	@Implementation
	protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId)
	{
		return isShutdown() ? TextToSpeech.ERROR : queue(queueMode, utteranceId, durationInMs);
	}

	@Implementation
	protected int stop()
	{
		flush();
		return super.stop();
	}

	private synchronized int queue(int queueMode, String utteranceId, long millis)
	{
		if (queueMode == TextToSpeech.QUEUE_FLUSH)
		{
			flush();
		}
		queue.add(new Object[] { utteranceId, millis });
		if (queue.size() == 1)
		{
			next();
		}
		return TextToSpeech.SUCCESS;
	}

	/** Starts the utterance at the head of the queue, if any. */
	private void next()
	{
		if (!queue.isEmpty())
		{
			tell(queue.getFirst()[0], "start", false);
			engine.postDelayed(done, (Long) queue.getFirst()[1]);
		}
	}

	/** Drops every queued utterance, the one being said too. */
	private synchronized void flush()
	{
		engine.removeCallbacks(done);
		for (Object[] utterance : queue)
		{
			tell(utterance[0], "stop", utterance == queue.getFirst());
		}
		queue.clear();
	}

	/** Tells the app's listener, from the main looper, as the device's engine tells it from its own thread. */
	private void tell(final Object utteranceId, final String event, final boolean interrupted)
	{
		final UtteranceProgressListener listener = getUtteranceProgressListener();
		if (utteranceId == null || listener == null)
		{
			return;
		}
		engine.post(new Runnable()
		{
			public void run()
			{
				if (event.equals("start"))
				{
					listener.onStart((String) utteranceId);
				}
				else if (event.equals("done"))
				{
					listener.onDone((String) utteranceId);
				}
				else
				{
					listener.onStop((String) utteranceId, interrupted);
				}
			}
		});
	}
}
