/*
 * Stand-in for the two servers the modem talks to and that can't be had here: the messaging
 * gateway, which commands the modem, and the carrier's MMSC. It speaks the protocol as the app's
 * code reads it, with the app's own ByteScrambler and ModemConnector.hmacMd5Hex for the
 * scrambling and the hashes, and decodes nothing else.
 *
 *   local HOST:PORT RECEIVEPORT REQUEST  one request to a modem in Local WiFi mode; the answer is
 *                                        printed, then the modem's posts to RECEIVEPORT
 *   remote PORT SECRET [REQUEST]         the remote server, and on port 8990 the cloud relay: logs
 *                                        the modem in, sends the request over that link, prints
 *                                        the answer and the modem's posts
 *   mmsc PORT                            an MMSC that keeps each MMS posted to it
 *
 * REQUEST: sms PHONE TEXT [MESSAGEID] | pdu PHONE HEX | mms FILE MMSCURL | retrieve MMSURL |
 * init WATCHDOGSECONDS | idle, each with --receive-mms to have MMS notifications forwarded too.
 */
package gateway;

import com.sun.net.httpserver.HttpServer;
import com.torlelor.nowsmsmodem.ByteScrambler;
import com.torlelor.nowsmsmodem.ModemConnector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public class Gateway {
	public static final String AGENT = "TorleLor Gateway";
	public static final String IRC = "TorleLorGateway";
	private static final char[] PASSWORD = "gateway".toCharArray();
	private static SSLContext tls;

	/** The forms the modem posted, unscrambled. */
	public final BlockingQueue<String> inbound = new LinkedBlockingQueue<>();
	private final String secret;
	private final String irc;
	private final boolean receiveMms;
	private int receivePort;
	private final SecureRandom random = new SecureRandom();
	private ServerSocket server;
	private volatile DefaultBHttpClientConnection link;

	public Gateway(String secret, String irc, boolean receiveMms) {
		this.secret = secret;
		this.irc = irc;
		this.receiveMms = receiveMms;
	}

	//	========================================================
	//	Requests to the modem
	//	========================================================

	/** The answer to a request, unscrambled with the device keys when it came scrambled. */
	public static final class Answer {
		public final int status;
		public final String type;
		public final byte[] body;

		Answer(HttpResponse response) throws IOException {
			status = response.getStatusLine().getStatusCode();
			type = value(response, "Content-Type");
			body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (type.equals("application/x-torlelor-inboundmessage-mms"))
				unscrambleFromDevice(body, value(response, "X-TorleLor-DeviceID"), value(response, "X-TorleLor-DeviceName"));
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return "Answer: " + status + " " + type + "\n" + (type.startsWith("text/") ? text() : hex(body));
		}
	}

	/** A POST whose body is scrambled with the keys the modem derives from Host and User-Agent. */
	public static HttpRequest post(String host, String contentType, byte[] body) {
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/", HttpVersion.HTTP_1_1);
		request.setHeader("Host", host);
		request.setHeader("User-Agent", AGENT);
		request.setHeader("Content-Type", contentType);
		request.setHeader("Content-Length", Integer.toString(body.length));
		byte[] scrambled = body.clone();
		try {
			ByteScrambler.scramble(scrambled, ByteScrambler.hmacMd5(host, AGENT), ByteScrambler.hmacMd5(AGENT, host),
					ByteScrambler.hmacMd5(host, host));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		request.setEntity(new ByteArrayEntity(scrambled));
		return request;
	}

	public static HttpRequest get(String host, String uri, String... headers) {
		BasicHttpRequest request = new BasicHttpRequest("GET", uri, HttpVersion.HTTP_1_1);
		request.setHeader("Host", host);
		request.setHeader("User-Agent", AGENT);
		for (int i = 0; i < headers.length; i += 2)
			request.setHeader(headers[i], headers[i + 1]);
		return request;
	}

	/** An SMS form: name, value, name, value... */
	public static HttpRequest sms(String host, String... pairs) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		return post(host, "application/x-torlelor-outboundmessage-sms", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The request that REQUEST words name. */
	public static HttpRequest request(String host, String... words) throws IOException {
		switch (words[0]) {
		case "sms":
			return words.length > 3 ? sms(host, "PhoneNumber", words[1], "Text", words[2], "MessageID", words[3], "ReceiptRequested", "Yes")
					: sms(host, "PhoneNumber", words[1], "Text", words[2]);
		case "pdu":
			return sms(host, "PhoneNumber", words[1], "Pdu", words[2]);
		case "mms":
			HttpRequest mms = post(host, "application/x-torlelor-outboundmessage-mms", Files.readAllBytes(new File(words[1]).toPath()));
			mms.setHeader("X-TorleLor-MMSURL", words[2]);
			return mms;
		case "retrieve":
			return get(host, "/mmsretrieve", "X-TorleLor-MMSURL", words[1]);
		case "init":
			return get(host, "/init", "X-TorleLor-Watchdog", words[1]);
		default:
			return get(host, "/" + words[0]);
		}
	}

	/** Sends a request to a modem in Local WiFi mode, on a connection of its own. */
	public Answer send(String host, int port, HttpRequest request) throws Exception {
		try (Socket socket = new Socket(host, port)) {
			DefaultBHttpClientConnection connection = new DefaultBHttpClientConnection(8192);
			connection.bind(socket);
			return exchange(connection, request);
		}
	}

	/** Sends a request over the link of the last modem that logged in. */
	public synchronized Answer sendOverLink(HttpRequest request) throws Exception {
		return exchange(link, request);
	}

	/** Waits until a modem has logged in. */
	public boolean awaitLink(long millis) throws InterruptedException {
		for (long waited = 0; link == null && waited < millis; waited += 50)
			Thread.sleep(50);
		return link != null;
	}

	private Answer exchange(DefaultBHttpClientConnection connection, HttpRequest request) throws Exception {
		if (!request.containsHeader("X-TorleLor-ReceiveSMS")) {
			request.setHeader("X-TorleLor-ReceiveSMS", "Yes");
			request.setHeader("X-TorleLor-ReceiveSMSPort", Integer.toString(receivePort));
			if (receiveMms)
				request.setHeader("X-TorleLor-ReceiveMMS", "Yes");
		}
		connection.sendRequestHeader(request);
		if (request instanceof HttpEntityEnclosingRequest)
			connection.sendRequestEntity((HttpEntityEnclosingRequest) request);
		connection.flush();
		HttpResponse response = connection.receiveResponseHeader();
		connection.receiveResponseEntity(response);
		return new Answer(response);
	}

	//	========================================================
	//	What the modem sends: posts, keep-alives and logins
	//	========================================================

	/**
	 * Takes the modem's connections on a port (0: any), plain, or after '%' in TLS; the requests
	 * name it as their receive port. Returns the port.
	 */
	public int listen(int port, boolean secure) throws Exception {
		if (secure)
			serverTls();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket, secure));
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		receivePort = server.getLocalPort();
		return receivePort;
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket raw, boolean secure) {
		boolean linked = false;
		try {
			Socket socket = secure ? layer(raw) : raw;
			DefaultBHttpServerConnection connection = bind(socket);
			while (socket != null) {
				HttpRequest request = connection.receiveRequestHeader();
				String uri = request.getRequestLine().getUri();
				if (uri.startsWith("/cloudmodem")) {
					if (!cloudLogin(connection))
						break;
					// up to the modem's close_notify; TLS 1.3 wants none back, and the modem's
					// next '%' and TLS follow on the same socket
					while (socket.getInputStream().read() != -1)
						;
					socket = layer(raw);
					connection = bind(socket);
				} else if (uri.startsWith("/remotemodem")) {
					linked = remoteLogin(connection);
					if (linked) {
						DefaultBHttpClientConnection client = new DefaultBHttpClientConnection(8192);
						client.bind(socket);
						link = client;
					}
					break;
				} else if (uri.startsWith("/InboundSMS")) {
					connection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
					byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
					unscrambleFromDevice(body, value(request, "X-TorleLor-DeviceID"), value(request, "X-TorleLor-DeviceName"));
					String form = new String(body, StandardCharsets.UTF_8);
					System.out.println("Inbound from " + value(request, "X-TorleLor-DeviceName") + ": " + form);
					inbound.add(form);
					reply(connection, 200, "OK");
				} else {
					reply(connection, 200, "OK");
				}
			}
		} catch (Exception e) {
			// the modem closed the connection
		}
		if (!linked) {
			try {
				raw.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Reads the modem's '%', then takes TLS as the server; closing it leaves the socket open. */
	private static Socket layer(Socket raw) throws IOException {
		if (raw.getInputStream().read() != '%')
			return null;
		SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
		socket.setUseClientMode(false);
		socket.startHandshake();
		return socket;
	}

	private static DefaultBHttpServerConnection bind(Socket socket) throws IOException {
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8192);
		if (socket != null)
			connection.bind(socket);
		return connection;
	}

	/** The Auth header that both logins send: the two names hashed each way, keyed on the token's prefix. */
	private static String expectedAuth(String first, String second, String prefix, String key) {
		String firstSecond = ModemConnector.hmacMd5Hex(ModemConnector.hmacMd5Hex(first, second), prefix);
		String secondFirst = ModemConnector.hmacMd5Hex(prefix, ModemConnector.hmacMd5Hex(second, first));
		return ModemConnector.hmacMd5Hex(key, prefix + firstSecond.substring(0, 21) + secondFirst);
	}

	/** PhoneHomeLoop's login: token, session and IRC, then the device's HMAC of the secret. */
	private boolean remoteLogin(DefaultBHttpServerConnection connection) throws Exception {
		String token = challenge(connection, "X-TorleLor-IRC", irc);
		HttpRequest login = connection.receiveRequestHeader();
		String id = value(login, "X-TorleLor-Device-ID");
		String name = value(login, "X-TorleLor-DeviceName");
		String prefix = token.substring(0, 11);
		String auth = expectedAuth(id, name, prefix, prefix + secret);
		boolean accepted = token.equals(value(login, "X-TorleLor-Token")) && auth.equals(value(login, "X-TorleLor-Auth"));
		System.out.println("Modem " + name + (accepted ? " logged in" : ": wrong device name or secret"));
		reply(connection, accepted ? 100 : 403, accepted ? "Continue" : "Forbidden");
		// the modem reads the login's answer with a reader of its own before it serves requests
		Thread.sleep(500);
		return accepted;
	}

	/** connectToCloud's login: token and session, then the HMAC of the cloud server and IRC. */
	private boolean cloudLogin(DefaultBHttpServerConnection connection) throws Exception {
		String token = challenge(connection);
		HttpRequest login = connection.receiveRequestHeader();
		String cloud = value(login, "X-TorleLor-Server");
		String modemIrc = value(login, "X-TorleLor-IRC");
		String prefix = token.substring(0, 11);
		String auth = expectedAuth(modemIrc, cloud, prefix, prefix + prefix.toUpperCase());
		boolean accepted = token.equals(value(login, "X-TorleLor-Token")) && auth.equals(value(login, "X-TorleLor-Auth"));
		System.out.println("Cloud server " + cloud + (accepted ? ": modem relayed" : ": security check failed"));
		reply(connection, accepted ? 100 : 403, accepted ? "Continue" : "Forbidden");
		if (accepted)
			reply(connection, 200, "OK");
		return accepted;
	}

	private String challenge(DefaultBHttpServerConnection connection, String... headers) throws Exception {
		String token = randomHex();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 403, "Forbidden");
		response.setHeader("X-TorleLor-Token", token);
		response.setHeader("X-TorleLor-Session", randomHex());
		for (int i = 0; i < headers.length; i += 2)
			response.setHeader(headers[i], headers[i + 1]);
		response.setHeader("Content-Length", "0");
		connection.sendResponseHeader(response);
		connection.flush();
		return token;
	}

	private static void reply(DefaultBHttpServerConnection connection, int status, String reason) throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, reason);
		response.setHeader("Content-Length", "0");
		connection.sendResponseHeader(response);
		connection.flush();
	}

	private String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static String value(org.apache.http.HttpMessage message, String name) {
		Header header = message.getFirstHeader(name);
		return header == null ? "" : header.getValue();
	}

	/** The device keys, as SmsPendingPoster and ReceiptSender make them. */
	private static void unscrambleFromDevice(byte[] body, String id, String name) {
		try {
			ByteScrambler.unscramble(body, ByteScrambler.hmacMd5(id, name), ByteScrambler.hmacMd5(name, id),
					ByteScrambler.hmacMd5(id, id));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A key made at start with the JDK's keytool, for TLS as the server. */
	private static synchronized void serverTls() throws Exception {
		if (tls != null)
			return;
		File store = File.createTempFile("gateway", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gateway",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=gateway", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		store.delete();
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, PASSWORD);
		// the JDK's own TLS: it reads a layer's records exactly, so that after the cloud login
		// the modem's '%' and next TLS stay on the socket (other providers may read ahead)
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(managers.getKeyManagers(), null, null);
		tls = context;
	}

	//	========================================================
	//	The MMSC
	//	========================================================

	/** Keeps each MMS posted to it, answers with a confirmation naming it; a GET returns it. */
	public static HttpServer mmsc(int port) throws IOException {
		Map<String, byte[]> stored = new ConcurrentHashMap<>();
		HttpServer mmsc = HttpServer.create(new InetSocketAddress(port), 0);
		mmsc.createContext("/", exchange -> {
			byte[] answer;
			if (exchange.getRequestMethod().equals("POST")) {
				String id = "m" + (stored.size() + 1);
				stored.put(id, exchange.getRequestBody().readAllBytes());
				System.out.println("MMSC stored /" + id + " (" + stored.get(id).length + " bytes)");
				byte[] name = (id + "\0").getBytes(StandardCharsets.US_ASCII);
				// m-send-conf: message type, transaction id, version 1.0, status Ok, message id
				ByteArrayOutputStream conf = new ByteArrayOutputStream();
				conf.write(new byte[] { (byte) 0x8c, (byte) 0x81, (byte) 0x98 });
				conf.write(name);
				conf.write(new byte[] { (byte) 0x8d, (byte) 0x90, (byte) 0x92, (byte) 0x80, (byte) 0x8b });
				conf.write(name);
				answer = conf.toByteArray();
			} else {
				answer = stored.get(exchange.getRequestURI().getPath().substring(1));
				System.out.println("MMSC " + (answer == null ? "has no " : "sent ") + exchange.getRequestURI().getPath());
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			}
			exchange.close();
		});
		mmsc.start();
		return mmsc;
	}

	//	========================================================
	//	The roles
	//	========================================================

	public static void main(String[] args) throws Exception {
		List<String> words = new ArrayList<>(Arrays.asList(args));
		boolean receiveMms = words.remove("--receive-mms");
		switch (words.isEmpty() ? "" : words.get(0)) {
		case "local": {
			String[] modem = words.get(1).split(":");
			int receive = Integer.parseInt(words.get(2));
			Gateway gateway = new Gateway(null, IRC, receiveMms);
			gateway.listen(receive, false);
			HttpRequest request = request(words.get(1), words.subList(3, words.size()).toArray(new String[0]));
			System.out.println(gateway.send(modem[0], Integer.parseInt(modem[1]), request));
			break;
		}
		case "remote": {
			int port = Integer.parseInt(words.get(1));
			Gateway gateway = new Gateway(words.get(2), IRC, receiveMms);
			gateway.listen(port, true);
			System.out.println("Listening on " + port);
			if (words.size() > 3) {
				gateway.awaitLink(Long.MAX_VALUE);
				System.out.println(gateway.sendOverLink(request("remote", words.subList(3, words.size()).toArray(new String[0]))));
			}
			break;
		}
		case "mmsc":
			mmsc(Integer.parseInt(words.get(1)));
			System.out.println("MMSC on " + words.get(1));
			break;
		default:
			System.out.println("Roles: local HOST:PORT RECEIVEPORT REQUEST | remote PORT SECRET [REQUEST] | mmsc PORT");
			return;
		}
		Thread.currentThread().join();
	}
}
