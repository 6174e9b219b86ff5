/*
 * Runs the modem in Local WiFi mode under Robolectric, with a test gateway on a free port, and
 * drives it only through the HTTP requests that gateway sends. The tests cover sending SMS and
 * MMS, fetching an MMS, the control paths, the receive settings the modem stores, and the
 * forwarding of incoming SMS and MMS notifications. Each test gets a fresh host state, gateway and
 * modem, and stop tears them down, along with the MMSC if the test started one. Results are read
 * from the answer, the shared preferences, the screen fields and the gateway's inbound queue.
 */
package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import gateway.Gateway;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 7 to 15: the gateway commands a modem in Local WiFi mode, and receives from it. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
	/**
	 * The Host header of every request; the modem listens on port 8990, as setup waits for.
	 */
	private static final String HOST = "127.0.0.1:8990";
	/**
	 * A short fixed MMS body. The retrieve test expects to get it back byte for byte.
	 */
	private static final byte[] MMS = { (byte) 0x8c, (byte) 0x80, (byte) 0x98, 'T', '1', 0, (byte) 0x8d, (byte) 0x90 };
	private Application app;
	private SharedPreferences prefs;
	private Gateway gateway;
	private int gatewayPort;
	private HostState.Modem modem;
	private HttpServer mmsc;

	@Before
	public void startModemAndGateway() throws Exception {
		app = HostState.give();
		prefs = app.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		gateway = new Gateway(null, Gateway.IRC, true);
		// Port 0 makes the gateway take a free port. The receive settings test compares that port
		// with the one the modem stores.
		gatewayPort = gateway.listen(0, false);
		modem = HostState.start(app);
		// Requests sent before something accepts on 8990 would be refused, so setup waits for the
		// port.
		HostState.awaitPort(8990);
	}

	@After
	public void stop() throws Exception {
		modem.stop();
		gateway.close();
		if (mmsc != null)
			mmsc.stop(0);
	}

	private Gateway.Answer send(HttpRequest request) throws Exception {
		// Runs the blocking send on another thread while this one idles the main looper and fires
		// the sent and delivery intents. A send made straight from the test thread would wait for
		// intents that nothing fires.
		return HostState.whilePlaying(() -> gateway.send("127.0.0.1", 8990, request));
	}

	private String startMmsc() throws Exception {
		// Port 0 again, so the URL is built from the port the MMSC actually got.
		mmsc = Gateway.mmsc(0);
		return "http://127.0.0.1:" + mmsc.getAddress().getPort();
	}

	@Test
	public void smsIsSentAndCounted() throws Exception {
		Gateway.Answer answer = send(Gateway.sms(HOST, "PhoneNumber", "+4915112345", "Text", "Hello modem"));

		assertEquals(200, answer.status);
		assertTrue(answer.text().contains("OK,Recipient=+4915112345"));
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+4915112345", sent.getDestinationAddress());
		assertEquals(Collections.singletonList("Hello modem"), sent.getParts());
		// The counter on screen is updated through the main looper, so it must run before the
		// field is read.
		HostState.idle();
		assertEquals("1", modem.screen(R.id.smscount));
	}

	@Test
	public void smsWithoutPhoneNumberIsAnUnknownRequest() throws Exception {
		Gateway.Answer answer = send(Gateway.sms(HOST, "Text", "Hello modem"));

		assertEquals(500, answer.status);
		assertTrue(answer.text().contains("Unknown POST request"));
		// The request is refused before anything is counted, so the SMS counter stays at its
		// default.
		assertEquals(0, prefs.getInt("SMSCounter", 0));
	}

	@Test
	public void deliveryReceiptIsPostedToTheGateway() throws Exception {
		Gateway.Answer answer = send(Gateway.sms(HOST, "PhoneNumber", "+4915112345", "Text", "Hello", "MessageID", "msg1",
				"ReceiptRequested", "Yes"));

		assertTrue(answer.text().contains("OK,Recipient=+4915112345"));
		// The receipt comes as a separate post to the gateway. next waits for the queue to fill,
		// up to the 30 second limit in HostState.await.
		assertEquals("ReceiptMessageID=msg1&ReceiptDelivered=Yes", HostState.next(gateway.inbound));
	}

	@Test
	public void binarySmsWithoutSendRawPduIsRefused() throws Exception {
		Gateway.Answer answer = send(Gateway.sms(HOST, "PhoneNumber", "+4915112345", "Pdu", "0011000B91"));

		assertEquals(503, answer.status);
		assertTrue(answer.text().contains("ERROR_NO_BINARY_SUPPORT"));
	}

	@Test
	public void mmsIsPostedToTheMmscAndItsConfirmationReturned() throws Exception {
		HttpRequest mms = Gateway.post(HOST, "application/x-torlelor-outboundmessage-mms", MMS);
		// The MMSC address reaches the modem only through this header; the next test leaves it
		// out.
		mms.setHeader("X-TorleLor-MMSURL", startMmsc() + "/mms");
		Gateway.Answer answer = send(mms);

		assertEquals(200, answer.status);
		assertEquals("application/x-torlelor-inboundmessage-mms", answer.type);
		// The answer must differ from the posted body, whose second byte is 0x80. It must also
		// name m1, the same name the retrieve test fetches at /m1.
		assertEquals((byte) 0x81, answer.body[1]);
		assertTrue(new String(answer.body, StandardCharsets.ISO_8859_1).contains("m1"));
		assertEquals(1, prefs.getInt("MMSCounter", 0));
	}

	@Test
	public void mmsWithoutMmscIsAConnectionFailure() throws Exception {
		Gateway.Answer answer = send(Gateway.post(HOST, "application/x-torlelor-outboundmessage-mms", MMS));

		assertEquals(504, answer.status);
		assertTrue(answer.text().contains("MMS Connection Failure"));
		// A failed MMS post is not counted.
		assertEquals(0, prefs.getInt("MMSCounter", 0));
	}

	@Test
	public void mmsIsRetrievedFromTheMmsc() throws Exception {
		String url = startMmsc();
		// Stores the message in the MMSC directly, without the modem, so only the retrieval goes
		// through the modem.
		HttpURLConnection store = (HttpURLConnection) new URL(url + "/mms").openConnection();
		store.setDoOutput(true);
		try (OutputStream out = store.getOutputStream()) {
			out.write(MMS);
		}
		assertEquals(200, store.getResponseCode());

		Gateway.Answer answer = send(Gateway.get(HOST, "/mmsretrieve", "X-TorleLor-MMSURL", url + "/m1"));

		assertEquals(200, answer.status);
		assertEquals("application/x-torlelor-inboundmessage-mms", answer.type);
		assertArrayEquals(MMS, answer.body);
		assertEquals(1, prefs.getInt("MMSRecvCounter", 0));
	}

	@Test
	public void controlRequestsAreAnswered() throws Exception {
		Gateway.Answer init = send(Gateway.get(HOST, "/init", "X-TorleLor-Watchdog", "120"));
		assertTrue(init.text().contains("INIT OK"));
		assertEquals(120, prefs.getInt("WatchdogInterval", 0));

		// The flag is cleared first, so the next assertion shows that /idle is what set it.
		ModemConnector.remoteConnected = false;
		assertEquals(200, send(Gateway.get(HOST, "/idle")).status);
		assertTrue(ModemConnector.remoteConnected);

		// An unknown path gets an OK page rather than an error.
		assertTrue(send(Gateway.get(HOST, "/xyz")).text().contains("<p>OK</p>"));
	}

	@Test
	public void receiveSettingsAreStoredAndCleared() throws Exception {
		// An /idle with no receive header stores the requester's address, the gateway's listening
		// port and MMSReceive=Yes.
		send(Gateway.get(HOST, "/idle"));
		assertEquals("127.0.0.1", prefs.getString("SMSReceiveIP", ""));
		assertEquals(gatewayPort, prefs.getInt("SMSReceivePort", 0));
		assertEquals("Yes", prefs.getString("MMSReceive", ""));

		// ReceiveSMS=No removes the keys rather than storing empty values, and the screen then
		// shows the received count as not enabled.
		send(Gateway.get(HOST, "/idle", "X-TorleLor-ReceiveSMS", "No"));
		assertFalse(prefs.contains("SMSReceiveIP"));
		assertFalse(prefs.contains("MMSReceive"));
		HostState.idle();
		assertEquals("0 (not enabled)", modem.screen(R.id.smsrecvcount));
	}

	@Test
	public void incomingSmsIsForwardedToTheGateway() throws Exception {
		// The /idle request comes first, to store a receive address; the incoming SMS is forwarded
		// to that address.
		send(Gateway.get(HOST, "/idle"));
		HostState.receiveSms("+4915199999", "Hi modem");

		// The body is form-encoded, so + becomes %2B and the space becomes +.
		assertEquals("From=%2B4915199999&Text=Hi+modem", HostState.next(gateway.inbound));
		assertEquals("1", modem.screen(R.id.smsrecvcount));
	}

	/** Takes one post on a new connection, checks that it names the receive address as Host, answers 200 OK. */
	private static Socket takePost(ServerSocket receiver) throws Exception {
		// The accept runs under whilePlaying, so the main looper keeps delivering the broadcasts
		// while the test waits for the modem to connect.
		Socket socket = HostState.whilePlaying(receiver::accept);
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8192);
		connection.bind(socket);
		HttpRequest post = connection.receiveRequestHeader();
		connection.receiveRequestEntity((HttpEntityEnclosingRequest) post);
		EntityUtils.consume(((HttpEntityEnclosingRequest) post).getEntity());
		// The Host value is the stored receive IP alone, with no port, and it differs from the
		// address actually dialled.
		assertEquals("127.0.0.2", post.getFirstHeader("Host").getValue());
		HttpResponse ok = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// With an explicit zero length, the modem can tell the response has ended without the
		// connection closing.
		ok.setHeader("Content-Length", "0");
		connection.sendResponseHeader(ok);
		connection.flush();
		return socket;
	}

	@Test
	public void incomingSmsGoesToTheReceiveAddressWhichIsNamedAsHostAndEachSocketIsClosed() throws Exception {
		try (ServerSocket receiver = new ServerSocket(0)) {
			prefs.edit().putString("SMSReceiveIP", "127.0.0.2").putInt("SMSReceivePort", receiver.getLocalPort()).commit();
			HostState.receiveSms("+4915199999", "One");
			HostState.receiveSms("+4915199999", "Two");
			// Each SMS must arrive as its own post on a new connection.
			Socket first = takePost(receiver);
			Socket second = takePost(receiver);

			// A read of -1 shows the modem closed the first socket after its answer. The 5 second
			// timeout turns a socket left open into a failed test instead of a hang.
			first.setSoTimeout(5000);
			assertEquals(-1, first.getInputStream().read());
			second.close();
		}
	}

	@Test
	public void mmsNotificationIsForwardedToTheGateway() throws Exception {
		send(Gateway.get(HOST, "/idle"));
		HostState.receivePush(new byte[] { (byte) 0x8c, (byte) 0x82, 0x0a });

		// The pushed bytes appear hex-encoded at the end of Data, sent as a binary form post with
		// From=1 and a fixed UDH.
		assertEquals("From=1&Data=EE0603BEAF848c820a&Binary=Yes&UDH=0605040B8423F0", HostState.next(gateway.inbound));
		assertEquals("1", modem.screen(R.id.mmsnotifycount));
	}
}
