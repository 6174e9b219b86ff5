/*
 * Runnable that, when run, makes the activity's Start/Stop service button visible again. Because
 * it changes a View, it has to run on the activity's UI thread.
 */
package com.torlelor.nowsmsmodem;

import android.view.View;

class ShowToggleButtonLater
implements Runnable {

	//	========================================================
	//	Declare any member variables
	//	========================================================
	
	final MainActivity activity;
	
	//	========================================================
	//	Constructor
	//	========================================================

	ShowToggleButtonLater(MainActivity activity) {
		super();
		this.activity = activity;
	}

	//	========================================================
	//	The run method
	//	========================================================

	public void run() {
        // Only visibility is changed; the button's text is set elsewhere, by StatusReceiver.
        activity.serviceButton.setVisibility(View.VISIBLE);
	}


}
