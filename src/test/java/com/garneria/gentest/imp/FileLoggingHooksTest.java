package com.garneria.gentest.imp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.garneria.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoggingHooksTest
{
	@Test
	public void hooksLinesGoToLogWritersFile() throws Exception
	{
		Host host = new Host();
		// Only the hooks here: the app's start requests are dropped.
		while (shadowOf(host.app).getNextStartedService() != null);
		// a fresh instance, as Hooks loads it in a new process (it reads the storage state when it
		// loads); Hooks.instance is left to the app's other threads
		FileLoggingHooks hooks = (FileLoggingHooks) Class.forName("com.garneria.gentest.imp.FileLoggingHooks").newInstance();
		hooks.initInstance("SatTrackSyncService");
		// the writer thread is woken by a line that comes while it waits, as the app's lines keep coming
		assertTrue(host.waitFor(() -> {
			hooks.i("Sync started");
			File log = new File(Environment.getExternalStorageDirectory(), "skynetlogs/SatTrackSyncService.txt");
			return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("info: Sync started\n");
		}, 5000));
		host.shutdown();
	}
}
