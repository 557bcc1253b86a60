package com.garneria.sattrack.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.garneria.host.Host;

import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * SatTrackActivity as LoadingActivity starts it, the bridges that it registered on its WebView, and
 * the JavaScript that the app has sent to its page (the bundle logs each script it invokes).
 */
public class SatTrackPage
{
	public final Host host;
	public final SatTrackActivity activity;
	public final WebView web;

	public SatTrackPage(final Host host) throws Exception
	{
		this.host = host;
		host.launch();
		activity = (SatTrackActivity) host.waitFor(new Callable<Activity>()
		{
			public Activity call()
			{
				return host.foreground() instanceof SatTrackActivity ? host.foreground() : null;
			}
		}, 30000);
		web = activity.getBrowser();
	}

	public Object bridge(String name)
	{
		return shadowOf(web).getJavascriptInterface(name);
	}

	/** Every script sent to the page so far, one a line. */
	public String sent()
	{
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.startsWith("Invoking javascript: "))
			{
				sb.append(item.msg.substring(21)).append('\n');
			}
		}
		return sb.toString();
	}

	/** How many times the text has been sent to the page. */
	public int count(String text)
	{
		return sent().split(Pattern.quote(text), -1).length - 1;
	}

	/** Waits until the text has been sent to the page that many times, else fails; gives all the scripts sent by then. */
	public String waitForJs(final String text, final int times) throws Exception
	{
		if (!host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return count(text) >= times;
			}
		}, 10000))
		{
			throw new AssertionError("not sent to the page " + times + " times: " + text);
		}
		return sent();
	}

	public String waitForJs(String text) throws Exception
	{
		return waitForJs(text, 1);
	}
}
