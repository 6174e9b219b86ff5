/*
 * These tests run the modem against a Gateway that listens in this JVM: directly through TLS on a
 * free port, or through the cloud relay on port 8990. startRemote commits RemoteServer together
 * with the secret set in giveHostState, and only then starts the modem. Each test then waits until
 * the status view shows the expected text. The last test calls resolveCloudServer directly and
 * starts no modem.
 */
package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Jobs 17 and 18: the modem phones home to a remote server, or to it through the cloud relay.
 * The gateway stand-in runs in this JVM, and it needs the JDK's own TLS (see Gateway.serverTls).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteModemTest {
	private Application app;
	private SharedPreferences.Editor settings;
	private Gateway gateway;
	private HostState.Modem modem;

	@Before
	public void giveHostState() {
		app = HostState.give();
		// The editor keeps RemoteServerSecret uncommitted until a later commit writes it along
		// with the other settings.
		settings = app.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).edit().putString("RemoteServerSecret", "s3cret");
	}

	@After
	public void stop() throws Exception {
		// The gateway is closed only together with a started modem.
		if (modem != null) {
			modem.stop();
			gateway.close();
		}
	}

	private void startRemote(String gatewaySecret, String irc) throws Exception {
		gateway = new Gateway(gatewaySecret, irc, false);
		// listen(0, true) takes TLS on any free port, and the port it returns becomes the modem's
		// RemoteServer.
		settings.putString("RemoteServer", "127.0.0.1:" + gateway.listen(0, true)).commit();
		modem = HostState.start(app);
	}

	private boolean screenShows(String status) throws Exception {
		return HostState.await(() -> modem.screen(R.id.status).equals(status));
	}

	@Test
	public void remoteDirectServesTheGatewayAndPostsBack() throws Exception {
		startRemote("s3cret", Gateway.IRC);

		assertTrue(gateway.awaitLink(30000));
		assertTrue(screenShows("Connected"));
		Gateway.Answer answer = HostState.whilePlaying(() -> gateway.sendOverLink(
				Gateway.sms("remote", "PhoneNumber", "+4915112345", "Text", "Over the link")));
		assertTrue(answer.text().contains("OK,Recipient=+4915112345"));

		HostState.receiveSms("+4915199999", "Back over TLS");
		assertEquals("From=%2B4915199999&Text=Back+over+TLS", HostState.next(gateway.inbound));
	}

	@Test
	public void wrongSecretIsShown() throws Exception {
		// The gateway's secret "other" differs from the modem's "s3cret", so the Auth hashes
		// disagree and the login is refused.
		startRemote("other", Gateway.IRC);

		assertTrue(screenShows("ERROR - Invalid device name or secret"));
	}

	@Test
	public void changedServerIrcStopsTheLogin() throws Exception {
		// The stored IRC differs from the TorleLorGateway that the challenge sends.
		settings.putString("RemoteServerIRC", "EarlierGateway");
		startRemote("s3cret", Gateway.IRC);

		assertTrue(screenShows("Server change - Edit Settings and Save to reconnect."));
	}

	@Test
	public void remoteViaCloudServesTheGateway() throws Exception {
		gateway = new Gateway("s3cret", Gateway.IRC, false);
		// The cloud relay is expected on fixed port 8990, not on a free port.
		gateway.listen(8990, true);
		settings.putString("CloudServer", "GATEWAY").commit();
		modem = HostState.start(app);

		assertTrue(gateway.awaitLink(30000));
		assertTrue(screenShows("Connected"));
		assertEquals(200, HostState.whilePlaying(() -> gateway.sendOverLink(Gateway.get("remote", "/idle"))).status);
	}

	@Test
	public void cloudServerNamesAHostUnderTheCloudHost() {
		ModemConnector connector = new ModemConnector(app);

		// With no CloudServer setting the bare cloud host is expected. Each commit comes before
		// the call, so the stored value is read fresh on each call.
		assertEquals(HostState.addressOf(ModemConnector.cloudHost), connector.resolveCloudServer());
		settings.putString("CloudServer", "ZULU").commit();
		assertEquals(HostState.addressOf("z." + ModemConnector.cloudHost), connector.resolveCloudServer());
		settings.putString("CloudServer", "1QX").commit();
		assertEquals(HostState.addressOf("q.1." + ModemConnector.cloudHost), connector.resolveCloudServer());
	}
}
