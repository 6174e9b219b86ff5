/*
 * Runs a phone-side SMS/MMS modem endpoint in one of three modes chosen by stored preferences.
 * With no remote or cloud server set, it listens on a local port and hands each accepted
 * connection to a ConnectionTask thread, whose requests go through an HttpCore service routed to
 * SmsMmsRequestHandler. Otherwise it opens outbound links: connectToRemote wraps a socket in SSL
 * for a remote server, and connectToCloud runs a two-request HMAC challenge over SSL. startThreads
 * and stopThreads coordinate the acceptor, poster and phone-home threads through public static
 * flags such as running, sessionActive and activeConnection. All settings come from one private
 * SharedPreferences file.
 */
package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class ModemConnector extends Thread
{
	/**
	 * Port the local listener binds to; serveRequests overwrites it with the stored IPPort value
	 * before binding.
	 */
	public static int listenPort = 8080;
	/**
	 * Cached across all instances once getDeviceId finds a value; a null result is looked up again
	 * on the next call.
	 */
	private static String deviceId = null;

	public static String cloudHost = "cloud.service.example"; 

	Context context = null;
	private BasicHttpProcessor  httpProcessor = null;
	BasicHttpContext httpContext = null;
	HttpService httpService = null;
	private HttpRequestHandlerRegistry handlerRegistry = null;
	private ServerSocket serverSocket = null;
    private Thread acceptorThread = null;

    /**
     * Counts SSL handshake failures in connectToCloud and connectToRemote; nothing here resets it.
     */
    Integer errorCount = 0;
    
	TrustManager[] trustManagers = null;
	KeyManager[] keyManagers = null;
	
	/**
	 * Set before the threads start and cleared by stopThreads or when serveRequests exits; the
	 * accept loop runs only while it is true.
	 */
	static public boolean running = false;
	static public String pendingMessage = null;
	/**
	 * stopThreads polls this to wait for the served session to finish.
	 */
	static public boolean sessionActive = false;
	static public boolean remoteConnected = false;
	static public int failureCount = 0;

	static public Thread posterThread = null;
	static public Thread clientThread = null;
	/**
	 * Connection that stopThreads shuts down, so a blocked session ends instead of waiting out its
	 * timeout.
	 */
	static public DefaultHttpServerConnection activeConnection = null;

	/**
	 * Wall-clock milliseconds of the most recent accepted local connection.
	 */
	static public long lastAccessTime = 0;
	
	public ModemConnector(Context context)
	{
		super();
		
		setContext(context);

        // Set up the HTTP protocol processor
        httpProcessor = new BasicHttpProcessor();
        httpContext = new BasicHttpContext();

        // The interceptors add Date, Server, content-length or chunking, and Connection headers to
        // every response the service sends.
        httpProcessor.addInterceptor(new ResponseDate());
        httpProcessor.addInterceptor(new ResponseServer());
        httpProcessor.addInterceptor(new ResponseContent());
        httpProcessor.addInterceptor(new ResponseConnControl());


        // Set up the HTTP service
        httpService = new HttpService(
                httpProcessor,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory()
                );
 
        // Register the default handler for all URIs
        handlerRegistry = new HttpRequestHandlerRegistry();
        // The "*" pattern matches every request URI, so this one handler serves all paths.
        handlerRegistry.register("*", new SmsMmsRequestHandler(context));
        httpService.setHandlerResolver(handlerRegistry);
        
	}

	 /**
	  * Returns 32 lowercase hex characters for the 16-byte MD5 MAC, or null on any failure; an
	  * empty key makes SecretKeySpec throw, which also yields null.
	  */
	 public static String hmacMd5Hex(String value, String key) {
       try {
               // Get an hmac_md5 key from the raw key bytes
               
               byte[] keyBytes = key.getBytes("UTF-8");           
               SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacMD5");
               
               // Get an hmac_md5 Mac instance and initialize with the signing key
               Mac mac = Mac.getInstance("HmacMD5");
               mac.init(signingKey);
        
               // Compute the hmac on input data bytes
               byte[] rawHmac = mac.doFinal(value.getBytes("ASCII"));
        
                // Hex-encode each byte after adding its index
                StringBuffer hash = new StringBuffer();
				for (int i = 0; i < rawHmac.length; i++) {
					// Each byte is offset by its index before hex-encoding, wrapping mod 256: a
					// MAC byte of 0xFF at index 1 becomes 0x00 and is written as "00".
					String hex = Integer.toHexString(0xFF & (rawHmac[i] + i));
					// Pads single-digit values such as "a" to "0a" so every byte takes exactly two
					// characters.
					if (hex.length() == 1) {
						hash.append('0');
					}
					hash.append(hex);
				}
        
               return hash.toString();
       } catch (Exception e) {
               return null;
       }
	 }

	
	 /**
	  * Converts a hex String to a byte array, XOR-ing each byte with a
	  * mask derived from its position.
	  */
	  public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
        	// Each pair is decoded and XOR-ed with ((pairIndex+1)*13)%256: "ff" at pair 0 gives
        	// 0xFF ^ 13 = 0xF2, and the mask at pair 1 is 26. An odd-length string throws on
        	// charAt(i+1), and a non-hex character makes Character.digit return -1.
        	data[i/2] = (byte) ((byte) ((Character.digit(str.charAt(i), 16) << 4)
                                 + Character.digit(str.charAt(i+1), 16)) ^ ((((i/2)+1)*13) % 256));
        }
        return data;
    }

	/**
	 * Returns null when the cloud accepts the device and an error message otherwise. It sends a
	 * request without credentials, reads the token and session from the 403 challenge, then
	 * resends them with an HMAC built from both.
	 */
	public String connectToCloud(Socket socket) {
		SSLSocket psocket = null;
        String errorString = null;

		// With no socket, returns this message without touching failureCount.
		if (socket == null) return "ERROR - Cannot Connect to Cloud Service";
		
		try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            // One '%' is written on the raw socket before the SSL handshake starts over that same
            // connection.
            out.print('%');
            out.flush();
			Log.d("initCloudModem","C: Negotiating...");
			
            Boolean success = true;
            Boolean sslSuccess = false;

            // About five minutes for the handshake and first reply; it is lowered to two minutes
            // before the authenticated reply is read.
            socket.setSoTimeout(300030);
            String cloudServerIrc = getCloudServerIrc();
            if (success == true)
    		{
    			try
    			{
                	// An empty stored IRC is replaced by a fixed default, which then goes into
                	// both the headers and the HMAC inputs.
                	if (cloudServerIrc.equals(""))
                		cloudServerIrc = "TorleLorModemTest";
           		
                    ModemSocketFactory factory = new ModemSocketFactory(this);
                    psocket = (SSLSocket) factory.createSocket(socket, "cloudmodem", 8990, false);
                    psocket.startHandshake();
                    sslSuccess = true;
    			}
           		catch (Exception SFE)
           		{
                    SFE.printStackTrace();
                    sslSuccess = false;
                    errorCount++;
           			Log.d("initCloudModem","SSL Failure");
           			errorString = "ERROR - Cloud Service Unavailable (SSL)";
           		}
            }

    		if (sslSuccess == true)
    		{
    		  try
    		  {
    			Log.d("initCloudModem","SSL OK");
    			// failureCount is reset only once the handshake succeeds, and raised only when the
    			// outer try fails.
    			failureCount = 0;
                PrintWriter outp = new PrintWriter(new BufferedWriter(new OutputStreamWriter(psocket.getOutputStream())), true);
            	String sLine = "";
            	
                // println adds a final line break, so the request ends in a blank line that closes
                // the header block.
                sLine = sLine + "GET /cloudmodem HTTP/1.1\r\n";
                sLine = sLine + "X-TorleLor-Server: " + getCloudServer() + "\r\n";
                sLine = sLine + "X-TorleLor-IRC: " + cloudServerIrc + "\r\n";
                sLine = sLine + "X-TorleLor-DeviceName: " + getDeviceName() + "\r\n";
                outp.println(sLine);
                outp.flush();
                BufferedReader inputp = new BufferedReader(new InputStreamReader(psocket.getInputStream()));
        		Boolean headersDone = false;
        		String token = "12345678901234567890123456789012";
        		String tokenPrefix = "12345678901";
        		String session = "12345678901234567890123456789012";
        		Boolean auth = false;
        		
        		// Read the challenge headers until an empty line
        		while (!headersDone)
        		{
        				// Reading stops at the first empty line or at end of stream, so these
        				// headers are the whole challenge.
        				String thisLine = inputp.readLine();
        				if (thisLine == null || thisLine.equals("")) 
        				{
        					headersDone = true;
        					break;
        				}
        				Log.d("initCloudModem","S: Received Message: '" + thisLine + "'");
        				// A 403 is the expected challenge; without one the method gives up below.
        				if (thisLine.indexOf("403 Forbidden") >= 0)
        					auth = true;
        				else if (thisLine.indexOf("X-TorleLor-Token:") >= 0)
        				{
        					// Only the text between the first and second colon is kept as the
        					// value.
        					String[] parts = thisLine.split(":");
        					token = parts[1].trim();
        					// A token shorter than 11 characters throws here, and the outer catch
        					// returns "Cloud Service Unavailable".
        					tokenPrefix = token.substring(0,11);
        				}
        				else if (thisLine.indexOf("X-TorleLor-Session:") >= 0)
        				{
        					String[] parts = thisLine.split(":");
        					session = parts[1].trim();
        				}
        		}

                // The SSL socket is closed before returning, since no authenticated request will
                // follow.
                if (auth == false) {
                	try { psocket.close(); } catch (Exception E1) { }
                	return "ERROR - Cloud Service Unavailable (no session)";
                }

            	// The cloud server name and IRC key each other's MACs, and each result is then
            	// mixed with the token prefix; a null MAC makes the substring below throw, which
            	// reaches the outer catch.
            	String hmac1 = hmacMd5Hex(cloudServerIrc,getCloudServer());
            	String hmac2 = hmacMd5Hex(getCloudServer(),cloudServerIrc);
            	String hmac3 = hmacMd5Hex(hmac1,tokenPrefix);
            	String hmac4 = hmacMd5Hex(tokenPrefix,hmac2);
            	// 11 token characters plus the first 21 hex characters of hmac3 give a
            	// 32-character key.
            	String key2 = tokenPrefix + hmac3.substring(0,21);
            	// With prefix "ab12cd34ef5", key1 is "ab12cd34ef5AB12CD34EF5", 22 characters.
            	String key1 = tokenPrefix + tokenPrefix.toUpperCase();
				String hmac5 = hmacMd5Hex(key1,key2 + hmac4);


            	sLine = "";
                sLine = sLine + "GET /cloudmodem HTTP/1.1\r\n";
                sLine = sLine + "X-TorleLor-Server: " + getCloudServer() + "\r\n";
                sLine = sLine + "X-TorleLor-IRC: " + cloudServerIrc + "\r\n";
                sLine = sLine + "X-TorleLor-DeviceName: " + getDeviceName() + "\r\n";
                sLine = sLine + "X-TorleLor-Token: " + token + "\r\n";
                sLine = sLine + "X-TorleLor-Session: " + session + "\r\n";
                sLine = sLine + "X-TorleLor-Auth: " + hmac5 + "\r\n";
                outp.println(sLine);
                outp.flush();
    			headersDone = false;
    			Boolean gotContinue = false;

        		// The socket timeout is two minutes; a timeout throws into the catch that returns
        		// "Cloud Service Unavailable".
        		psocket.setSoTimeout(120000);
        		// Read the authentication response headers until an empty line
            	while (!headersDone)
        		{
        				String thisLine = inputp.readLine();
        				if (thisLine == null || thisLine.equals("")) 
        				{
        					headersDone = true;
        					break;
        				}
        				Log.d("initCloudModem","S: Received Message: '" + thisLine + "'");
        				// These checks are independent, so a later matching line overwrites an
        				// earlier error message.
        				if (thisLine.indexOf("100 Continue") >= 0)
        					gotContinue = true;
        				if (thisLine.indexOf("403 Forbidden") >= 0)
        					errorString = "ERROR - Security Check";
        				if (thisLine.indexOf("404 Server Not Found") >= 0)
        					errorString = "ERROR - Server not connected or Security Check";
        				if (thisLine.indexOf("404 Cloud Server Not Found") >= 0)
        					errorString = "ERROR - Cloud Server off-line";
        				if (thisLine.indexOf("X-TorleLor-Error:") >= 0)
        				{
        					String[] parts = thisLine.split(":");
        					errorString = parts[1].trim();
        				}
        		}
            	// No 100 Continue and no recognised error still counts as a failure.
            	if (gotContinue == false && errorString == null)
            		errorString = "ERROR - Cloud Server not connected";
            	// A 100 Continue means success and clears any error text collected from other
            	// lines.
            	if (gotContinue == true)
        		{
            		try 
            		{
                    	// One more line is read before the streams and socket are closed.
                    	inputp.readLine();
                		outp.close();
                		inputp.close();
    				}
    				catch (Exception E1)
    				{
    				}
                	psocket.close();
                	Log.d("initCloudModem","Complete");
                	errorString = null;
        		}
    		  }
    		  catch (Exception CSE)
    		  {
    			  // Any I/O failure after the handshake closes the SSL socket and returns this
    			  // generic message.
    			  try { psocket.close(); } catch (Exception E1) { }
    			  return "ERROR - Cloud Service Unavailable";
    		  }
            }
        }
		catch (Exception E)
		{
			// Failures before or during the handshake setup end up here and raise failureCount.
			errorString = "ERROR - Cannot Connect to Cloud Service";
        	failureCount++;
		}
        return errorString;
	}

	/**
	 * Local-listener mode, run on the acceptor thread started by startThreads. It loops on accept
	 * until running is cleared or the socket is closed, then releases the socket and clears
	 * running.
	 */
	public void serveRequests()
	{
	
		try
		{
			// The listener starts only when both the remote and the cloud server settings are
			// empty.
			if (!getRemoteServer().equals("") || !getCloudServer().equals("")) return;
			
			// A non-numeric IPPort throws NumberFormatException, which the outer catch logs, and
			// the method then clears running.
			listenPort = Integer.parseInt(getIpPort()); 
			serverSocket = new ServerSocket(listenPort);
			serverSocket.setReuseAddress(true);
	
	        // stopThreads closes the server socket, so accept throws; the catch below logs it and
	        // this condition ends the loop.
	        while (running && serverSocket != null)
	        {
	           try
	           {
				Socket socket = serverSocket.accept();
				lastAccessTime = System.currentTimeMillis();
	
				DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
				serverConnection.bind(socket, new BasicHttpParams());
				serverConnection.setSocketTimeout(300000);
	
				// Each connection is served on its own thread, so a slow client does not block
				// further accepts.
				ConnectionTask connectionTask = new ConnectionTask(this, serverConnection);

				Thread t = new Thread(connectionTask);
	            t.start();
	           }
	           catch(IOException ioe) { ioe.printStackTrace(); } 
	        }
		}
		catch(Exception e) {e.printStackTrace();}
		if (serverSocket != null)
		{
			try{serverSocket.close();} 
			catch(SocketException se){se.printStackTrace();}
		    catch(IOException ioe) { ioe.printStackTrace(); } 
		}
		serverSocket = null;
		// Clearing running on exit means a bind or parse failure also clears the shared flag.
		running = false;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	  /**
	   * Reads Base64 content from the stream, skipping lines that start
	   * with "--", and decodes it into a byte array.
	   * 
	   * @param input : InputStream to read Base64 content from
	   * 
	   */
	  byte[] readBase64(InputStream input) throws IOException
	  {
	      // The reader is kept outside the try so the finally block can close it, which also
	      // closes the given stream.
	      BufferedReader in = null;
	      try
	      {
	          StringBuilder base64Text = new StringBuilder();
	          in = new BufferedReader(new InputStreamReader(input));
	          String line = in.readLine();
	          while(line != null)
	          {
	        	// Lines starting with "--", such as MIME boundaries, are dropped and the rest are
	        	// joined without line breaks.
	        	if(!line.startsWith("--")) {
	        		base64Text.append(line);
	        	}
	            line = in.readLine();
	          }
	          // Malformed Base64 makes Base64.decode throw IllegalArgumentException.
	          return Base64.decode(base64Text.toString(), Base64.DEFAULT);
	      } finally {
	          if (in != null) {
	              in.close();
	          }
	      }
	  }

	  public void setCloudServerIrc(String value)
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);

		// An empty value removes the key, so getCloudServerIrc falls back to its empty default.
		if (value.equals("")) settings.edit().remove("CloudServerIRC").commit();
		else settings.edit().putString("CloudServerIRC",value).commit(); 
	}

	/**
	 * Returns the SSL-wrapped socket once the handshake succeeds and null on any failure; only
	 * errorCount records the failure.
	 */
	public Socket connectToRemote(Socket socket)
	{
		SSLSocket psocket = null;
		if (socket == null) return null;
		
		try
        {
          	// About 30 seconds for the handshake, far shorter than the cloud path's timeout.
          	socket.setSoTimeout(30030);
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            out.print('%');
            out.flush();
			Log.d("initRemoteModem","C: Negotiating...");
			
            Boolean defaultSsl = true;
            Boolean success = true;
            Boolean sslSuccess = false;

            if (defaultSsl == true && success == true)
    		{
    			try
    			{
                    ModemSocketFactory factory = new ModemSocketFactory(this);
                    // The existing socket is layered over with the host label "server" and port
                    // 8990, as the cloud path does with "cloudmodem".
                    psocket = (SSLSocket) factory.createSocket(socket, "server", 8990, false);
                    psocket.startHandshake();
                    sslSuccess = true;
    			}
           		catch (Exception SFE)
           		{
           			sslSuccess = false;
           			errorCount++;
           			Log.d("initRemoteModem","SSL Failure");
           			SFE.printStackTrace();
           		}
            }

    		if (sslSuccess == true)
    		{
    			Log.d("initRemoteModem","SSL OK");
    			return psocket;
    		}
    		
            return null;
        }
		catch (Exception E)
		{
			E.printStackTrace();
		}
        return null;
	}

	/**
	 * Synchronized with stopThreads so a start and a stop cannot interleave; three threads are
	 * started, the first running serveRequests through ServerRunnable.
	 */
	public synchronized void startThreads()
	{
	    // Set before any thread starts, so their loops see running as true from the start.
	    running = true;
	    acceptorThread = new Thread(new ServerRunnable(this));
	    acceptorThread.start();

		SmsPendingPoster smsPendingPoster = new SmsPendingPoster(this);
		posterThread = new Thread(smsPendingPoster);
		posterThread.start();

	    PhoneHomeLoop phoneHomeLoop = new PhoneHomeLoop(this);
	    clientThread = new Thread(phoneHomeLoop);
	    clientThread.start();
	}

	public synchronized void stopThreads()
	{
		running = false;
		
		// Closing the socket unblocks accept in serveRequests; nulling it also ends that loop's
		// condition.
		if (serverSocket != null)
		{
			try 
			{ 
				serverSocket.close();
				serverSocket = null;
			}
			catch(IOException ioe) { ioe.printStackTrace(); }
		}
		
		if (posterThread != null)
			posterThread.interrupt();
		
		if (clientThread != null)
		{
			clientThread.interrupt();
			// The session connection is shut down only when a client thread exists.
			if (activeConnection != null)
			{
				try
				{
					activeConnection.shutdown();
					activeConnection = null;
				}
				catch(Exception E) {E.printStackTrace();}
			}
			// Wait up to about two seconds for the served session to end
			Integer nWaits = 0;
			// Returns early after 20 waits of 100 ms without throwing, even if the session is
			// still active.
			while (sessionActive == true)
			{
				if (nWaits++ >= 20)
					return;
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException IE){IE.printStackTrace();}
			}
		}
	}

	/**
	 * Sends an intent whose action is the package name and whose "status" extra holds the text;
	 * failures are only logged.
	 */
	public void broadcastStatus(String status) {
		try 
		{
			Intent intent = new Intent("com.torlelor.nowsmsmodem");
			intent.putExtra("status",status);
			context.sendBroadcast(intent);
		} 
		catch (Exception e) 
		{ e.printStackTrace(); }
	}
	
	public Context getContext() 
	{
		return context;
	}

	public String getIpPort()
	{

		// Every setting getter reads the same private preferences file through the application
		// context; this one defaults to "8990".
		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("IPPort","8990");
	}

	public String getRemoteServer()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("RemoteServer","");
	}

	public String getCloudServer()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("CloudServer","");
	}

	public void setRemoteServerIrc(String value)
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);

		if (value.equals("")) settings.edit().remove("RemoteServerIRC").commit();
		else settings.edit().putString("RemoteServerIRC",value).commit(); 
	}

	public String getRemoteServerIrc()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("RemoteServerIRC","");
	}

	public String getCloudServerIrc()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("CloudServerIRC","");
	}

	public String getRemoteServerSecret()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("RemoteServerSecret","password");
	}

	public String getDeviceId()
	{

		if (deviceId == null)
		{
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Prefers the SIM line number and falls back to the device identifier when that is
			// null or empty.
			deviceId = manager.getLine1Number();
			if (deviceId == null || deviceId.equals(""))
				deviceId = manager.getDeviceId();
		}
		return deviceId;
	}
	
	public String getDeviceName()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		// getDeviceId runs even when DeviceName is stored, because the default argument is
		// computed before the lookup.
		return settings.getString("DeviceName",getDeviceId());
	}
	
	public String getSmsReceiveIp()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getString("SMSReceiveIP","");
	}
	
	public int getSmsReceivePort()
	{

		Context nctx = getContext().getApplicationContext();
		SharedPreferences settings = nctx.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return settings.getInt("SMSReceivePort",8990);
	}
	
	/**
	 * Maps the stored cloud server setting to a host under cloudHost and resolves it to an IP
	 * string. "Xyz" becomes "x." plus cloudHost, and "1abc" becomes "a.1." plus cloudHost; an
	 * empty setting uses cloudHost itself.
	 */
	public String resolveCloudServer()
	{
   		String cloudServerHost = getCloudServer();
        // A value starting with 0 or 1 needs at least two characters, since charAt(1) is read.
        if (cloudServerHost.equals(""))
        	cloudServerHost = cloudHost;
        else if (cloudServerHost.toLowerCase().charAt(0) == '0' || cloudServerHost.toLowerCase().charAt(0) == '1')
        	cloudServerHost = cloudServerHost.toLowerCase().charAt(1) + "." + cloudServerHost.toLowerCase().charAt(0) + "." + cloudHost;
        else
        	cloudServerHost = cloudServerHost.toLowerCase().charAt(0) + "." + cloudHost;

        Log.d("getCloudServer",cloudServerHost);
        // If DNS lookup fails, the host name is returned unchanged instead of an address.
        try { cloudServerHost = InetAddress.getByName(cloudServerHost).getHostAddress(); } catch (UnknownHostException UHE) {UHE.printStackTrace(); }
		return cloudServerHost;
	}
}
