package com.garneria.trackingcore.tripstatus;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TripStatusTest
{
	private static Location at(long seconds, double lat)
	{
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(153);
		l.setTime(seconds * 1000);
		return l;
	}

	@Test
	public void onlyLegsOf20mTo1kmCountAndTheAverageIsInWholeMetresASecond()
	{
		TripStatus trip = new TripStatus(0);
		trip.addGpsReport(at(0, -27.4));
		trip.addGpsReport(at(100, -27.4001));
		trip.addGpsReport(at(200, -27.41));
		trip.addGpsReport(at(300, -27.405));
		assertEquals(554, trip.getTripDistance());
		assertEquals(1, trip.getTripAvgSpeedMS());
		assertEquals(3.6, trip.getTripAvgSpeedKmHr(), 0);
		TripStatus.restartTrip(new Date());
		assertEquals(0, trip.getTripDistance());
		assertEquals(0, trip.getTripDuration());
	}
}
