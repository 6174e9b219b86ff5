/*
 * Runnable that starts WebServerService from the activity. It keeps the intent it used in a static
 * field so other code can later stop the same service.
 */
package com.torlelor.nowsmsmodem;

import android.content.Intent;

class StartServiceTask
implements Runnable {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================
	
	final MainActivity activity;
	
	//	========================================================
	//	Constructor
	//	========================================================

	StartServiceTask(MainActivity activity) {
		super();
		this.activity = activity;
	}

	//	========================================================
	//	The run method
	//	========================================================

	public void run() {
		// StopServiceListener and WatchdogTask pass this static intent to stopService, so it must
		// be set here before the service can be stopped.
		MainActivity.serviceIntent = new Intent(activity.getBaseContext(), WebServerService.class);
        // If the service is already running, Android does not create a second instance, so
        // WebServerService.onCreate runs only on the first start.
        activity.startService(MainActivity.serviceIntent);
	}


}
