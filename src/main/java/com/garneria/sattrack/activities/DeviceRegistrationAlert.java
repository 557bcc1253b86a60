package com.garneria.sattrack.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garneria.sattrack.R;

/**
 * Tells the user that the tracking server does not know this device; closes on either answer.
 */
public class DeviceRegistrationAlert extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		};
		new AlertDialog.Builder(this)
				.setTitle(R.string.device_registration_alert_title)
				.setMessage(R.string.device_registration_alert_message)
				.setPositiveButton(R.string.device_registration_accept, close)
				.setNegativeButton(R.string.device_registration_refuse, close)
				.setCancelable(false)
				.show();
	}
}
