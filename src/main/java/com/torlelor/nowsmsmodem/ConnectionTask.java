package com.torlelor.nowsmsmodem;

import org.apache.http.impl.DefaultHttpServerConnection;

/**
 * Serves the requests of one accepted connection, then shuts it down.
 */
class ConnectionTask implements Runnable {

	//	========================================================
	//	Declare any member variables
	//	========================================================

	final ModemConnector connector;
	private final DefaultHttpServerConnection connection;

	//	========================================================
	//	Constructor
	//	========================================================

	ConnectionTask(ModemConnector connector, DefaultHttpServerConnection connection) {
		super();
		this.connector = connector;
		this.connection = connection;
	}

	//	========================================================
	//	The run method
	//	========================================================

	public void run() {
		try {
			// Serves requests one after another on the same connection, as long as the connector
			// runs and the connection is open. The first exception ends the loop, and with it this
			// task.
			while (ModemConnector.running && connection.isOpen()) {
				connector.httpService.handleRequest(connection, connector.httpContext);
				// Stamped only after a request has been handled.
				ModemConnector.lastAccessTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			//	The client closed the connection, or it timed out
		}
		try {
			// This runs however the loop ended. Its own exception is dropped, so run never throws.
			connection.shutdown();
		} catch (Exception e) { /* ignore */ }
	}
}
