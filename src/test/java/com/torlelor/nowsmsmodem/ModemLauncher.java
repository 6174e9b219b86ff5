package com.torlelor.nowsmsmodem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android would, with Robolectric as its host, and keeps it running:
 * stored settings from -Dmodem.* properties, MainActivity opened, WebServerService created from
 * the intent the activity started, the main looper idled, the radio played, and each change of
 * the screen printed. Lines on standard input bring incoming messages: "sms FROM TEXT" and
 * "push HEX". Run through the README's command, not the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ModemLauncher {
	/**
	 * Each key is copied from -Dmodem.KEY; a missing or empty property leaves the stored value as
	 * it was.
	 */
	private static final String[] SETTINGS = { "DeviceName", "IPPort", "RemoteServer", "CloudServer", "RemoteServerSecret" };

	@Test
	public void run() throws Exception {
		Application app = HostState.give();
		SharedPreferences.Editor prefs = app.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).edit();
		for (String key : SETTINGS) {
			String value = System.getProperty("modem." + key, "");
			// CloudServer is upper-cased and also stored as CloudServerLast, so
			// -Dmodem.CloudServer=zulu puts "ZULU" under both keys.
			if (key.equals("CloudServer") && !value.equals("")) {
				value = value.toUpperCase();
				prefs.putString("CloudServerLast", value);
			}
			if (!value.equals(""))
				prefs.putString(key, value);
		}
		// commit writes at once, so the settings are in place before the modem starts.
		prefs.commit();

		HostState.Modem modem = HostState.start(app);

		ConcurrentLinkedQueue<String> input = new ConcurrentLinkedQueue<>();
		// readLine blocks, so input is read on its own thread. It is a daemon, so a pending read
		// does not keep the JVM alive after the loop ends.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line = in.readLine(); line != null; line = in.readLine())
					input.add(line.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();

		int[] views = { R.id.status, R.id.extrastatustext, R.id.smscount, R.id.mmscount, R.id.smsrecvcount,
				R.id.mmsrecvcount, R.id.mmsnotifycount };
		String[] labels = { "Status", "Extra status", "SMS sent", "MMS sent", "SMS received", "MMS received",
				"MMS notifications" };
		String[] shown = new String[views.length];
		// With the default of 300 seconds, the loop ends 300,000 ms from now.
		long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("modem.seconds", "300"));
		System.out.println("Modem running for " + System.getProperty("modem.seconds", "300") + " s; device name "
				+ modem.screen(R.id.devicename));
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			// The real sleep and the looper's clock each advance 100 ms, so delayed posts roughly
			// keep wall-clock time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			HostState.playRadio();
			for (String line = input.poll(); line != null; line = input.poll()) {
				// The limit of 3 keeps spaces in TEXT: "sms +4911 Hello there" gives sender
				// "+4911" and text "Hello there". A HEX with a space gives 3 words and is
				// rejected.
				String[] words = line.split(" ", 3);
				if (words[0].equals("sms") && words.length == 3)
					HostState.receiveSms(words[1], words[2]);
				else if (words[0].equals("push") && words.length == 2)
					HostState.receivePush(SmsMmsRequestHandler.hexToBytes(words[1].getBytes()));
				else if (!line.equals(""))
					System.out.println("Type: sms FROM TEXT, or push HEX");
			}
			for (int i = 0; i < views.length; i++) {
				String text = modem.screen(views[i]);
				// shown starts as nulls, so the first pass prints every view.
				if (!text.equals(shown[i])) {
					shown[i] = text;
					System.out.println("[screen] " + labels[i] + ": " + text);
				}
			}
		}
		modem.stop();
		System.out.println("Modem stopped");
	}
}
