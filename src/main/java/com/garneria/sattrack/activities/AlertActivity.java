package com.garneria.sattrack.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shown instead of the installer when the downloaded update file is gone; closes when dismissed.
 */
public class AlertActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle("Update")
				.setMessage("The downloaded update file is missing. It will be downloaded again at the next update check.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}
}
