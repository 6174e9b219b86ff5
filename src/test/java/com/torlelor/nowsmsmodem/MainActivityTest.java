package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensNotActiveWithStartButton() {
		HostState.give();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("NOT Active", ((TextView) activity.findViewById(R.id.status)).getText().toString());
		assertEquals("Start", ((Button) activity.findViewById(R.id.servicebutton)).getText().toString());
	}

	@Test
	public void cancelClosesTheServerEditorToo() {
		HostState.give().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).edit()
				.putString("RemoteServer", "gateway.example:9100").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onClickSettings(null);
		activity.onClickSettingsCancel(null);
		assertEquals(View.GONE, activity.findViewById(R.id.serveredit).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.server).getVisibility());
	}
}
