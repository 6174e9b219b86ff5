/*
 * Broadcast receiver that refreshes the activity's status screen. It shows any "status" extra in
 * the intent and adds explanatory text for a security-check failure. On every broadcast it also
 * updates the message counters, the WiFi IP address and the Start/Stop button, and rechecks
 * keep-screen-on. Intents without extras still trigger the full indicator refresh.
 */
package com.torlelor.nowsmsmodem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

class StatusReceiver extends BroadcastReceiver {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================

	final MainActivity activity;
	
	
	//	========================================================
	//	Constructor
	//	========================================================

	StatusReceiver(MainActivity activity) {
		super();
		this.activity = activity;
	}

	
	//	========================================================
	//	The onReceive method
	//	========================================================

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = null;
		String extraStatus = null;
		//	Get status from the input
		Bundle extras = intent.getExtras();
		// With no extras, the status line and extra text keep their previous values.
		if (extras != null) {
			status = extras.getString("status");
			if (status != null) {
                MainActivity.statusText.setText(status);
                // Any other status clears the extra text, so an earlier security message does not
                // linger.
                if (status.indexOf("Security Check") >= 0) 
                	extraStatus = "Either the Server ID is not valid, or a significant configuration change has been made.\nFor security reasons, it is necessary to manually reconnect this device.\nOn the TorleLor server, edit the properties for this modem and press OK or Save to allow this device to receive a new security token.";
                else
                	extraStatus = "";
                activity.extraStatusText.setText(extraStatus);
			}
		}
		//	Update indicators regardless
		String smsRecvSuffix = activity.getSmsReceiveIp().equals("")?" (not enabled)":"";
		// MMS receive also counts as not enabled when MMS receiving is off. For example, with a
		// receive IP set but MMS receive off, only the MMS receive count gets the "(not enabled)"
		// suffix.
		String mmsRecvSuffix = activity.getSmsReceiveIp().equals("") || !activity.isMmsReceive()?" (not enabled)":"";
		activity.smsCountText.setText(Integer.toString(activity.getSmsCounter()));
		activity.mmsCountText.setText(Integer.toString(activity.getMmsCounter()));
		activity.smsRecvCountText.setText(Integer.toString(activity.getSmsRecvCounter()) + smsRecvSuffix);
		activity.mmsRecvCountText.setText(Integer.toString(activity.getMmsRecvCounter()) + mmsRecvSuffix);
		activity.mmsNotifyCountText.setText(Integer.toString(activity.getMmsNotifyCounter()));
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
       	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getIpAddress packs the first octet into the lowest byte, so the format below reads the
        // low byte first. For example, 0x0101A8C0 prints as 192.168.1.1.
        int ip = wifiInfo.getIpAddress();
        String ipString = String.format(
        		"%d.%d.%d.%d",
        		(ip & 0xff),
        		(ip >> 8 & 0xff),
        		(ip >> 16 & 0xff),
        		(ip >> 24 & 0xff));
        // A zero address means WiFi has no IP.
        if (ipString.equals("0.0.0.0"))
        	ipString = "WiFi Not Active";
        activity.ipAddressText.setText(ipString);
        //	Update the Start/Stop button and the status text
        if (!activity.isActive()) {
        	activity.serviceButton.setText("Start");
        	MainActivity.statusText.setText("NOT Active");
        } else {
        	activity.serviceButton.setText("Stop");
        	// In remote modes, the text is rewritten only if it contains "Active", so
        	// server-supplied status text is kept. For example, "NOT Active" with no session
        	// becomes "Connecting...". In local mode (both servers empty) it always becomes
        	// "Connected" or "Active".
        	if (MainActivity.statusText.getText().toString().contains("Active") ||
        			(MainActivity.getRemoteServer().equals("") &&
        			MainActivity.getCloudServer().equals("")))
        		MainActivity.statusText.setText(ModemConnector.sessionActive?"Connected":
        			(MainActivity.getRemoteServer().equals("") &&
            				MainActivity.getCloudServer().equals("")?"Active":"Connecting..."));
        }
        activity.updateKeepScreenOn();
    }
}
