package com.torlelor.nowsmsmodem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the TLS sockets of the links to a remote or cloud server, from the connector's key and
 * trust managers.
 */
class ModemSocketFactory extends SSLSocketFactory {

	//	========================================================
	//	Declare any member variables
	//	========================================================

	private final SSLSocketFactory factory;

	//	========================================================
	//	Constructor
	//	========================================================

	ModemSocketFactory(ModemConnector connector) throws GeneralSecurityException {
		// An open task ends once the connector is no longer running, is interrupted, or its
		// connection closes.
		super();
		TrustManager[] trustManagers = connector.trustManagers;
		if (trustManagers == null) {
			//	Without trust managers any server certificate is taken: the token/HMAC
			//	login that follows the handshake is what proves the gateway.
			trustManagers = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} };
		}
		// A null key manager array lets SSLContext fall back to the provider's default. The null
		// SecureRandom does the same for the random source.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(connector.keyManagers, trustManagers, null);
		factory = context.getSocketFactory();
	}

	//	========================================================
	//	Socket creation
	//	========================================================

	/**
	 * Layers TLS over a socket that is already connected.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket. With autoClose true, closing the TLS socket
		// also closes the one beneath it.
		return factory.createSocket(socket, host, port, autoClose);
	}

	/**
	 * The remaining factory methods hand straight to the wrapped factory, so each socket gets the
	 * key and trust managers given to init.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
