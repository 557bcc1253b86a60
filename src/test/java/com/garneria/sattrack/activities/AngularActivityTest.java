package com.garneria.sattrack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.garneria.host.Host;
import com.garneria.trackingcore.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AngularActivityTest
{
	private Host host;
	private Map<String, Hashtable> uiconfig;
	private Hashtable item;

	/** The server's uiconfig names AngularActivity and the duress page, as issue 9 sets it. */
	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		uiconfig = Host.proxy.model("uiconfig");
		item = uiconfig.get(Host.IMEI);
		Hashtable angular = new Hashtable(item);
		angular.put("PrimaryActivityClass", "AngularActivity");
		angular.put("HomePage", "http://localhost:23513/duress/index.html");
		uiconfig.put(Host.IMEI, angular);
	}

	@After
	public void tearDown() throws Exception
	{
		uiconfig.put(Host.IMEI, item);
		host.shutdown();
		AngularActivity.setDeviceName(null);
	}

	public static String get(String path) throws Exception
	{
		InputStream in = new URL("http://localhost:23513" + path).openStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	private Activity start() throws Exception
	{
		return host.waitFor(new Callable<Activity>()
		{
			public Activity call()
			{
				return host.foreground() instanceof AngularActivity ? host.foreground() : null;
			}
		}, 20000);
	}

	private String stateAfter(final String action) throws Exception
	{
		get("/duress/" + action + "?fajax=true");
		return host.waitFor(new Callable<String>()
		{
			public String call() throws Exception
			{
				String state = get("/duress/state?fajax=true");
				return state.contains("\"sending\"") ? null : state;
			}
		}, 20000);
	}

	@Test
	public void duressPageSendsTheAlarmThroughTheWebServer() throws Exception
	{
		host.launch();
		AngularActivity shown = (AngularActivity) start();
		assertTrue(get("/duress/index.html").contains("Send duress"));
		// Only the page on this machine reaches the server: 127.0.0.2 stands for its other addresses
		try
		{
			new Socket("127.0.0.2", 23513).close();
			fail("the duress web server answers at 127.0.0.2");
		}
		catch (ConnectException e)
		{
		}
		Object reachgps = shadowOf(shown.getBrowser()).getJavascriptInterface("reachgps");
		Method init = reachgps.getClass().getMethod("init");
		init.setAccessible(true);
		init.invoke(reachgps);
		assertEquals("javascript:angular.element(document.body).injector().get('nativeUpdates').enableUpdates()",
				shadowOf(shown.getBrowser()).getLastLoadedUrl());
		assertTrue(get("/monitor?fajax=true").contains("\"status\""));

		int reports = Host.tracking.reports.size();
		assertEquals("{\"state\":\"sent\"}", stateAfter("send"));
		assertTrue(Host.tracking.reports.subList(reports, Host.tracking.reports.size()).toString().contains("type=alarm"));
		assertEquals("{\"state\":\"reset\"}", stateAfter("reset"));
	}

	@Test
	public void settingsAreSavedLoadedAndObeyed() throws Exception
	{
		host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		start();
		assertEquals("{\"iKeyEnabled\":\"false\"}", get("/settings/load?fajax=true&settingName=iKeyEnabled"));
		assertEquals("{\"vibrateOnDuress\":\"true\"}", get("/settings/load?fajax=true&settingName=vibrateOnDuress"));
		get("/settings/save?fajax=true&settingName=iKeyEnabled&settingValue=true");
		get("/settings/save?fajax=true&settingName=vibrateOnDuress&settingValue=false");
		assertEquals("{\"iKeyEnabled\":\"true\"}", get("/settings/load?fajax=true&settingName=iKeyEnabled"));
		assertEquals("{\"vibrateOnDuress\":\"false\"}", get("/settings/load?fajax=true&settingName=vibrateOnDuress"));

		assertEquals("{\"state\":\"sent\"}", stateAfter("send"));
		assertNull(shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void theScreenComesUpWhileTheServerIsSlowToAnswerTheRegistrationLookup() throws Exception
	{
		final ServerSocket slow = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		final CountDownLatch shown = new CountDownLatch(1);
		final AtomicBoolean answered = new AtomicBoolean();
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket request = slow.accept();
					shown.await(30, TimeUnit.SECONDS);
					answered.set(true);
					request.close();
					slow.close();
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		String given = Config.host;
		Config.host = "http://127.0.0.1:" + slow.getLocalPort();
		try
		{
			host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			assertTrue(start() instanceof AngularActivity);
			assertFalse(answered.get());
		}
		finally
		{
			Config.host = given;
			shown.countDown();
		}
	}

	@Test
	public void unregisteredDeviceOpensTheRegistrationAlert() throws Exception
	{
		host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(start() instanceof AngularActivity);

		host.foreground().finish();
		host.pump();
		assertNull(host.foreground());
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
		host.app.startActivity(new Intent(host.app, AngularActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity shown = host.waitFor(new Callable<Activity>()
		{
			public Activity call()
			{
				return host.foreground() instanceof DeviceRegistrationAlert ? host.foreground() : null;
			}
		}, 20000);
		assertTrue(shown instanceof DeviceRegistrationAlert);
	}
}
