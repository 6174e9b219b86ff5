/*
 * These tests start the service through HostState and check what it registers, holds and writes,
 * and that stopping it undoes each of these. They also cover the screen wake lock, UDP discovery,
 * start on boot and the watchdog's growing recovery steps. Each test reads state through the
 * static fields of WebServerService and ModemConnector and through Robolectric shadows. Timed
 * behaviour is driven by idling the main looper for set durations.
 */
package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.WindowManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 5, 6, 16, 19, 20 and 21: the service, its locks, discovery, boot, watchdog and receivers. */
@RunWith(RobolectricTestRunner.class)
public class ModemServiceTest {
	private Application app;
	private SharedPreferences prefs;
	private HostState.Modem modem;

	@Before
	public void giveHostState() {
		app = HostState.give();
		prefs = app.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
	}

	@After
	public void stop() throws Exception {
		if (modem != null)
			modem.stop();
	}

	/**
	 * Gathers the classes of every receiver registered on the application, so that the tests can
	 * check each receiver by class.
	 */
	private List<Class<?>> receivers() {
		List<Class<?>> classes = new ArrayList<>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			classes.add(wrapper.getBroadcastReceiver().getClass());
		return classes;
	}

	/**
	 * Tests the FLAG_KEEP_SCREEN_ON bit in the activity window's flags.
	 */
	private boolean keepsScreenOn() {
		return (modem.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void serviceSetsUpAndUndoesEverything() throws Exception {
		modem = HostState.start(app);
		WebServerService service = modem.service.get();

		assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(ModemConnector.running);
		assertNotNull(WebServerService.messageDb);
		assertTrue(receivers().contains(SmsReceiver.class));
		assertTrue(receivers().contains(MmsPushReceiver.class));
		assertTrue(prefs.getBoolean("Active", false));
		assertEquals("Active", modem.screen(R.id.status));

		modem.stop();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(ModemConnector.running);
		assertNull(WebServerService.messageDb);
		assertFalse(receivers().contains(SmsReceiver.class));
		assertFalse(prefs.getBoolean("Active", true));
		assertEquals("NOT Active", modem.screen(R.id.status));

		// the watchdog goes with it, and does not watch for the next service
		prefs.edit().putBoolean("Active", true).commit();
		// Access is set 1,000,000 ms in the past, so a watchdog that was still scheduled would
		// count a failure within the next second of idling.
		ModemConnector.lastAccessTime = System.currentTimeMillis() - 1000000L;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, service.watchdogFailures);
	}

	@Test
	public void screenStaysOnWhileChargingUntilTheGatewaySaysNo() throws Exception {
		modem = HostState.start(app);
		assertTrue(keepsScreenOn());
		assertTrue(WebServerService.screenWakeLock.isHeld());

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		HostState.idle();
		// After power is disconnected, the wake lock field is null, not merely released.
		assertNull(WebServerService.screenWakeLock);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		HostState.idle();
		assertTrue(WebServerService.screenWakeLock.isHeld());

		HostState.awaitPort(8990);
		// The KeepScreenOn No header is sent on an /idle request; after it, the preference is
		// false and both the wake lock and the window flag are cleared.
		HostState.whilePlaying(() -> new Gateway(null, Gateway.IRC, false).send("127.0.0.1", 8990,
				Gateway.get("127.0.0.1:8990", "/idle", "X-TorleLor-KeepScreenOn", "No")));
		HostState.idle();
		assertFalse(prefs.getBoolean("KeepScreenOn", true));
		assertNull(WebServerService.screenWakeLock);
		assertFalse(keepsScreenOn());
	}

	@Test
	public void discoveryIsAnsweredWithNameAndPort() throws Exception {
		modem = HostState.start(app);
		byte[] ask = "DISCOVER_NOWSMSMODEM_REQUEST".getBytes(StandardCharsets.US_ASCII);
		String answer = null;
		try (DatagramSocket socket = new DatagramSocket()) {
			// A 200 ms timeout across up to 50 sends allows roughly 10 s for the listener to come
			// up, and each timeout just sends the request again.
			socket.setSoTimeout(200);
			for (int i = 0; i < 50 && answer == null; i++) {
				socket.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), 8990));
				DatagramPacket packet = new DatagramPacket(new byte[200], 200);
				try {
					socket.receive(packet);
					answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
				} catch (SocketTimeoutException e) {
					// not listening yet
				}
			}
		}
		// The answer is the response prefix, then the line number, a colon and port 8990.
		assertEquals("DISCOVER_NOWSMSMODEM_RESPONSE=" + HostState.LINE_NUMBER + ":8990", answer);
	}

	@Test
	public void bootStartsTheServiceWhenItWasActive() {
		prefs.edit().putBoolean("Active", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		HostState.idle();
		// With Active false, the boot broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("Active", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		HostState.idle();
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void watchdogTurnsWifiOnAndRecoversFromASilentGatewayWithoutBlocking() throws Exception {
		modem = HostState.start(app);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(false);
		// Access is set 10,000,000 ms back, so the first tick of the watchdog sees silence.
		ModemConnector.lastAccessTime = System.currentTimeMillis() - 10000000L;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, modem.service.get().watchdogFailures);

		// the second silent interval resets WiFi: off now, back on 10 s later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(wifi.isWifiEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(wifi.isWifiEnabled());

		// the fourth restarts the service: stopped now, started 10 s later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
		// By 181 s in total, four silent intervals have been counted.
		assertEquals(4, modem.service.get().watchdogFailures);
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// At the fourth failure the service has been stopped but not yet started again.
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void defaultSmsAppReceiversAreDeclaredAndIgnoreWhatTheyGet() {
		Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message");
		// The receivers are resolved from the manifest declarations, so this checks the class and
		// the required sender permission without registering anything at runtime.
		ResolveInfo sms = app.getPackageManager().queryBroadcastReceivers(deliver, 0).get(0);
		ResolveInfo wap = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0);
		assertEquals(SMSDeliver.class.getName(), sms.activityInfo.name);
		assertEquals("android.permission.BROADCAST_SMS", sms.activityInfo.permission);
		assertEquals(WAPPushDeliver.class.getName(), wap.activityInfo.name);
		assertEquals("android.permission.BROADCAST_WAP_PUSH", wap.activityInfo.permission);

		deliver.putExtra("pdus", new Object[] { HostState.deliverPdu("+4915199999", "Hi") });
		app.sendBroadcast(deliver);
		app.sendBroadcast(push.putExtra("data", new byte[] { 1 }));
		HostState.idle();
		// An empty preference map after both broadcasts shows that neither receiver stored any
		// setting.
		assertTrue(prefs.getAll().isEmpty());
	}
}
