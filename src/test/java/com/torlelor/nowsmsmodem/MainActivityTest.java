/*
 * Tests the main screen under Robolectric, on the host state HostState.give sets up. It covers the
 * opening status, the status broadcast, the Start/Stop button and its confirm dialog, the settings
 * form with its mode radios, checks and save, and the default SMS app button. Preferences are
 * written before open, because the screen reads them when it is built. Delayed steps are reached
 * by moving the main looper clock with later. Services are checked through the shadow
 * application's queues of started and stopped services.
 */
package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: the main screen, its Start/Stop button, its settings form and its default SMS app button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private MainActivity activity;

	@Before
	public void giveHostState() {
		app = HostState.give();
		// The same preferences file the app uses, so the tests can preset values before the screen
		// reads them.
		prefs = app.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
	}

	private void open() {
		// setup drives the activity through create, start and resume; each call builds a new
		// screen from the current preferences.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void later(int seconds) {
		// Moves the looper clock forward and runs every post that falls due, such as the button
		// coming back and the restart five seconds after a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void opensNotActiveWithStartButton() {
		open();
		assertEquals("NOT Active", text(R.id.status));
		assertEquals("Start", text(R.id.servicebutton));
	}

	@Test
	public void statusBroadcastShowsTheErrorAndTheCounters() {
		// RemoteServer makes the mode Remote Direct. SMSReceiveIP is set and MMSReceive is not, so
		// only the MMS received count should read not enabled.
		prefs.edit().putBoolean("Active", true).putString("RemoteServer", "gateway.example:9100").putInt("SMSCounter", 3)
				.putInt("SMSRecvCounter", 2).putString("SMSReceiveIP", "10.0.0.2").commit();
		open();
		// The status text comes only from this broadcast. An error status also fills the extra
		// status text with its explanation.
		app.sendBroadcast(new Intent("com.torlelor.nowsmsmodem").putExtra("status", "ERROR - Security Check"));
		HostState.idle();

		assertEquals("ERROR - Security Check", text(R.id.status));
		assertTrue(text(R.id.extrastatustext).startsWith("Either the Server ID is not valid"));
		assertEquals("Stop", text(R.id.servicebutton));
		assertEquals("3", text(R.id.smscount));
		assertEquals("2", text(R.id.smsrecvcount));
		assertEquals("0 (not enabled)", text(R.id.mmsrecvcount));
		assertEquals("WiFi Not Active", text(R.id.ipaddress));
		// No DeviceName is stored, so the name shown is the host's line number.
		assertEquals(HostState.LINE_NUMBER, text(R.id.devicename));
		assertEquals("Remote Direct", text(R.id.mode));
	}

	@Test
	public void startButtonStartsTheServiceAndStopAsksFirst() {
		// With AutoStart off, opening the screen must start no service, which the next line
		// checks.
		prefs.edit().putBoolean("AutoStart", false).commit();
		open();
		assertNull(shadowOf(app).getNextStartedService());

		click(R.id.servicebutton);
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The button hides on click and comes back after five seconds of looper time.
		assertEquals(View.GONE, activity.findViewById(R.id.servicebutton).getVisibility());
		later(5);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.servicebutton).getVisibility());

		// With Active set, the next click is a stop, and it asks first.
		prefs.edit().putBoolean("Active", true).commit();
		click(R.id.servicebutton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop Service?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HostState.idle();
		// Declining leaves the service running, so nothing is queued as stopped.
		assertNull(shadowOf(app).getNextStoppedService());

		click(R.id.servicebutton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HostState.idle();
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The default of true in this read shows that confirming the stop stored AutoStart as
		// false.
		assertFalse(prefs.getBoolean("AutoStart", true));
	}

	@Test
	public void settingsSaveStoresTheFormAndRestartsTheService() {
		// This value should fill an empty cloud server field when the Cloud radio is chosen.
		prefs.edit().putString("CloudServerLast", "ACME").commit();
		open();
		// Clears the start that opening the screen queued, so the later check sees only the
		// restart.
		shadowOf(app).clearStartedServices();
		click(R.id.settings);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.devicenameedit).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tableRow1).getVisibility());

		type(R.id.cloudserveredit, "");
		click(R.id.radioModeCloud);
		assertEquals("ACME", text(R.id.cloudserveredit));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tableRowCloudServer).getVisibility());
		click(R.id.radioModeRemote);
		assertEquals("Remote Direct", text(R.id.mode));
		// In Remote mode the IP port row is hidden, and no CloudServer key is stored on save.
		assertEquals(View.GONE, activity.findViewById(R.id.tableRowIpPort).getVisibility());

		type(R.id.devicenameedit, "Modem7");
		type(R.id.serveredit, "gateway.example:9100");
		type(R.id.serversecretedit, "s3cret");
		click(R.id.settings);

		assertEquals("Modem7", prefs.getString("DeviceName", ""));
		assertEquals("gateway.example:9100", prefs.getString("RemoteServer", ""));
		assertEquals("s3cret", prefs.getString("RemoteServerSecret", ""));
		assertFalse(prefs.contains("CloudServer"));
		assertEquals("Modem7", text(R.id.devicename));
		assertEquals(View.GONE, activity.findViewById(R.id.devicenameedit).getVisibility());
		// Saving stops the service at once, but starts it again only after five seconds.
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		later(5);
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.servicebutton).getVisibility());
	}

	@Test
	public void badDeviceNameKeepsTheFormOpenAndStoresNothing() {
		open();
		click(R.id.settings);
		type(R.id.devicenameedit, "my modem!");
		click(R.id.settings);

		// A space or punctuation in the name is refused with a toast. The form stays open and
		// nothing is stored.
		assertEquals("Device name may only contain letters and numbers (A-Z 0-9 only)", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.devicenameedit).getVisibility());
		assertFalse(prefs.contains("DeviceName"));
	}

	@Test
	public void emptyNameAndDefaultPortAreStoredAsNoKeys() {
		prefs.edit().putString("DeviceName", "Modem7").putString("IPPort", "9000").putString("RemoteServer", "gateway.example")
				.putString("RemoteServerSecret", "s3cret").commit();
		open();
		click(R.id.settings);
		click(R.id.radioModeLocal);
		type(R.id.devicenameedit, "");
		// 8990 is the default port, so it is stored as no key. Local mode also drops the remote
		// server and secret keys, and an empty name drops DeviceName.
		type(R.id.ipportedit, "8990");
		click(R.id.settings);

		assertFalse(prefs.contains("DeviceName"));
		assertFalse(prefs.contains("IPPort"));
		assertFalse(prefs.contains("RemoteServer"));
		assertFalse(prefs.contains("RemoteServerSecret"));
		assertEquals(HostState.LINE_NUMBER, text(R.id.devicename));
		assertEquals("Local WiFi", text(R.id.mode));
	}

	@Test
	public void cancelClosesTheServerEditorToo() {
		prefs.edit().putString("RemoteServer", "gateway.example:9100").commit();
		open();
		// The handlers are called directly with no view. Cancel must also close the server editor
		// that opening the form showed.
		activity.onClickSettings(null);
		activity.onClickSettingsCancel(null);
		assertEquals(View.GONE, activity.findViewById(R.id.serveredit).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.server).getVisibility());
	}

	@Test
	public void setDefaultSmsAppAsksTheSystem() {
		open();
		// HostState makes another package the default SMS app, so the button is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setdefaultsmsapp).getVisibility());
		click(R.id.setdefaultsmsapp);

		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, asked.getAction());
		assertEquals(app.getPackageName(), asked.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		// a phone with no default SMS app at all
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
		// A phone with no default SMS app at all must still show the button and ask the system.
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setdefaultsmsapp).getVisibility());
		click(R.id.setdefaultsmsapp);
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
