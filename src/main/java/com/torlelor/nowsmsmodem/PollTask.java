package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Runs while an MMS transfer is under way, until it is interrupted: renews the MMS network
 * request about every 30 seconds so that the legacy feature does not lapse mid-transfer.
 */
class PollTask implements Runnable {

	//	========================================================
	//	Declare any member variables
	//	========================================================

	final SmsMmsRequestHandler handler;

	//	========================================================
	//	Constructor
	//	========================================================

	PollTask(SmsMmsRequestHandler handler) {
		super();
		this.handler = handler;
	}

	//	========================================================
	//	The run method
	//	========================================================

	public void run() {
		// Runs until the thread is interrupted, usually during the sleep. The first renewal comes
		// 30 seconds after the start, not at once.
		ConnectivityManager connManager = (ConnectivityManager) handler.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(30000);
				// Each call renews the MMS feature request on the mobile network.
				connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
			}
		} catch (InterruptedException e) {
			//	The transfer is over
		}
	}
}
