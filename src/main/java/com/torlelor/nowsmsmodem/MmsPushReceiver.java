/*
 * Turns an incoming WAP push into a hex string and queues it as a received message for forwarding,
 * but only when a receive IP is set and MMS receiving is enabled. onReceive stores the Context
 * that the preference helpers and the counter depend on, so those helpers work only after
 * onReceive has run.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class MmsPushReceiver extends BroadcastReceiver {
	private final String logTag = this.getClass().getSimpleName();
	private Context context = null;
	
	/**
	 * Adds num to the stored MMS notify counter and commits it, then sends an app broadcast so
	 * listeners can refresh; it returns the new total, so 4 plus 1 gives 5.
	 */
	public int incrementMmsNotifyCounter(int num) {
		// Load Current Value
		SharedPreferences prefs = context.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		int curCounter = prefs.getInt("MMSNotifyCounter", 0);
		curCounter = curCounter + num;
		// Save New Value
		prefs.edit().putInt("MMSNotifyCounter", curCounter).commit();

		Intent i = new Intent("com.torlelor.nowsmsmodem");
		context.sendBroadcast(i);

		return curCounter;
	}

	public String getReceiveIp() {
		SharedPreferences prefs = context.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return prefs.getString("SMSReceiveIP", "");
	}
	/**
	 * Only a stored value equal to Yes, in any letter case, enables receiving; a missing key reads
	 * as empty and disables it.
	 */
	public Boolean isMmsReceiveEnabled() {
		SharedPreferences prefs = context.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		String v = prefs.getString("MMSReceive", "");
		if(v.equalsIgnoreCase("Yes")) {
			return true;
		} else {
			return false;
		}
	}
	
    @Override
    public void onReceive(Context c, Intent intent) {
    	// Set Context
    	context = c;

        Log.i(logTag, "Push Received");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            byte[] buffer = bundle.getByteArray("data");
            StringBuffer hexString = new StringBuffer();
            hexString.append("EE0603BEAF84");
            for (int i = 0; i < buffer.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending, and the loop pads
                // each value to two digits, so -1 becomes ff and 5 becomes 05.
                String hex = Integer.toHexString(0xFF & buffer[i]);
                while(hex.length() < 2) {
                	hex = "0" + hex;
                }
            	hexString.append(hex);
            }
            Log.d(logTag, "hexString "+hexString);

            if (getReceiveIp().equals("") || !isMmsReceiveEnabled()) {
            	return;
            }
			ReceivedMessage rmsg = new ReceivedMessage();
			rmsg.setFrom("1");
			rmsg.setUdh("0605040B8423F0");
			rmsg.setBody(hexString + "");
			WebServerService.messageDb.enqueue(rmsg);

			if(ModemConnector.posterThread != null) {
				ModemConnector.posterThread.interrupt();
			}

			incrementMmsNotifyCounter(1);
			// Stops lower-priority receivers of this ordered broadcast from getting the push once
			// it has been queued here.
			abortBroadcast();
        }
    }
}
