/*
 * Handles a power-connected broadcast: it logs the event and calls the static
 * WebServerService.acquireLocks, the counterpart of PowerDisconnected's releaseLocks call.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerConnected extends BroadcastReceiver {

    private final String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context,Intent intent){
        Log.i(logTag, "Power Connected");
        WebServerService.acquireLocks();
    }

}
