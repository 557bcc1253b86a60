package com.garneria.trackingcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
	// fields 1 to 31 after CONFIG, each comma-terminated
	private static final String CONFIG = "CONFIG,5,1,9,4,2200,0600,1,0,+61411111111,20,30,cfg9,2,0,0,150,0,0,10,0,7,0,1,-,-,0,0,0,1, 0412345678,-1,";

	@Test
	public void configFieldsAreTakenByPosition()
	{
		Config.init();
		Config.duressRecord = false;
		Config.applyAppConfig(CONFIG, false);
		assertEquals(5, Config.primaryReport);
		assertEquals(1, Config.primaryDuress);
		assertEquals(4, Config.secondaryDuress);
		// the sleep window and its report rate only come with a report's own answer
		assertEquals(2, Config.secondaryReport);
		assertEquals("0000", Config.secondaryStart);
		assertTrue(Config.smsBackup);
		assertFalse(Config.hpAllowed);
		assertEquals("+61411111111", Config.smsNumber);
		assertEquals(50, Config.horizontalAccuracy, 0);
		assertEquals(30, Config.verticalAccuracy, 0);
		assertEquals("cfg9", Config.configId);
		assertTrue(Config.useJobDispatch);
		assertFalse(Config.duressAllowed);
		assertEquals(150, Config.hpDistanceTrigger, 0);
		assertFalse(Config.reportStops);
		assertEquals(7, Config.stopTime, 0);
		assertTrue(Config.allowCamera);
		assertTrue(Config.keepTrackingWhenSleepShutdownDlgIgnored);
		assertEquals("0412345678", Config.duressCallNumber);
		assertTrue(Config.duressRecord);

		Config.applyAppConfig(CONFIG, true);
		assertEquals(9, Config.secondaryReport);
		assertEquals("2200", Config.secondaryStart);
		assertEquals("0600", Config.secondaryEnd);
	}
}
