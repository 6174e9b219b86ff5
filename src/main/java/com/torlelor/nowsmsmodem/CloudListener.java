package com.torlelor.nowsmsmodem;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Switches the settings form to cloud mode when its button becomes checked; unchecking does
 * nothing here.
 */
class CloudListener implements CompoundButton.OnCheckedChangeListener {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================

	final MainActivity activity;

	
	//	========================================================
	//	Constructor
	//	========================================================

	CloudListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	
	//	========================================================
	//	The onCheckedChanged method
	//	========================================================

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			//	Show the cloud server name field and the server secret field
			activity.serverRow.setVisibility(View.GONE);
			activity.cloudServerRow.setVisibility(View.VISIBLE);
			activity.serverSecretRow.setVisibility(View.VISIBLE);
			//	Hide the IP/port field that is necessary for local WiFi only
			activity.ipPortRow.setVisibility(View.GONE);
			//	Update mode text field
			activity.modeText.setText("Remote via Cloud");
			// Prefills the cloud server only when the field is empty. The last-used value is
			// applied second, so it wins when both are set.
			if (activity.cloudServerEdit.getText().toString().equals("")) {
				if (!MainActivity.getCloudServer().equals(""))
					activity.cloudServerEdit.setText(MainActivity.getCloudServer());
				if (!MainActivity.getCloudServerLast().equals(""))
					activity.cloudServerEdit.setText(MainActivity.getCloudServerLast());
			}
		}
	}
}
