/*
 * Receives a broadcast and ignores it: onReceive has an empty body, so nothing happens for any
 * intent.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSDeliver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {
    }

}
