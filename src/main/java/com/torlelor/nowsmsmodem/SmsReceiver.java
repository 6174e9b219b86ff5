/*
 * Joins the PDUs of an incoming SMS broadcast into one sender and one body. When a receive IP is
 * configured, it queues them for forwarding, wakes the poster thread, bumps the received counter
 * and ends the broadcast.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Receives all incoming SMS Messages
 */
public class SmsReceiver extends BroadcastReceiver {
	private final String logTag = this.getClass().getSimpleName();
	private Context context = null;
	/**
	 * Needs the context that onReceive sets; it adds num to the stored SMS counter, commits it,
	 * notifies the app by broadcast and returns the new total.
	 */
	public int incrementSmsCounter(int num) {
		// Load Current Value
		SharedPreferences prefs = context.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		int curCounter = prefs.getInt("SMSRecvCounter", 0);
		curCounter = curCounter + num;
		// Save New Value
		prefs.edit().putInt("SMSRecvCounter", curCounter).commit();

		Intent i = new Intent("com.torlelor.nowsmsmodem");
		context.sendBroadcast(i);

		return curCounter;
	}

	public String getReceiveIp() {
		SharedPreferences prefs = context.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return prefs.getString("SMSReceiveIP", "");
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		context = c;

		Bundle extras = intent.getExtras();        
		String smsBody = "";
		String sender = "";

		if (extras != null) {   
			Object[] smsExtras = (Object[]) extras.get("pdus");
			// Parts are appended in PDU order, so a two-part message yields part one followed by
			// part two; the sender kept is the one from the last PDU.
			for (int i = 0; i < smsExtras.length; i++) {
				SmsMessage msg = SmsMessage.createFromPdu((byte[])smsExtras[i]);

				smsBody += msg.getMessageBody();
				sender = msg.getOriginatingAddress();
			}

			// With no receive IP, the broadcast is left alone and other SMS apps still get it.
			if (!getReceiveIp().equals("")) {
				Log.i(logTag, "SMS from " + sender + " : " + smsBody);
				// Save message to database
				ReceivedMessage rmsg = new ReceivedMessage();
				rmsg.setFrom(sender);
				rmsg.setText(smsBody);
				// The poster thread is interrupted after the insert so it sees the new row.
				WebServerService.messageDb.enqueue(rmsg);

				if(ModemConnector.posterThread != null) {
					ModemConnector.posterThread.interrupt();
				}

				// Counts PDUs, not messages, so a three-part SMS adds 3.
				incrementSmsCounter(smsExtras.length);
				Log.i(logTag, "Processing Complete");

				abortBroadcast();
			}
			return;
		}
	}
}
