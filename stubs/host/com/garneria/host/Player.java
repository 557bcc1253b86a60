package com.garneria.host;

import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's media player: given a file path (or file: URI) it opens the file, so a file that
 * is not there fails to load with FileNotFoundException, as on a device; Robolectric's plays any
 * source. A shadow of MediaPlayer, named in src/test/resources/robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class Player extends ShadowMediaPlayer
{
	@Implementation
	protected void setDataSource(String path) throws IOException
	{
		Uri uri = Uri.parse(path);
		if ((uri.getScheme() == null || uri.getScheme().equals("file")) && !new File(uri.getScheme() == null ? path : uri.getPath()).exists())
		{
			throw new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
		}
		super.setDataSource(path);
	}
}
