package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.WindowManager;

import com.garneria.host.Host;
import com.garneria.sattrack.R;
import com.garneria.sync.SyncController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	static final String HOME_PAGE = "http://tracking.example/ui/index.html";

	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
		Host.proxy.model("uiconfig").get(Host.IMEI).put("PrimaryActivityClass", "SatTrackActivity");
	}

	/** Waits until the front activity is one of the given class. */
	static <T extends Activity> T waitForScreen(final Host host, final Class<T> cls) throws Exception
	{
		return cls.cast(host.waitFor(new Callable<Activity>()
		{
			public Activity call()
			{
				return cls.isInstance(host.foreground()) ? host.foreground() : null;
			}
		}, 30000));
	}

	/** Opens HomeActivity as LoadingActivity does when the uiconfig names it. */
	static HomeActivity open(Host host) throws Exception
	{
		host.app.startActivity(new Intent(host.app, HomeActivity.class).putExtra("HomePage", HOME_PAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return waitForScreen(host, HomeActivity.class);
	}

	/** The sync service's controller once its store is open: fixes are passed on through it, as PositionManager does. */
	static SyncController sync(Host host) throws Exception
	{
		return host.waitFor(new Callable<SyncController>()
		{
			public SyncController call()
			{
				try
				{
					SyncController.getInstance().getDataAdapter().getLastKnownLocation();
					return SyncController.getInstance();
				}
				catch (Exception notYet)
				{
					return null;
				}
			}
		}, 10000);
	}

	@Test
	public void launcherOpensHomeWithTheNamedTabsOverThePagers() throws Exception
	{
		host = new Host();
		Host.proxy.model("uiconfig").get(Host.IMEI).put("PrimaryActivityClass", "HomeActivity");
		host.launch();
		HomeActivity home = waitForScreen(host, HomeActivity.class);

		ActionBar bar = home.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(3, bar.getTabCount());
		assertEquals("HUD", bar.getTabAt(0).getText());
		assertEquals("Communication", bar.getTabAt(1).getText());
		assertEquals("Notifications", bar.getTabAt(2).getText());
		ViewPager tabs = (ViewPager) home.findViewById(R.id.tabPager);
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, tabs.getCurrentItem());

		ViewPager fragments = (ViewPager) home.findViewById(R.id.fragmentPager);
		assertSame(fragments, home.getWebFragment().getView().getParent());
		assertSame(fragments, home.getMapFragment().getView().getParent());

		assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		host.pump();
		assertSame(home, host.foreground());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeUsesTheLayoutsFragmentsInTheSavedNightTheme() throws Exception
	{
		host = new Host();
		host.app.getSharedPreferences("app_theme", 0).edit().putString("theme_name", "NIGHT").commit();
		shadowOf(((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		HomeActivity home = open(host);

		assertEquals(R.style.nightTheme, home.getThemeResId());
		assertNull(home.findViewById(R.id.fragmentPager));
		assertSame(home.getSupportFragmentManager().findFragmentById(R.id.mapFragment), home.getMapFragment());
		assertSame(home.getSupportFragmentManager().findFragmentById(R.id.webFragment), home.getWebFragment());
		assertEquals(HOME_PAGE, shadowOf(home.getWebFragment().getBrowser()).getLastLoadedUrl());
	}
}
