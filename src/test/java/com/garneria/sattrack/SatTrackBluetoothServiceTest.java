package com.garneria.sattrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.garneria.generic.ServiceLauncher;
import com.garneria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SatTrackBluetoothServiceTest
{
	@Test
	public void theServiceBondsWithTheSpeakerAndPlaysTheSilence() throws Exception
	{
		Host host = new Host();
		List<ShadowMediaPlayer> players = new Vector<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Only this service here: the app's other start requests are dropped.
		while (shadowOf(host.app).getNextStartedService() != null);
		// A bonded device that reports no name is passed over
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
		ServiceLauncher.launchService(host.app, "SatTrackActivity", "com.garneria.sattrack", "SatTrackBluetoothService");
		assertTrue(host.waitFor(() -> host.speaker.getBondState() == BluetoothDevice.BOND_BONDED && !players.isEmpty()
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5000));
		host.shutdown();
	}
}
