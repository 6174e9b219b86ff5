/*
 * Dialog button handler whose click does nothing, so pressing that button triggers only the
 * dialog's own behaviour. It keeps the activity it was built with, but onClick never reads it.
 */
package com.torlelor.nowsmsmodem;

import android.content.DialogInterface;

class DismissListener implements
DialogInterface.OnClickListener {

	//	========================================================
	//	Declare any member variables
	//	========================================================

	final MainActivity activity;

	
	//	========================================================
	//	Constructor
	//	========================================================

	DismissListener(MainActivity activity) {
		super();
		this.activity = activity;
	}

	//	========================================================
	//	The onClick method
	//	========================================================

	public void onClick(DialogInterface dialog, int which) {
		//	Do nothing
	}
}
