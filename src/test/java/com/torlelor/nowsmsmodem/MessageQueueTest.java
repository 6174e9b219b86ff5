/*
 * These tests check MessageDatabase as a queue. The first message enqueued is held in memory as
 * the same object, and the ones after it are read back as rows with positive ids. flushCached
 * moves the held message into the table. A receipt whose post fails is stored in the same queue
 * and sent to the gateway after the next incoming SMS is forwarded.
 */
package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.ServerSocket;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queue of what the modem forwards: MessageDatabase's cache, then its table. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

	private static ReceivedMessage sms(String from, String text) {
		ReceivedMessage message = new ReceivedMessage();
		message.setFrom(from);
		message.setText(text);
		return message;
	}

	@Test
	public void firstMessageWaitsInTheCacheAndTheRestInTheTable() {
		MessageDatabase db = new MessageDatabase(HostState.give());
		ReceivedMessage first = sms("+4911", "one");
		db.enqueue(first);
		db.enqueue(sms("+4922", "two"));

		// assertSame shows that the first message comes back as the enqueued object itself, not as
		// a copy read back from storage.
		assertSame(first, db.getFirst());
		db.delete(first);
		ReceivedMessage stored = db.getFirst();
		assertEquals("two", stored.getText());
		assertTrue(stored.getId() > 0);
		db.delete(stored);
		// Once both messages are deleted, an empty queue returns null rather than throwing.
		assertNull(db.getFirst());
	}

	@Test
	public void failedCachedMessageMovesToTheTable() {
		MessageDatabase db = new MessageDatabase(HostState.give());
		ReceivedMessage first = sms("+4911", "one");
		db.enqueue(first);
		db.flushCached(first);

		// Checks the package-visible cachedMessage field directly, because getFirst alone could
		// not tell a cached message from a stored one.
		assertNull(db.cachedMessage);
		ReceivedMessage stored = db.getFirst();
		assertEquals("one", stored.getText());
		assertTrue(stored.getId() > 0);
	}

	@Test
	public void receiptThatCannotBePostedIsQueuedAndPostedLater() throws Exception {
		Application app = HostState.give();
		Gateway gateway = new Gateway(null, Gateway.IRC, false);
		gateway.listen(0, false);
		HostState.Modem modem = HostState.start(app);
		try {
			HostState.awaitPort(8990);
			// exchange adds X-TorleLor-ReceiveSMS and X-TorleLor-ReceiveSMSPort to this request,
			// which tells the modem which gateway port to post to.
			HostState.whilePlaying(() -> gateway.send("127.0.0.1", 8990, Gateway.get("127.0.0.1:8990", "/idle")));
			int closedPort;
			// The port comes from a socket that is closed when the block ends, so nothing listens
			// there and the receipt post fails.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			// run() is called on this thread, so the receipt has been queued by the time it
			// returns.
			new ReceiptSender(new SmsMmsRequestHandler(app), "127.0.0.1:" + closedPort, "msg9", "ReceiptFailed").run();

			ReceivedMessage queued = new MessageDatabase(app).getFirst();
			assertEquals("msg9", queued.getReceiptMessageId());
			assertEquals("ReceiptFailed", queued.getReceiptMessageStatus());

			// an incoming SMS wakes SmsPendingPoster, which drains the queue
			HostState.receiveSms("+4915199999", "Wake up");
			// The SMS form is expected before the queued receipt.
			assertEquals("From=%2B4915199999&Text=Wake+up", HostState.next(gateway.inbound));
			assertEquals("ReceiptMessageID=msg9&ReceiptFailed=Yes", HostState.next(gateway.inbound));
		} finally {
			modem.stop();
			gateway.close();
		}
	}
}
