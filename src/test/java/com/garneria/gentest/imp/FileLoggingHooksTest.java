package com.garneria.gentest.imp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.garneria.gentest.Hooks;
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
		Hooks.getInstance().i("Starting sync session for J53");
		assertTrue(host.waitFor(() -> {
			File[] logs = new File(Environment.getExternalStorageDirectory(), "skynetlogs").listFiles();
			return logs != null && logs.length == 1 && new String(Files.readAllBytes(logs[0].toPath())).contains("info: Starting sync session for J53\n");
		}, 5000));
		host.shutdown();
	}
}
