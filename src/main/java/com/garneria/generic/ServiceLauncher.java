/*
 * Starts and stops a service by explicit class name and logs each outcome under the caller's tag.
 * Both methods build the class name as packageName + "." + serviceName, so serviceName must be
 * relative to the package. For example, package "com.x" and name "Svc" give the class "com.x.Svc".
 */
package com.garneria.generic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Generic Service Launcher
 * 
 *
 */
public final class ServiceLauncher {

	/**
	 * Start the specified background service.
	 * 
	 */
	public static void launchService(Context context,String Tag, String packageName, String serviceName) {
		Log.i(Tag, "Starting service: " + serviceName);
		Intent intent = new Intent();
		intent.setClassName(packageName, packageName + "." + serviceName);
		// startService returns the component it started, or null when no matching service could be
		// found. Only the non-null case logs the resolved package and class names.
		ComponentName cname = context.startService(intent);
		if (cname != null) {
			Log.i(Tag, "Started service");
			Log.i(Tag, "Package: " + cname.getPackageName());
			Log.i(Tag, "Class: " + cname.getClassName());
			Log.i(Tag, "Short class name: " + cname.getShortClassName());
		}else Log.i(Tag, "Unable to start " + serviceName);
	}

	/**
	 * Stop the specified background service
	 * 
	 */
	public static void killService(Context context,String Tag, String packageName,
			String serviceName) {
		Log.i(Tag, "Stopping service: " + serviceName);
		Intent intent = new Intent();
		intent.setClassName(packageName, packageName + "." + serviceName);
		// stopService returns false when the service was not running, so that case is logged as
		// not running rather than as an error.
		boolean Success = context.stopService(intent);
		if (Success)
			Log.i(Tag, "Succesfully Stopped Service:  " + serviceName);
		else
			Log.i(Tag, "Service Not Running:  " + serviceName);

	}

}
