/*
 * Runs a 60-second sleep-mode prompt as ongoing notification 102. ACTION_SLEEP_ALERT, arriving
 * while no countdown exists, posts the notification and starts an AutoSleepPromptResponse timer.
 * Any other action, or a repeated alert while a countdown is active, cancels the notification and
 * the timer. Each second the timer reposts the notification with the seconds left. When it
 * finishes, it broadcasts either SLEEP_CANCEL or SLEEP_BEGIN, depending on
 * Config.keepTrackingWhenSleepShutdownDlgIgnored.
 */
package com.garneria.sattrack;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.garneria.gentest.Hooks;
import com.garneria.trackingcore.util.Config;

public class SleepmodeAlert extends BroadcastReceiver 
{
	// Handle to auto sleep timeout (so we can cancel)
	private static AutoSleepPromptResponse timer = null;
		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The timer == null test makes a second alert during a running countdown fall into the
		// else branch, which dismisses the prompt rather than restarting it.
		if (intent.getAction().compareTo("com.garneria.sattrack.broadcasts.ACTION_SLEEP_ALERT") == 0 && timer == null)
		{	
			Hooks.getInstance().uiDebug("Showing sleep prompt notification");	
	    	// Starting with remaining = 60 gives a progress value of 0 out of 60.
	    	notificationManager.notify(102, getBuilder(context, 60).build());
			            
            // Start timer which will default process the prompt
			timer = new AutoSleepPromptResponse(context);
			timer.start();
		}
		else
		{
			Hooks.getInstance().uiDebug("Cancelling sleep prompt notification");	
			notificationManager.cancel(102);

			// The timer can be null here, for example when a cancel arrives with no prompt
			// showing. Only the notification is cancelled then.
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Builds the prompt for a given number of seconds left. The tap action depends on the config
	 * flag, and both Sleep and Track buttons are always added. The ticker always says 60 seconds,
	 * while the expanded text uses remaining.
	 */
	private static NotificationCompat.Builder getBuilder(Context context, int remaining)
	{							
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		builder.setOngoing(true);
    	builder.setPriority(NotificationCompat.PRIORITY_MAX);
		
		// Notification type is configurable
		if (Config.keepTrackingWhenSleepShutdownDlgIgnored)
		{
			builder.setContentTitle(Html.fromHtml("Continue tracking"));
			builder.setTicker(Html.fromHtml("<b>" + "Reach Duress" + "</b> will continue tracking automatically in <b>" + "60" + "</b> seconds"));
			builder.setContentText(Html.fromHtml("<b>Touch to continue tracking now...</b>"));
	    	builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml("<b>" + "Reach Duress" + "</b> will continue tracking automatically in <b>" + remaining + "</b> seconds.  <b>Touch to continue tracking now...</b>")));
			
	    	Intent intent = new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL");
			// All PendingIntents here use request code 0 and no flags. They differ only by action,
			// which is enough to keep SLEEP_BEGIN and SLEEP_CANCEL separate.
			PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, 0);
			builder.setContentIntent(pendingintent);
		}
		else
		{
			builder.setContentTitle(Html.fromHtml("Sleep mode"));
			builder.setTicker(Html.fromHtml("<b>" + "Reach Duress" + "</b> will enter sleep mode automatically in <b>" + "60" + "</b> seconds"));
			builder.setContentText(Html.fromHtml("<b>Touch here to sleep now...</b>"));
	    	builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml("<b>" + "Reach Duress" + "</b> will enter sleep mode automatically in <b>" + remaining + "</b> seconds.  <b>Touch here to sleep now...</b>")));
			
	    	Intent intent = new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN");
			PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, 0);
			builder.setContentIntent(pendingintent);			
		}

		// The bar counts elapsed seconds. For example, remaining = 45 shows 15 of 60.
		builder.setProgress(60, 60-remaining, false);

		Intent intent = new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN");
		PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, 0);											
		builder.addAction(R.drawable.ic_sleep, "Sleep", pendingintent);

		intent = new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL");
		pendingintent = PendingIntent.getBroadcast(context, 0, intent, 0);											
		builder.addAction(R.drawable.ic_continuetracking, "Track", pendingintent);
		
        return builder;
	}
    
	/**
	 * Inner timer that keeps the receiving context so that ticks and the final broadcast can reach
	 * the NotificationManager and sendBroadcast.
	 */
	private class AutoSleepPromptResponse extends CountDownTimer
	{
		private Context context;
		public AutoSleepPromptResponse(Context ctx)
		{
			// Default response after 60 seconds is to use configured default option
			super(60000, 1000);
			// The tick interval passed to super is 1000 ms, so onTick runs about once a second.
			context = ctx;
		}

		@Override
		public void onFinish() 
		{
			Hooks.getInstance().uiDebug("Sleep countdown timer finished");	
			
			// The fallback when the prompt is ignored follows the same flag that chose the
			// notification's tap action.
			if (Config.keepTrackingWhenSleepShutdownDlgIgnored)
			{
				context.sendBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_CANCEL"));			
			}
			else
			{
				context.sendBroadcast(new Intent("com.garneria.sattrack.broadcasts.ACTION_SLEEP_BEGIN"));			
			}
		}
		
		@Override
		public void onTick(long millisUntilFinished) 
		{
			// Integer division truncates. For example, 45 500 ms left gives 45.
			int remaining = (int)(millisUntilFinished/1000);
			Hooks.getInstance().uiDebug("Sleep countdown tick, " + remaining + " seconds remain");	
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Reusing id 102 replaces the existing notification in place instead of adding a new
	        // one on each tick.
	        notificationManager.notify(102, getBuilder(context, remaining).build());
		}
	}
	
}
