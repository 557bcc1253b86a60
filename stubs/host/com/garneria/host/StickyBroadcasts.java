package com.garneria.host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system's sticky broadcasts, as a device keeps them: removeStickyBroadcast (which Robolectric
 * leaves out) takes the sticky of that action away, and the app's threads may send stickies while
 * a receiver registers (Robolectric's own map throws then). A shadow of ContextImpl, named in
 * src/test/resources/robolectric.properties; the host installs the map.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StickyBroadcasts extends ShadowContextImpl
{
	/** Gives the running app a sticky map that registering receivers read from a copy of. */
	static void install()
	{
		final Map<String, Intent> old = stickies();
		ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents", new LinkedHashMap<String, Intent>()
		{
			{
				putAll(old);
			}

			public synchronized Intent put(String action, Intent intent)
			{
				return super.put(action, intent);
			}

			public synchronized Intent remove(Object action)
			{
				return super.remove(action);
			}

			public synchronized Collection<Intent> values()
			{
				return new ArrayList<Intent>(super.values());
			}
		});
	}

	private static Map<String, Intent> stickies()
	{
		return ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
	}

	@Implementation
	protected void removeStickyBroadcast(Intent intent)
	{
		stickies().remove(intent.getAction());
	}
}
