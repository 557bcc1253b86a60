package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garneria.host.Host;
import com.garneria.sync.SyncController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest
{
	private Host host;
	private Hashtable item;
	private Object activityClass;

	@After
	public void tearDown() throws Exception
	{
		if (activityClass != null)
		{
			item.put("PrimaryActivityClass", activityClass);
		}
		host.shutdown();
	}

	private Activity launch() throws Exception
	{
		host.launch();
		return host.waitFor(new Callable<Activity>()
		{
			public Activity call()
			{
				return host.foreground() instanceof LoadingActivity ? null : host.foreground();
			}
		}, 20000);
	}

	@Test
	public void launcherStartsTheActivityThatUiconfigNames() throws Exception
	{
		host = new Host();
		Activity shown = launch();
		assertTrue(shown instanceof SatTrackActivity);
		assertEquals("http://tracking.example/ui/index.html", shown.getIntent().getStringExtra("HomePage"));
		// uiconfig was unknown at first: the launcher registered it as a required model
		assertNotNull(SyncController.getInstance().getDataAdapter().getModelSpecification("uiconfig"));
	}

	@Test
	public void unknownActivityClassStartsNothing() throws Exception
	{
		host = new Host();
		item = Host.proxy.model("uiconfig").get(Host.IMEI);
		activityClass = item.put("PrimaryActivityClass", "NoSuchActivity");
		host.launch();
		host.waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return SyncController.getInstance() != null && SyncController.getInstance().getDataAdapter().getModelContents("uiconfig").size() == 1;
			}
		}, 20000);
		host.run(500);
		assertTrue(host.foreground() == null || host.foreground() instanceof LoadingActivity);
	}
}
