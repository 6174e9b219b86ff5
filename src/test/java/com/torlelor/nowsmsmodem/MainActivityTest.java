package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;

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
}
