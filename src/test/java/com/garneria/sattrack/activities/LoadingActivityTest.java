package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garneria.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void launcherStartsTheActivityThatUiconfigNames() throws Exception
	{
		host = new Host();
		host.launch();
		Activity shown = host.waitFor(new Callable<Activity>()
		{
			public Activity call()
			{
				return host.foreground() instanceof LoadingActivity ? null : host.foreground();
			}
		}, 20000);
		assertTrue(shown instanceof SatTrackActivity);
		assertEquals("http://tracking.example/ui/index.html", shown.getIntent().getStringExtra("HomePage"));
	}
}
