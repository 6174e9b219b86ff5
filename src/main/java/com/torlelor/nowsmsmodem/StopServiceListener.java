/*
 * Dialog button handler that turns off auto-start and then stops WebServerService. To stop the
 * service, it uses the static intent last stored by StartServiceTask or by the watchdog restart.
 */
package com.torlelor.nowsmsmodem;

import android.content.DialogInterface;

class StopServiceListener implements
DialogInterface.OnClickListener {

	//	========================================================
	//	Declare any member variables
	//	========================================================

	final MainActivity activity;

	
	//	========================================================
	//	Constructor
	//	========================================================

	StopServiceListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	//	========================================================
	//	The onClick method
	//	========================================================

	public void onClick(DialogInterface dialog, int which) {
		// Auto-start is switched off before the stop request.
		activity.setAutoStart(false);
		// This stops the running service instance that the shared intent refers to.
		activity.stopService(MainActivity.serviceIntent);
	}
}
