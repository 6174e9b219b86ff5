package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts delivered WAP pushes and discards them.
 */
public class WAPPushDeliver 
extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//	WAP Pushes delivered to this receiver are ignored.
	}

}
