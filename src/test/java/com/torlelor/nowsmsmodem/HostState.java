package com.torlelor.nowsmsmodem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The host's part, as a phone has it: the SMS service, a default SMS app other than this one, a
 * line number, a battery that says plugged in, a connected MMS network, and the radio that fires
 * the app's sent and delivery intents and brings incoming SMS and WAP pushes.
 */
public final class HostState {
	public static final String LINE_NUMBER = "15551230000";
	/**
	 * PendingIntents already fired. Static, so give clears it for each test.
	 */
	private static final Set<PendingIntent> fired = new HashSet<>();
	private static final Map<String, String> CLOUD_NAMES = cloudNames();

	private HostState() {
	}

	public static Application give() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array so the proxy's handler can refer to the proxy it belongs to.
		ISms[] sms = new ISms[1];
		sms[0] = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					if (method.getName().equals("asBinder")) {
						// The binder carries the proxy as its local interface, so code that turns
						// the binder back into an ISms gets this same proxy.
						Binder binder = new Binder();
						binder.attachInterface(sms[0], ISms.class.getName());
						return binder;
					}
					Class<?> type = method.getReturnType();
					// Every other call answers 1, false, 0 or null by its return type and does
					// nothing else.
					return type == int.class ? 1 : type == boolean.class ? false : type == long.class ? 0L : null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, sms[0]);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(LINE_NUMBER);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_MMS,
						0, true, NetworkInfo.State.CONNECTED));
		// Without this, intents fired in an earlier test would be skipped in this one.
		fired.clear();
		pointCloudHere();
		return app;
	}

	/**
	 * The name service: each name under ModemConnector.cloudHost that resolveCloudServer can ask
	 * for points at this machine, each at a loopback address of its own, in the hosts file that
	 * -Djdk.net.hosts.file names.
	 */
	private static void pointCloudHere() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		// With no hosts file named, name lookups go to the real name service and nothing is
		// written.
		if (hosts == null)
			return;
		StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
		for (Map.Entry<String, String> name : CLOUD_NAMES.entrySet())
			lines.append(name.getValue()).append(' ').append(name.getKey()).append('\n');
		try {
			Files.write(Paths.get(hosts), lines.toString().getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The loopback address that the hosts file gives a cloud name. */
	public static String addressOf(String name) {
		return CLOUD_NAMES.get(name);
	}

	private static Map<String, String> cloudNames() {
		List<String> names = new ArrayList<>();
		// One base name plus three per character for 36 characters: 109 names in all.
		names.add(ModemConnector.cloudHost);
		for (char c : "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray()) {
			names.add(c + "." + ModemConnector.cloudHost);
			names.add(c + ".0." + ModemConnector.cloudHost);
			names.add(c + ".1." + ModemConnector.cloudHost);
		}
		Map<String, String> addresses = new LinkedHashMap<>();
		for (int i = 0; i < names.size(); i++)
			addresses.put(names.get(i), "127.0." + (i / 200) + "." + (i % 200 + 1));
		return addresses;
	}

	/** The app as Android starts it: the screen opened, the service created from its intent. */
	public static final class Modem {
		public final MainActivity activity;
		public final ServiceController<WebServerService> service;
		private boolean stopped;

		Modem(MainActivity activity, ServiceController<WebServerService> service) {
			this.activity = activity;
			this.service = service;
		}

		public String screen(int id) {
			return ((TextView) activity.findViewById(id)).getText().toString();
		}

		/** onDestroy, then waits for the connector's threads to end; once only. */
		public void stop() throws InterruptedException {
			// A second call returns at once. Tests may call stop both in the test body and in
			// @After.
			if (stopped)
				return;
			stopped = true;
			// Read before destroy, so the joins below wait on the threads that were running when
			// stop was called.
			Thread poster = ModemConnector.posterThread;
			Thread phoneHome = ModemConnector.clientThread;
			service.destroy();
			idle();
			for (Thread thread : new Thread[] { poster, phoneHome })
				if (thread != null)
					thread.join(3000);
		}
	}

	public static Modem start(Application app) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity's setup starts the service by intent. The service is built from that same
		// intent, since Robolectric does not create it.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<WebServerService> service = Robolectric.buildService(WebServerService.class, started).create();
		service.startCommand(0, 1);
		idle();
		return new Modem(activity, service);
	}

	/** Runs a call off the main thread while the main looper and the radio go on. */
	public static <T> T whilePlaying(Callable<T> call) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<T> result = executor.submit(call);
			// await keeps running the main looper and the radio. A blocking get here would stall
			// the answers the call waits on.
			await(result::isDone);
			// Once await has seen the result done, the 1 ms timeout never expires. If await gave
			// up after 30 seconds, this throws TimeoutException and the executor is shut down.
			return result.get(1, TimeUnit.MILLISECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	/** Waits, the main looper and the radio going on, until the condition holds; returns whether it does. */
	public static boolean await(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms for up to 30 seconds, firing due intents and running the main looper
		// on each round.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
			playRadio();
		}
		return true;
	}

	/** Waits until something listens on the port. */
	public static void awaitPort(int port) throws Exception {
		// The result is dropped, so after 30 seconds this returns even if nothing listens.
		await(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** The next item of a queue that another thread fills. */
	public static <T> T next(BlockingQueue<T> queue) throws Exception {
		await(() -> !queue.isEmpty());
		// Gives null if nothing arrived within the 30 seconds.
		return queue.poll();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The radio: fires, with RESULT_OK, each sent and delivery intent not fired before. */
	public static void playRadio() throws PendingIntent.CanceledException {
		// Only the last multipart send is looked at. Its intents fire once each, however often
		// this runs.
		ShadowSmsManager.TextMultipartParams params = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		if (params != null) {
			List<PendingIntent> intents = new ArrayList<>();
			if (params.getSentIntents() != null)
				intents.addAll(params.getSentIntents());
			if (params.getDeliveryIntents() != null)
				intents.addAll(params.getDeliveryIntents());
			for (PendingIntent intent : intents) {
				if (intent != null && fired.add(intent))
					intent.send(Activity.RESULT_OK);
			}
		}
		idle();
	}

	/** An incoming SMS: an ordered SMS_RECEIVED broadcast of GSM SMS-DELIVER PDUs. */
	public static void receiveSms(String from, String text) {
		List<byte[]> pdus = new ArrayList<>();
		// Up to 70 characters per PDU, that is 140 UCS-2 bytes. i == 0 makes empty text still give
		// one PDU.
		for (int i = 0; i == 0 || i < text.length(); i += 70)
			pdus.add(deliverPdu(from, text.substring(i, Math.min(text.length(), i + 70))));
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus.toArray(new Object[0]));
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		idle();
	}

	/** An incoming MMS notification: an ordered WAP_PUSH_RECEIVED broadcast. */
	public static void receivePush(byte[] data) {
		Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		intent.setType("application/vnd.wap.mms-message");
		intent.putExtra("data", data);
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		idle();
	}

	/** A GSM SMS-DELIVER PDU with no SMSC, the text in UCS-2. */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		String digits = from.startsWith("+") ? from.substring(1) : from;
		// The address length counts digits, not bytes, and leaves out the "+".
		pdu.write(digits.length());
		// 0x91 for a number given with "+", 0x81 otherwise.
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits);
		pdu.write(0x00);
		pdu.write(0x08);
		Calendar now = Calendar.getInstance();
		int[] stamp = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
		for (int value : stamp)
			pdu.write((value % 10) << 4 | value / 10);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// A single length byte. Texts of 70 characters or fewer keep it at 140 or below.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		// An odd digit count is padded with F: "12345" gives 0x21 0x43 0xF5.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
	}
}
