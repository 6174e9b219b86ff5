package com.torlelor.nowsmsmodem;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Switches the settings form to local WiFi mode when its button becomes checked. Only the IP/port
 * row stays visible, and unchecking does nothing here.
 */
class LocalWifiListener implements CompoundButton.OnCheckedChangeListener {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================

	final MainActivity activity;

	
	//	========================================================
	//	Constructor
	//	========================================================

	LocalWifiListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	
	//	========================================================
	//	The onCheckedChanged method
	//	========================================================

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			//	Hide the server name fields and the server secret field
			activity.serverRow.setVisibility(View.GONE);
			activity.cloudServerRow.setVisibility(View.GONE);
			activity.serverSecretRow.setVisibility(View.GONE);
			//	Show the IP/port field that is necessary for local WiFi only
			activity.ipPortRow.setVisibility(View.VISIBLE);
			//	Update mode text field
			activity.modeText.setText("Local WiFi");
		}
	}
}
