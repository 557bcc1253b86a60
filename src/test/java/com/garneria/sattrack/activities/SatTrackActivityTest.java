package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import com.garneria.host.Host;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.js.functionality.NativeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SatTrackActivityTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void pageRegistersItsBridgesAndActsOnItsMenuItemsAndKeys() throws Exception
	{
		host = new Host();
		final SatTrackPage page = new SatTrackPage(host);
		for (String name : new String[] {"NativeUtils", "AudioServices", "SyncBridge", "TrackingStatus", "MessagingEventsBridge",
				"MessagingStatusBridge", "UpdateLauncher", "LBS"})
		{
			assertNotNull(name, page.bridge(name));
		}
		NativeUtils utils = (NativeUtils) page.bridge("NativeUtils");
		assertTrue(utils.hasLoaded());

		// The menu is the page's once it has loaded; shown twice, it holds each item once
		shadowOf(page.web).getWebViewClient().onPageFinished(page.web, "http://tracking.example/ui/index.html");
		utils.updateMenuItems("[{\"title\":\"Jobs\",\"type\":\"SimClick\",\"action\":\"jobs\"},{\"title\":\"-\",\"type\":\"Separator\"},"
				+ "{\"title\":\"Refresh\",\"type\":\"JSCall\",\"action\":\"main.refresh()\"},"
				+ "{\"title\":\"Hide\",\"type\":\"NativeCall\",\"action\":\"SendBackground\"}]");
		final Menu menu = new RoboMenu(page.activity);
		assertTrue(host.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				page.activity.onPrepareOptionsMenu(menu);
				return menu.size() > 0;
			}
		}, 10000));
		page.activity.onPrepareOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("Jobs", menu.getItem(0).getTitle());
		assertEquals(1, menu.getItem(1).getGroupId());

		page.activity.onOptionsItemSelected(menu.getItem(0));
		page.waitForJs("$('#jobs').trigger('click')");
		page.activity.onOptionsItemSelected(menu.getItem(1));
		page.waitForJs("main.refresh();");
		assertFalse(shadowOf(page.activity).isTaskMovedToBack());
		page.activity.onOptionsItemSelected(menu.getItem(2));
		assertTrue(shadowOf(page.activity).isTaskMovedToBack());

		// Back does nothing until the page sets it, then what the page set
		page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.pump();
		assertFalse(page.activity.isFinishing());
		utils.updateHardkeyBehaviour("{\"back_key\":{\"type\":\"JSCall\",\"action\":\"main.back()\"}}");
		page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.waitForJs("main.back();");

		// doExit closes the page as the user's exit
		utils.doExit();
		host.pump();
		assertTrue(page.activity.isDestroyed());
	}

	@Test
	public void scriptsHeldWhileAFieldIsEditedRunWhenThePageIsLaidOutAgain() throws Exception
	{
		host = new Host();
		SatTrackPage page = new SatTrackPage(host);
		shadowOf(page.web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
		// a batch the runner had already cleared before the field was entered goes first
		idle(Duration.ZERO);
		JavascriptInterfaceBundle.getInstance().invokeJavascript("main.typed()");
		idle(Duration.ZERO);
		assertEquals(0, page.count("main.typed()"));
		shadowOf(page.web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		page.web.requestLayout();
		idle(Duration.ofMillis(50));
		assertEquals(1, page.count("main.typed()"));
	}

	/** Runs the main looper for a while without the rest of the system (no broadcasts, no new scripts). */
	private static void idle(Duration advance) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(advance);
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
