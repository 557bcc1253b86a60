package com.garneria.gentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneria.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		JobManagement.deviceId = PoiManagement.deviceId = RouteManagement.deviceId = Host.IMEI;
		RouteConnectorManagement.deviceId = LegManagement.deviceId = GeofenceManagement.deviceId = Host.IMEI;
	}

	@After
	public void tearDown() throws Exception
	{
		host.shutdown();
	}

	private static Hashtable record(String kind, String id)
	{
		return Host.proxy.records.get(kind).get(id);
	}

	private static Hashtable edit(String idField, String id)
	{
		Hashtable fields = new Hashtable();
		fields.put(idField, id);
		fields.put("Name", "edited");
		return fields;
	}

	@Test
	public void eachHelperCreatesEditsAndDeletesItsRecordThroughTheProxy() throws Exception
	{
		PoiManagement pois = PoiManagement.getInstance();
		String poi = pois.createPoi();
		pois.editPoi(edit("PoiID", poi));
		assertEquals("edited", record("pois", poi).get("Name"));
		pois.deletePoi(poi);
		assertNull(record("pois", poi));

		RouteManagement routes = RouteManagement.getInstance();
		String route = routes.createRoute();
		routes.editRoute(edit("RouteID", route));
		assertEquals("edited", record("routes", route).get("Name"));
		routes.deleteRoute(route);
		assertNull(record("routes", route));

		RouteConnectorManagement connectors = RouteConnectorManagement.getInstance();
		String connector = connectors.createRouteConnector();
		connectors.editRouteConnector(edit("ConnectorID", connector));
		assertEquals("edited", record("routeconnectors", connector).get("Name"));
		connectors.deleteRouteConnector(connector);
		assertNull(record("routeconnectors", connector));

		LegManagement legs = LegManagement.getInstance();
		String leg = legs.createLeg();
		legs.editLeg(edit("LegID", leg));
		assertEquals("edited", record("legs", leg).get("Name"));
		legs.deleteLeg(leg);
		assertNull(record("legs", leg));

		GeofenceManagement geofences = GeofenceManagement.getInstance();
		String geofence = geofences.createGeofence();
		geofences.editGeofence(edit("GeofenceID", geofence));
		assertEquals("edited", record("geofences", geofence).get("Name"));
		geofences.deleteGeofence(geofence);
		assertNull(record("geofences", geofence));

		JobManagement jobs = JobManagement.getInstance();
		String job = jobs.createJob(jobs.defaultJobFields(), true);
		assertTrue(Host.proxy.model("oj").containsKey(job));
		Hashtable fields = new Hashtable();
		fields.put("AssignedTo", "null");
		fields.put("ShortDesc", "edited");
		jobs.editJob(job, fields);
		assertEquals("edited", record("jobs", job).get("ShortDesc"));
		jobs.deleteJob(job);
		assertNull(record("jobs", job));
		assertTrue(Host.proxy.model("oj").isEmpty());
		jobs.createJob(jobs.defaultJobFields(), true);
		jobs.deleteJobsForDevice(Host.IMEI);
		assertTrue(Host.proxy.records.get("jobs").isEmpty());
	}

	@Test
	public void anErrorReplyOrAFailedJobSyncRaises() throws Exception
	{
		try
		{
			RouteManagement.getInstance().editRoute(edit("RouteID", "none"));
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().startsWith("error :"));
		}
		JobManagement jobs = JobManagement.getInstance();
		try
		{
			jobs.deleteJob("none");
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("error: "));
		}
		assertTrue(assertThrows(Exception.class, () -> PoiManagement.getInstance().deletePoi("none")).getMessage().contains("error :"));
		assertTrue(assertThrows(Exception.class, () -> RouteManagement.getInstance().deleteRoute("none")).getMessage().contains("error :"));
		assertTrue(assertThrows(Exception.class, () -> RouteConnectorManagement.getInstance().deleteRouteConnector("none")).getMessage().contains("error :"));
		assertTrue(assertThrows(Exception.class, () -> LegManagement.getInstance().deleteLeg("none")).getMessage().contains("error :"));
		String url = System.getProperty("sattrack.jobsync");
		System.setProperty("sattrack.jobsync", url.replace("LoopServiceInBrowser", "Missing"));
		try
		{
			jobs.runService();
			fail();
		}
		catch (Exception e)
		{
			assertEquals("The JobSync service failed to execute correctly", e.getMessage());
		}
		finally
		{
			System.setProperty("sattrack.jobsync", url);
		}
	}
}
