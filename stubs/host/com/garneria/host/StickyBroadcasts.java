package com.garneria.host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The system's part of removeStickyBroadcast, which Robolectric leaves out: the sticky broadcast of
 * that action is gone, so receivers registered later no longer get it. A shadow of ContextImpl,
 * named in src/test/resources/robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StickyBroadcasts extends ShadowContextImpl
{
	@Implementation
	protected void removeStickyBroadcast(Intent intent)
	{
		Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
		sticky.remove(intent.getAction());
	}
}
