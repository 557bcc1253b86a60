package com.garneria.generic.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.garneria.event.EventDispatcher;
import com.garneria.host.Host;
import com.garneria.sattrack.SatTrackSyncService;
import com.garneria.sattrack.activities.SatTrackPage;
import com.garneria.sync.events.BrowserEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BrowserClientTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void linksOpenTheDialerAndMailAssetsAreServedAndPageEventsArrive() throws Exception
	{
		host = new Host();
		SatTrackPage page = new SatTrackPage(host);
		WebViewClient client = shadowOf(page.web).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(page.web, "tel:0800123456"));
		Intent dial = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0800123456", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(page.web, "mailto:someone@example.com"));
		Intent mail = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(client.shouldOverrideUrlLoading(page.web, "http://tracking.example/ui/jobs.html"));

		WebResourceResponse tone = client.shouldInterceptRequest(page.web, "http://rgpsasset.com/tone.wav#start");
		assertEquals(844, tone.getData().available());
		assertNull(client.shouldInterceptRequest(page.web, "http://rgpsasset.com/missing.html"));
		assertNull(client.shouldInterceptRequest(page.web, "http://tracking.example/ui/index.html"));

		final Vector<String> events = new Vector<String>();
		EventDispatcher.getInstance().registerEventListener(new BrowserEvents.Listener()
		{
			public String getListenerName()
			{
				return "page";
			}

			public void onPageLoaded(Object browser)
			{
				events.add("loaded");
			}

			public void onPageError(Object browser)
			{
				events.add("error");
			}
		});
		client.onPageFinished(page.web, "http://tracking.example/ui/index.html");
		client.onReceivedError(page.web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "http://tracking.example/ui/index.html");
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return events.size() == 2;
			}
		}, 10000);
		assertEquals("[loaded, error]", events.toString());

		// with the sync service stopped, the page's events wait for its next controller without holding the UI thread
		host.app.stopService(new Intent(host.app, SatTrackSyncService.class));
		host.pump();
		final Thread ui = Thread.currentThread();
		Timer hung = new Timer();
		hung.schedule(new TimerTask()
		{
			public void run()
			{
				ui.interrupt();
			}
		}, 5000);
		client.onPageFinished(page.web, "http://tracking.example/ui/jobs.html");
		client.onReceivedError(page.web, WebViewClient.ERROR_TIMEOUT, "timed out", "http://tracking.example/ui/jobs.html");
		hung.cancel();
		host.app.startService(new Intent(host.app, SatTrackSyncService.class));
		assertTrue(host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return logged("Browser ready: http://tracking.example/ui/jobs.html") == 1 && logged("Browser load failed") == 2;
			}
		}, 10000));
	}

	private static int logged(String text)
	{
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			n += item.msg.equals(text) ? 1 : 0;
		}
		return n;
	}
}
