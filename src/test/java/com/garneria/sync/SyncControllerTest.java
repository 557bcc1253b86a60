package com.garneria.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garneria.comms.CommsAdapter;
import com.garneria.event.EventDispatcher;
import com.garneria.host.Host;
import com.garneria.sattrack.SatTrackSyncService;
import com.garneria.sattrack.jd.BrowserReceiver;
import com.garneria.sync.events.ModelEvents;
import com.garneria.sync.events.SyncEvents;
import com.garneria.trackingcore.util.Constants;
import com.garneria.util.JSONConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest
{
	private Host host;
	private ServiceController<SatTrackSyncService> service;
	private SyncDataAdapterImp store;
	private final List<String> events = new Vector<String>();

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// Registered before the controller makes the specs: each waits as an orphan for its own.
		EventDispatcher.getInstance().registerEventListener(new SyncRecorder());
		EventDispatcher.getInstance().registerEventListener(new ModelRecorder());
		service = Robolectric.buildService(SatTrackSyncService.class).create();
		await(() -> SyncController.getInstance() != null && SyncController.getInstance().isRunning());
		store = SyncController.getInstance().getDataAdapter();
	}

	@After
	public void tearDown() throws Exception
	{
		service.destroy();
		host.shutdown();
	}

	@Test
	public void passFetchesServerItemsAndPushesAClientChange() throws Exception
	{
		server("jobs", "1", "Pick up");
		store.requiredModel("jobs", "http://sync.example/jobs/", "id");
		await(() -> "Pick up".equals(title("jobs", "1")));

		server("jobs", "1", "Picked up");
		server("jobs", "2", "Drop off");
		refresh();
		await(() -> "Picked up".equals(title("jobs", "1")) && "Drop off".equals(title("jobs", "2")));

		store.setModelItem("jobs", item("2", "Dropped off"), 0);
		await(() -> "Dropped off".equals(Host.proxy.model("jobs").get("2").get("Title")) && store.getClientUpdates("jobs").isEmpty());
		assertEquals("[init, start]", events.subList(0, 2).toString());
		assertTrue(events.subList(events.indexOf("add jobs 1"), events.size()).contains("complete"));
		assertTrue(events.contains("updated jobs 1 by 1") && events.contains("updated jobs 2 by 0"));
	}

	@Test
	public void serverDeleteIsAppliedAndAnEqualHashGetsNothing() throws Exception
	{
		server("depots", "1", "Depot");
		server("depots", "2", "Yard");
		store.requiredModel("depots", "http://sync.example/depots/", "id");
		await(() -> store.getModelIdentifiers("depots").size() == 2);

		Host.proxy.edit("depots", "2", null);
		refresh();
		await(() -> request("http://sync.example/depots/sync/", "GET") != null);
		assertNull(store.getModelItem("depots", "2"));
		assertTrue(events.contains("deleted depots 2"));
		Hashtable hashed = request("http://sync.example/depots/sync/", "GET");
		assertTrue(((Hashtable) hashed.get("Args")).containsKey("GenHash"));
		assertEquals("", ((Hashtable) hashed.get("Reply")).get("Response"));
	}

	@Test
	public void networkFailureLeavesTheClientChangePending() throws Exception
	{
		server("loads", "1", "Pallets");
		store.requiredModel("loads", "http://sync.example/loads/", "id");
		await(() -> "Pallets".equals(title("loads", "1")));

		String port = System.getProperty("sattrack.syncproxy.port");
		System.setProperty("sattrack.syncproxy.port", "1");
		try
		{
			store.setModelItem("loads", item("1", "Crates"), 0);
			await(() -> events.contains("error"));
			assertEquals("[1]", store.getClientUpdates("loads").toString());
			assertEquals("Pallets", Host.proxy.model("loads").get("1").get("Title"));
		}
		finally
		{
			System.setProperty("sattrack.syncproxy.port", port);
		}
		new BrowserReceiver().onReceive(host.app, new Intent(Constants.ACTION_NEW_JOB));
		await(() -> "Crates".equals(Host.proxy.model("loads").get("1").get("Title")) && store.getClientUpdates("loads").isEmpty());
	}

	@Test
	public void aPushThatFailsEveryRetryRaises() throws Exception
	{
		CommsAdapter comms = new CommsAdapter();
		comms.setRetrySyncNetworkFailures(true);
		FutureTask<String> push = new FutureTask<String>(() -> comms.set("http://sync.example/loads/sync/", item("1", "Crates")));
		Thread pusher = new Thread(push);
		String port = System.getProperty("sattrack.syncproxy.port");
		System.setProperty("sattrack.syncproxy.port", "1");
		try
		{
			pusher.start();
			// Each wait between retries (up to two minutes) ends when interrupted.
			while (pusher.isAlive())
			{
				pusher.interrupt();
				Thread.sleep(5);
			}
		}
		finally
		{
			System.setProperty("sattrack.syncproxy.port", port);
		}
		assertTrue(assertThrows(ExecutionException.class, push::get).getCause() instanceof IOException);
	}

	@Test
	public void lastKnownLocationGoesWithDownloadsAndClientChanges() throws Exception
	{
		SyncController.getInstance().getLocationEvents().onLocationUpdated(-31.95, 115.86, 1700000000L, 36f, 90f, 20.0);
		await(() -> store.getLastKnownLocation() != null);
		assertEquals("-31.95", store.getLastKnownLocation().get("LocLat"));

		server("drops", "1", "Gate");
		store.requiredModel("drops", "http://sync.example/drops/", "id");
		await(() -> "Gate".equals(title("drops", "1")));
		store.setModelItem("drops", item("1", "Dock"), 0);
		await(() -> store.getClientUpdates("drops").isEmpty());
		Hashtable got = (Hashtable) ((Hashtable) request("http://sync.example/drops/get/", "GET").get("Args")).get("LastKnownLoc");
		Hashtable pushed = (Hashtable) ((Hashtable) request("http://sync.example/drops/sync/", "POST").get("Args")).get("LastKnownLoc");
		assertEquals("115.86", got.get("LocLng"));
		assertEquals("1700000000", got.get("LocTs"));
		assertEquals("-31.95", pushed.get("LocLat"));
		assertTrue(pushed.containsKey("ModTime"));
	}

	@Test
	public void storeKeepsItemsWithNestedFields() throws Exception
	{
		store.requiredModel("forms", "http://sync.example/forms/", "id");
		assertTrue(store.getModelList().contains("forms"));
		Hashtable form = item("1", "Inspection");
		Vector<Object> fields = new Vector<Object>();
		fields.add(item("tyres", "ok"));
		fields.add("signed");
		Hashtable meta = new Hashtable();
		meta.put("Tags", new Vector<Object>(fields));
		form.put("Fields", fields);
		form.put("Meta", meta);
		store.setModelItem("forms", form, 1);
		store.setModelItem("forms", item("2", "Delivery"), 1);
		assertEquals(form, store.getModelItem("forms", "1"));
		assertEquals("[1, 2]", new TreeSet<Object>(store.getModelIdentifiers("forms")).toString());
		assertEquals(2, store.getModelContents("forms").size());

		fields.add("checked");
		store.setModelItem("forms", form, 1);
		assertEquals(form, store.getModelItem("forms", "1"));
		await(() -> events.contains("updated forms 1 by 1"));

		store.deleteModelItem("forms", "1");
		assertNull(store.getModelItem("forms", "1"));
		assertEquals("[2]", store.getModelIdentifiers("forms").toString());
		store.removeModel("forms");
		assertFalse(store.getModelList().contains("forms"));
		assertEquals(0, store.modelSize("forms"));
	}

	@Test
	public void updatesOfNumbersAndOfAFieldsTypeAreSeenAndReadBack() throws Exception
	{
		store.requiredModel("trucks", "http://sync.example/trucks/", "id");
		Hashtable truck = item("1", "Truck");
		truck.put("Axles", Long.valueOf(2));
		truck.put("Loads", new Vector<Object>(List.of("pallets")));
		truck.put("Meta", item("m", "Tipper"));
		store.setModelItem("trucks", truck, 1);
		truck.put("Axles", Long.valueOf(3));
		store.setModelItem("trucks", truck, 1);
		await(() -> updates("trucks 1") == 1);
		// a list, then a map, becomes a plain value: the complex update, then the simple one
		for (String field : new String[] { "Loads", "Meta" })
		{
			truck.put(field, "none");
			store.setModelItem("trucks", truck, 1);
			assertEquals("none", store.getModelItem("trucks", "1").get(field));
		}
		await(() -> updates("trucks 1") == 3);
	}

	private int updates(String item)
	{
		return (int) events.stream().filter(("updated " + item + " by 1")::equals).count();
	}

	@Test
	public void queryModelClauses() throws Exception
	{
		store.requiredModel("visits", "http://sync.example/visits/", "id");
		String[][] rows = { { "1", "Perth", "3" }, { "2", "Perth", "1" }, { "3", "Albany", "2" } };
		for (String[] row : rows)
		{
			Hashtable visit = item(row[0], "Visit " + row[0]);
			visit.put("Town", row[1]);
			visit.put("Stops", row[2]);
			store.setModelItem("visits", visit, 1);
		}
		assertEquals("[1, 2]", ids(query("{\"where\":[{\"field\":\"Town\",\"comparitor\":\"=\",\"value\":\"Perth\"}]}")));
		assertEquals("[1, 3]", ids(query("{\"order\":{\"Stops\":\"DESC\"},\"count\":\"2\"}")));
		assertEquals("[3]", ids(query("{\"select\":[{\"field\":\"id\"},{\"field\":\"Town\"}],\"where\":[{\"field\":\"Stops\",\"comparitor\":\">\",\"value\":\"1\"}],\"order\":{\"id\":\"DESC\"},\"count\":\"1\"}")));
		assertEquals("[Albany, Perth]", new TreeSet<Object>(query("{\"distinct\":[{\"field\":\"Town\"}]}")).toString());
		Vector grouped = query("{\"select\":[{\"field\":\"Town\"},{\"field\":\"count(*) AS n\"}],\"groupby\":\"Town\",\"order\":{\"Town\":\"ASC\"}}");
		assertEquals("Albany 1, Perth 2", ((Hashtable) grouped.get(0)).get("Town") + " " + ((Hashtable) grouped.get(0)).get("n") + ", "
				+ ((Hashtable) grouped.get(1)).get("Town") + " " + ((Hashtable) grouped.get(1)).get("n"));
	}

	/** The last request that the proxy took for the URL. */
	private static Hashtable request(String url, String method)
	{
		Hashtable found = null;
		for (Hashtable request : Host.proxy.requests.toArray(new Hashtable[0]))
		{
			if (request.get("URL").equals(url) && request.get("Method").equals(method))
			{
				found = request;
			}
		}
		return found;
	}

	private Vector query(String clause) throws Exception
	{
		return store.queryModel("visits", JSONConverter.convertFromJSONObject(clause));
	}

	private static String ids(Vector items)
	{
		Vector<Object> ids = new Vector<Object>();
		for (Object item : items)
		{
			ids.add(((Hashtable) item).get("id"));
		}
		return ids.toString();
	}

	private static Hashtable item(String id, String title)
	{
		Hashtable item = new Hashtable();
		item.put("id", id);
		item.put("Title", title);
		return item;
	}

	private String title(String model, String id) throws Exception
	{
		Hashtable item = store.getModelItem(model, id);
		return item == null ? null : (String) item.get("Title");
	}

	/** The server side's own edit; the REFRESH it queues for the tracking reply is taken by refresh(). */
	private static void server(String model, String id, String title) throws Exception
	{
		Host.proxy.edit(model, id, item(id, title));
	}

	/** The tracking server's next reply is REFRESH, which the app broadcasts to its BrowserReceiver. */
	private void refresh()
	{
		assertTrue(Host.tracking.commands.remove("REFRESH"));
		new BrowserReceiver().onReceive(host.app, new Intent(Constants.ACTION_REFRESH_BROWSER));
	}

	/** Waits for the sync thread; the main looper is left alone, so the app's other services stay unstarted. */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Records the sync events that reach a listener. */
	private class SyncRecorder implements SyncEvents.Listener
	{
		public String getListenerName()
		{
			return "test sync";
		}

		public void onSyncInit()
		{
			events.add("init");
		}

		public void onSyncStarted()
		{
			events.add("start");
		}

		public void onSyncCompleted()
		{
			events.add("complete");
		}

		public void onSyncStatus(String modelName, String status, String details)
		{
		}

		public void onSyncError(String errorMessage, Exception errorDetails)
		{
			events.add("error");
		}
	}

	/** Records the model events that reach a listener. */
	private class ModelRecorder implements ModelEvents.Listener
	{
		public String getListenerName()
		{
			return "test model";
		}

		public void onItemAdd(String modelName, Hashtable item)
		{
			events.add("add " + modelName + " " + item.get("id"));
		}

		public void onItemUpdated(String modelName, Hashtable item, Hashtable changes, int updateMode)
		{
			events.add("updated " + modelName + " " + item.get("id") + " by " + updateMode);
		}

		public void onItemDeleted(String modelName, Hashtable item)
		{
			events.add("deleted " + modelName + " " + item.get("id"));
		}

		public void onModelAdded(String modelName)
		{
		}
	}
}
