package com.garneria.sattrack.networkreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	@Test
	public void connectivityShowsOrHidesThePagesMap() throws Exception
	{
		host = new Host();
		SatTrackPage page = new SatTrackPage(host);
		host.app.sendBroadcast(new Intent(NetworkReceiver.ACTION_NETWORK_TEST).putExtra("Connection", false));
		page.waitForJs("main.hudview.hideMap(true)");
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		page.waitForJs("main.hudview.hideMap(false)");
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		page.waitForJs("main.hudview.hideMap(true)", 2);
	}
}
