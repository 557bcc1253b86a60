package com.garneria.sattrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SatTrackAppTest
{
	@Test
	public void startStartsTheFourServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			started.add(intent.getComponent().getShortClassName());
		}
		assertEquals("[.SatTrackSyncService, .SatTrackTrackingService, .SatTrackDuressService, .SatTrackUpdateService]",
				started.toString());
	}
}
