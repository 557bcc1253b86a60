package com.garneria.trackingcore.IOReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garneria.host.Host;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.sattrack.activities.SatTrackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IOReceiverTest
{
	private Host host;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	private long logouts()
	{
		return ShadowLog.getLogs().stream().filter(l -> l.msg.equals("Pushing main.pin.logout(); onto execQueue")).count();
	}

	@Test
	public void ignitionAndPin11LogTheDriverOutOfThePage() throws Exception
	{
		host = new Host();
		host.track = null;
		host.app.startActivity(new Intent(host.app, SatTrackActivity.class).putExtra("HomePage", "http://tracking.example/ui/index.html")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(host.waitFor(() -> JavascriptInterfaceBundle.getInstance() != null, 10000));
		host.app.sendBroadcast(new Intent(IOReceiver.TEST_IGNITION_OFF));
		host.pump();
		assertEquals(1, logouts());
		host.app.sendBroadcast(new Intent("com.garneria.messaging.rpi.ACTION_PIN_CHANGED").putExtra("PI_PIN", 7)
				.putExtra("PI_TIME", "Thu Dec 17 07:33:53 UTC 2026").putExtra("PI_STATE", true));
		host.app.sendBroadcast(new Intent("com.garneria.messaging.rpi.ACTION_PIN_CHANGED").putExtra("PI_PIN", 11)
				.putExtra("PI_TIME", "Thu Dec 17 07:34:10 UTC 2026").putExtra("PI_STATE", false));
		host.pump();
		assertEquals(2, logouts());
		assertEquals("IOReceiver GPIO - Received an update for 11 its state is false at Thu Dec 17 07:34:10 UTC 2026",
				ShadowLog.getLogsForTag("IORECEIVER").get(1).msg);
	}
}
