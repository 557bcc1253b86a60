package com.garneria.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The system's broadcasts, as a device delivers them: removeStickyBroadcast (which Robolectric
 * leaves out) takes the sticky of that action away, and the app's threads may send stickies while
 * a receiver registers (Robolectric's own map throws then). Each registered receiver gets its
 * broadcasts from a queue of its own on its handler's looper: the stickies it matches reach it
 * there after registerReceiver returns (Robolectric hands them over inside the call, on the
 * registering thread), and unregistering drops what it had yet to get (Robolectric still delivers
 * it). A shadow of ContextImpl, named in src/test/resources/robolectric.properties; the host
 * installs the map.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StickyBroadcasts extends ShadowContextImpl
{
	/** Each registered receiver's queue. */
	private static final Map<BroadcastReceiver, Handler> queues = new WeakHashMap<BroadcastReceiver, Handler>();
	/** Set on a thread while Robolectric registers a receiver for it, which then finds no stickies to hand over. */
	private static final ThreadLocal<Boolean> registering = new ThreadLocal<Boolean>();

	@RealObject
	private Context context;

	/** Gives the running app a sticky map that registering receivers read from a copy of (none while Robolectric registers one). */
	static void install()
	{
		final Map<String, Intent> old = stickies();
		if (old.getClass().getEnclosingClass() == StickyBroadcasts.class)
		{
			return;
		}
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
				return new ArrayList<Intent>(registering.get() == null ? super.values() : new ArrayList<Intent>());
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

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		return registerReceiver(receiver, filter, null, null, 0);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags)
	{
		return registerReceiver(receiver, filter, null, null, flags);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler)
	{
		return registerReceiver(receiver, filter, permission, scheduler, 0);
	}

	@Implementation
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags)
	{
		if (receiver == null)
		{
			return super.registerReceiver(null, filter, permission, scheduler, flags);
		}
		Looper looper = scheduler == null ? Looper.getMainLooper() : scheduler.getLooper();
		Handler queue;
		synchronized (queues)
		{
			queue = queues.get(receiver);
			if (queue == null || queue.getLooper() != looper)
			{
				queue = new Handler(looper);
				queues.put(receiver, queue);
			}
		}
		install();
		registering.set(true);
		try
		{
			super.registerReceiver(receiver, filter, permission, queue, flags);
		}
		finally
		{
			registering.remove();
		}
		Intent first = null;
		for (final Intent sticky : stickies().values())
		{
			if (filter.matchAction(sticky.getAction()))
			{
				first = first == null ? sticky : first;
				queue.post(new Runnable()
				{
					public void run()
					{
						receiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "createSticky", ClassParameter.from(Intent.class, sticky)));
						receiver.onReceive(context, sticky);
						receiver.setPendingResult(null);
					}
				});
			}
		}
		return first;
	}

	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver)
	{
		super.unregisterReceiver(receiver);
		synchronized (queues)
		{
			Handler queue = queues.remove(receiver);
			if (queue != null)
			{
				queue.removeCallbacksAndMessages(null);
			}
		}
	}
}
