package com.torlelor.nowsmsmodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

	@Test
	public void receiptThatCannotBePostedLandsInTheDatabase() throws Exception {
		Application app = HostState.give();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new ReceiptSender(new SmsMmsRequestHandler(app), "127.0.0.1:" + closedPort, "msg9", "ReceiptFailed").run();

		ReceivedMessage queued = new MessageDatabase(app).getFirst();
		assertNotNull(queued);
		assertEquals("msg9", queued.getReceiptMessageId());
		assertEquals("ReceiptFailed", queued.getReceiptMessageStatus());
	}
}
