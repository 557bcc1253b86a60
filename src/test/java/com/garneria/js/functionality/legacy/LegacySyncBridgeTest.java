package com.garneria.js.functionality.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garneria.host.Host;
import com.garneria.sattrack.activities.SatTrackPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LegacySyncBridgeTest
{
	private Host host;
	private SatTrackPage page;
	private LegacySyncBridge sync;

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	/** The page asks for the stops model (stubs/host/data/sync/stops.json) and hears its three items arrive. */
	private void openStops() throws Exception
	{
		host = new Host();
		page = new SatTrackPage(host);
		sync = (LegacySyncBridge) page.bridge("SyncBridge");
		sync.initModelType("stops", "http://tracking.example/stops/", "StopID");
		page.waitForJs("main.sync.onItemAdd('stops', JSON.parse('{", 3);
	}

	/** The results that the page's callback was given, as JSON; each callback is sent once. */
	private String results(String callback) throws Exception
	{
		String sent = page.waitForJs("main.sync._invokeCallback('" + callback + "'");
		assertEquals(callback, 1, page.count("main.sync._invokeCallback('" + callback + "'"));
		Matcher m = Pattern.compile("var parsed = JSON.parse\\('([^']*)'\\);main.sync._cache.refreshCacheItems\\('stops', parsed\\);"
				+ "main.sync._invokeCallback\\('" + callback + "', parsed\\)").matcher(sent);
		return m.find() ? m.group(1) : null;
	}

	private static String ids(String json)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\"StopID\":\"(\\d+)\"").matcher(json);
		while (m.find())
		{
			sb.append(sb.length() > 0 ? "," : "").append(m.group(1));
		}
		return sb.toString();
	}

	@Test
	public void pageLoadsQueriesAndSetsModelItemsAndHearsModelAndSyncEvents() throws Exception
	{
		openStops();
		assertTrue(page.waitForJs("main.sync.onSyncCompleted();").contains("main.sync.onSyncStarted();"));
		assertTrue(page.sent().contains("\"Note\":\"Gate<br/>code 4\""));
		assertTrue(sync.loadModelItem("stops", "1").contains("\"Note\":\"Gate<br/>code 4\""));
		sync.loadModelItems("stops", "{\"where\":[{\"field\":\"Town\",\"comparitor\":\"=\",\"value\":\"Darwin\"}]}", "darwin");
		assertEquals("3", ids(results("darwin")));
		sync.setModelItem("stops", "{\"StopID\":\"2\",\"Town\":\"Perth\",\"Seq\":\"1\",\"Note\":\"Ring<br/>first\"}");
		assertTrue(page.waitForJs("main.sync.onItemUpdated('stops'").contains("JSON.parse('{\"Note\":\"Ring<br/>first\"}')"));
	}

	@Test
	public void eachKindOfClauseReachesThePage() throws Exception
	{
		openStops();
		sync.loadModelItems("stops", "{\"where\":[{\"field\":\"Town\",\"comparitor\":\"=\",\"value\":\"Perth\"},"
				+ "{\"field\":\"Seq\",\"comparitor\":\">\",\"value\":\"1\"}]}", "where");
		sync.loadModelItems("stops", "{\"select\":[{\"field\":\"StopID\"},{\"field\":\"Seq\"}],\"order\":{\"Seq\":\"DESC\"},\"count\":2}", "order");
		sync.loadModelItems("stops", "{\"distinct\":[{\"field\":\"Town\"}],\"order\":{\"Town\":\"ASC\"}}", "distinct");
		sync.loadModelItems("stops", "{\"select\":[{\"field\":\"Town\"}],\"groupby\":\"Town\"}", "groupby");
		sync.loadModelItems("stops", "{\"where\":", "broken");
		sync.loadModelItems("stops", "{\"where\":[{\"field\":\"Nope\",\"comparitor\":\"=\",\"value\":\"x\"}]}", "nofield");
		sync.loadModelItems("stops", "{}", "all");
		sync.loadModelItems("nomodel", "{}", "none");
		assertEquals("1", ids(results("where")));
		assertEquals("3,1", ids(results("order")));
		assertEquals("[\"Darwin\",\"Perth\"]", results("distinct"));
		assertEquals("[{\"Town\":\"Darwin\"},{\"Town\":\"Perth\"}]", results("groupby"));
		page.waitForJs("main.sync._invokeCallback('broken', []);");
		page.waitForJs("main.sync._invokeCallback('nofield', []);");
		assertEquals("1,2,3", ids(results("all")));
		page.waitForJs("main.sync._invokeCallback('none', []);");
	}
}
