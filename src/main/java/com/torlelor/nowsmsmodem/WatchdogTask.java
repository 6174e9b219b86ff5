package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

/**
 * Periodic check that keeps local WiFi mode reachable, escalating from reassociating to resetting
 * WiFi to restarting the service.
 */
class WatchdogTask implements Runnable {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================

	final WebServerService service;
	private final Handler handler;
	
	
	//	========================================================
	//	Constructor
	//	========================================================

	WatchdogTask (WebServerService service, final Handler handler) {
		super();
		this.service = service;
		this.handler = handler;
	}

	
	//	========================================================
	//	The run method
	//	========================================================

	public void run() {
		//	The task is running in the context of the service
        int wdInterval = service.getWatchdogInterval();

        // Acts only in local WiFi mode while active; in other modes it just reschedules itself.
        if (service.isActive() && service.getRemoteServer().equals("") && service.getCloudServer().equals("")) {
	    	//	Local WiFi mode: make sure WiFi is on, and recover the connection
	    	//	when the server has not been heard from for too long.
	    	int diffTime = (int) ((System.currentTimeMillis() - ModemConnector.lastAccessTime) / 1000);
	    	WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
	    	if (!wifiManager.isWifiEnabled()) {
	    		wifiManager.setWifiEnabled(true);
	    		Log.i(service.logTag, "Enabling WiFi");
	    	}
	    	// A zero time means nothing has been heard yet, so the clock starts now instead of
	    	// counting a failure.
	    	if (ModemConnector.lastAccessTime != 0) {
	    		// Allows the interval plus one second plus 10%: 600 gives a 661-second limit.
	    		if (diffTime > wdInterval + 1 + wdInterval / 10) {
	    			// Successive failures alternate between reassociating and a full WiFi off/on.
	    			if (service.watchdogFailures % 2 == 0) {
		    			wifiManager.reassociate();
		    			Log.i(service.logTag, "Reassociating WiFi");
	    			} else {
	    				Log.i(service.logTag, "Resetting WiFi");
	    				wifiManager.setWifiEnabled(false);
	    				//	WiFi goes back on 10 seconds later, without blocking the main thread
	    				handler.postDelayed(new Runnable() {
	    					public void run() {
	    						wifiManager.setWifiEnabled(true);
	    					}
	    				}, 10000);
	    			}
	    			service.watchdogFailures++;
	    		} else
	    			service.watchdogFailures = 0;
	    		// Restarts after four failures in a row with more than twice the interval silent.
	    		// The time is reset so the new service does not trip at once.
	    		if (service.watchdogFailures > 3 && diffTime > wdInterval * 2) {
	    			//	The timer has expired more than three times in a row;
	    			//	restart the service to get back into good network standing.
	    			ModemConnector.lastAccessTime = System.currentTimeMillis();
		        	Log.i(service.logTag, "Restarting TorleLorModem services");
		        	service.stopService(MainActivity.serviceIntent);
					//	Started again 10 seconds later, without blocking the main thread
					handler.postDelayed(new Runnable() {
						public void run() {
							MainActivity.serviceIntent = new Intent(service.getBaseContext(), WebServerService.class);
							service.startService(MainActivity.serviceIntent);
						}
					}, 10000);
					// Returns without rescheduling; the restarted service schedules its own
					// watchdog.
					return;
	    		}
	    	} else
	    		ModemConnector.lastAccessTime = System.currentTimeMillis();
        }
    	// Checks at one tenth of the interval in milliseconds: 600 gives every 60 seconds.
    	handler.postDelayed(this, wdInterval * 100);
	}

}
