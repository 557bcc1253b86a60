/*
 * Shows a full-screen activity whose whole UI comes from the activity_full_screen_map layout.
 */
package com.garneria.sattrack;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class FullScreenMapActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_full_screen_map);
	}

}
