package com.garneria.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.garneria.sync.SyncControllerTest.await;

import com.garneria.host.Host;
import com.garneria.sattrack.SatTrackSyncService;
import com.garneria.sync.SyncController;
import com.garneria.sync.events.SyncEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest
{
	private Host host;
	private ServiceController<SatTrackSyncService> service;

	@After
	public void tearDown() throws Exception
	{
		service.destroy();
		host.shutdown();
	}

	@Test
	public void everyListenerGetsEachEventInOrderAndCloseWaitsForABusyOne() throws Exception
	{
		host = new Host();
		Listener first = new Listener(), second = new Listener();
		EventDispatcher.getInstance().registerEventListener(first);
		EventDispatcher.getInstance().registerEventListener(second);
		service = Robolectric.buildService(SatTrackSyncService.class).create();
		final SyncController controller = SyncController.getInstance();
		await(() -> second.events.contains("complete"));

		// The next pass's start keeps the dispatcher busy while the controller closes.
		second.busy = new CountDownLatch(1);
		controller.interrupt();
		second.entered.await();
		Thread closing = new Thread(controller::close);
		closing.start();
		await(() -> controller.getState() == Thread.State.WAITING && Arrays.toString(controller.getStackTrace()).contains("EventDispatcher.close"));
		second.busy.countDown();
		closing.join(5000);
		assertFalse(closing.isAlive());
		assertEquals("[init, start, complete, start, complete]", second.events.toString());
		assertEquals(second.events, first.events);
	}

	private static class Listener implements SyncEvents.Listener
	{
		final List<String> events = new Vector<String>();
		final CountDownLatch entered = new CountDownLatch(1);
		volatile CountDownLatch busy;

		private void add(String event)
		{
			events.add(event);
			if (busy != null)
			{
				entered.countDown();
				try
				{
					busy.await();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}
		}

		public String getListenerName()
		{
			return "test";
		}

		public void onSyncInit()
		{
			add("init");
		}

		public void onSyncStarted()
		{
			add("start");
		}

		public void onSyncCompleted()
		{
			add("complete");
		}

		public void onSyncStatus(String modelName, String status, String details)
		{
		}

		public void onSyncError(String errorMessage, Exception errorDetails)
		{
			add("error");
		}
	}
}
