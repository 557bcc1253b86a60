package com.garneria.sattrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.garneria.gentest.Hooks;
import com.garneria.trackingcore.tracking.TrackingCore;

/**
 * Counts presses spaced at most one second apart. The third press in such a run starts the count
 * over. The counters are static, so they persist only while the process lives.
 */
public class ButtonDuressTrigger  extends BroadcastReceiver {

	private static long lastKeyTime = 0;
	private static int duressCounter = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// If already in duress, ignore the key event
		if( !TrackingCore.inDuress )
		{
	        long currTime = System.currentTimeMillis();

	        // If we have NOT received a key event within the last second,
	        // then reset the 'duressCounter' back to 0
	        if( (currTime - lastKeyTime) > 1000 )
	        {
	        	duressCounter = 0;

	        	Hooks.getInstance().d("DuressButton: Resetting duressCounter back to 0");
	        }
	
	        // Increment 'duressCounter' and provide some haptic feedback to the user
	        duressCounter++;
	        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
	
        	Hooks.getInstance().d("DuressButton: duressCounter - " + duressCounter);

        	// If 'duressCounter' has a value of 3, start counting again
	        if( duressCounter == 3 )
	        {
	            duressCounter = 0;
	            lastKeyTime = 0;
	        }
	        lastKeyTime = currTime;
		}
		else
		{
        	Hooks.getInstance().d("DuressButton:  Ignoring key event - already in duress");
		}
	}

}
