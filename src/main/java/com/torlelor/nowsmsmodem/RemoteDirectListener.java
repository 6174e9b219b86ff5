package com.torlelor.nowsmsmodem;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Switches the settings form to remote direct mode when its button becomes checked: server and
 * secret rows are shown, cloud and IP/port rows hidden.
 */
class RemoteDirectListener implements CompoundButton.OnCheckedChangeListener {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================

	final MainActivity activity;

	
	//	========================================================
	//	Constructor
	//	========================================================

	RemoteDirectListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	
	//	========================================================
	//	The onCheckedChanged method
	//	========================================================

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			//	Show the server name field and the server secret field
			activity.serverRow.setVisibility(View.VISIBLE);
			activity.cloudServerRow.setVisibility(View.GONE);
			activity.serverSecretRow.setVisibility(View.VISIBLE);
			//	Hide the IP/port field that is necessary for local WiFi only
			activity.ipPortRow.setVisibility(View.GONE);
			//	Update mode text field
			activity.modeText.setText("Remote Direct");
		}
	}
}
