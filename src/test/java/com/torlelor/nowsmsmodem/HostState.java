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

import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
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
	private static final Set<PendingIntent> fired = new HashSet<>();

	private HostState() {
	}

	public static Application give() {
		Application app = RuntimeEnvironment.getApplication();
		ISms[] sms = new ISms[1];
		sms[0] = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					if (method.getName().equals("asBinder")) {
						Binder binder = new Binder();
						binder.attachInterface(sms[0], ISms.class.getName());
						return binder;
					}
					Class<?> type = method.getReturnType();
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
		fired.clear();
		pointCloudHere();
		return app;
	}

	/**
	 * The name service: each name under ModemConnector.cloudHost that resolveCloudServer can ask
	 * for points at this machine, in the hosts file that -Djdk.net.hosts.file names.
	 */
	private static void pointCloudHere() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts == null)
			return;
		StringBuilder names = new StringBuilder("127.0.0.1 localhost\n127.0.0.1 " + ModemConnector.cloudHost + "\n");
		for (char c : "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray())
			names.append("127.0.0.1 ").append(c).append('.').append(ModemConnector.cloudHost).append('\n')
					.append("127.0.0.1 ").append(c).append(".0.").append(ModemConnector.cloudHost).append('\n')
					.append("127.0.0.1 ").append(c).append(".1.").append(ModemConnector.cloudHost).append('\n');
		try {
			Files.write(Paths.get(hosts), names.toString().getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The radio: fires, with RESULT_OK, each sent and delivery intent not fired before. */
	public static int playRadio() throws PendingIntent.CanceledException {
		ShadowSmsManager.TextMultipartParams params = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		int count = 0;
		if (params != null) {
			List<PendingIntent> intents = new ArrayList<>();
			if (params.getSentIntents() != null)
				intents.addAll(params.getSentIntents());
			if (params.getDeliveryIntents() != null)
				intents.addAll(params.getDeliveryIntents());
			for (PendingIntent intent : intents) {
				if (intent != null && fired.add(intent)) {
					intent.send(Activity.RESULT_OK);
					count++;
				}
			}
		}
		idle();
		return count;
	}

	/** An incoming SMS: an ordered SMS_RECEIVED broadcast of GSM SMS-DELIVER PDUs. */
	public static void receiveSms(String from, String text) {
		List<byte[]> pdus = new ArrayList<>();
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
		pdu.write(digits.length());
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
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
	}
}
