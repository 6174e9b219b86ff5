/*
 * Handles a power-disconnected broadcast: it logs the event and calls the static
 * WebServerService.releaseLocks, the counterpart of PowerConnected's acquireLocks call.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerDisconnected extends BroadcastReceiver {

    private final String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context,Intent intent){
        Log.i(logTag, "Power Disconnected");
            WebServerService.releaseLocks();
    }

}
