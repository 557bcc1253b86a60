package com.garneria.sattrack.hud.repository;

import android.content.Context;

import com.garneria.gentest.Hooks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file from the app's assets.
 */
public class AssetsPropertyReader
{
	private Context context;

	public AssetsPropertyReader(Context context)
	{
		this.context = context;
	}

	public Properties getProperties(String fileName)
	{
		Properties properties = new Properties();
		try
		{
			InputStream in = context.getAssets().open(fileName);
			properties.load(in);
			in.close();
		}
		catch (IOException e)
		{
			Hooks.getInstance().e("Failed to read asset " + fileName, e);
		}
		return properties;
	}
}
