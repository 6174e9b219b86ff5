/*
 * Starts WebServerService when a broadcast arrives, unless the stored Active flag is false, and
 * stores the intent in MainActivity.serviceIntent, which onClickSettings later passes to
 * stopService.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServiceAtBootReceiver extends BroadcastReceiver {

    public Boolean isServiceActive(Context context) {
        // Defaults to true, unlike MainActivity.isActive, so with no stored flag the service
        // starts.
        return context.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).getBoolean("Active",true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isServiceActive(context)) {
            MainActivity.serviceIntent = new Intent(context, WebServerService.class);
            MainActivity.serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(MainActivity.serviceIntent);
        }
    }
}
