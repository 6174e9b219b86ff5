/*
 * Serves HTTP requests from a remote gateway and turns them into SMS sends, MMS submissions and
 * MMS retrievals on this phone, then reports the outcome in the HTTP response. handle is the
 * single entry point: it records receive settings and screen state from custom headers, derives
 * scrambling keys from request headers and device identity, then branches on whether the request
 * carries a body. Form bodies go to SmsManager, with optional sent and delivery receivers and a
 * timed wait on a shared lock. MMS bodies and GET /mmsretrieve are relayed to the carrier MMSC
 * after the mobile MMS network is brought up and routes are requested. Settings and counters live
 * in the "TorleLorModem" shared preferences, and counter and receive-setting changes are followed
 * by a "com.torlelor.nowsmsmodem" broadcast.
 */
package com.torlelor.nowsmsmodem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance can serve many requests, so the MMSC location, SIM operator, lock and sendResult
 * persist between calls, while the static device id and MMS user-agent caches are shared by every
 * instance in the process.
 */
public class SmsMmsRequestHandler implements HttpRequestHandler  {
	
    final String tag = getClass().getSimpleName();
    /**
     * Both are filled by loadMmsApn; handle calls it only while mmscUrl is null, so once an MMS
     * APN is found it is reused for the life of this instance. mmsProxy holds either "host" or
     * "host:port".
     */
    private String mmscUrl = null;
    private String mmsProxy = null;
    /**
     * Read lazily by GET /init and cached for later /init requests on this instance.
     */
    private String simOperator = null;
    /**
     * Created on the first SMS send; each send holds its monitor while calling SmsManager and
     * waits on it for up to 59 seconds when a sent receiver is registered.
     */
    Object lock = null;
    /**
     * Result of the last SMS send, read by the switch after the wait: 0 or Activity.RESULT_OK
     * count as success, and 45233 is preset before a raw PDU attempt so that a failed reflective
     * call reports ERROR_NO_BINARY_SUPPORT.
     */
    int sendResult = 0;
    Context context = null;
    /**
     * Static, so the first lookup on any instance fixes the value for all later requests until the
     * process ends; a null result is looked up again next time.
     */
    private static String cachedDeviceId = null;
    private static String mmsUserAgent = null;
    private static String mmsUAProfUrl = null;

	/**
	 * Order matters: loadMmsApn reads these by index, 0 for type, 1 for MMSC, 2 for proxy host and
	 * 3 for proxy port.
	 */
	private static final String[] MMS_CARRIER_COLUMNS = new String[] {
        "type", "mmsc", "mmsproxy", "mmsport"
	};

    public static int hostToIpInt(String host) {
    	InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			Log.i("lookuphost", "failed " + host);
			return -1;
		}
		byte[] addressBytes = inetAddress.getAddress();
		return ((0xff & addressBytes[3])<<24 | (0xff & addressBytes[2])<<16 | (0xff & addressBytes[1])<<8 | (0xff & addressBytes[0]));
    }

    /**
     * Decides whether an APN type list covers the wanted type. An empty or null list counts as a
     * match; otherwise the list is split on commas and one entry must equal the type exactly or be
     * "*". Example: "default,mms" with "mms" is true, "default,supl" is false.
     */
    private static boolean matchesType(String typeString, String desiredType) {
        boolean ret = true;
        if (!TextUtils.isEmpty(typeString)) {
            // Entries are compared as they are, without trimming, so "default, mms" holds " mms"
            // and does not match "mms".
            for (String t : typeString.split(",")) {
                if (t.equals(desiredType) || t.equals("*")) {
                    // matches explicitly or wildcarded
                    return ret;
                }
            }
            return false;
        }
        return ret;
    }

    /**
     * Turns ASCII hex digits, case-insensitive, into bytes, two characters per byte. Example:
     * "1A2b" builds val 0x1A after the second digit and writes 0x1A, then 0x1A2B after the fourth
     * and writes its low byte 0x2B. An odd trailing digit is dropped because the array holds
     * length/2 bytes.
     */
    public static byte[] hexToBytes(byte[] data) {
        byte[] tmpByte = new byte[data.length/2];
        int k =0; int count=0; int val=0;
        boolean flipflop = false;
        for (int i=0; i<data.length; i++) {
            // val keeps growing, but only its low 8 bits are written, which are exactly the last
            // two nibbles.
            val = val<<4;
            // A character that is not a hex digit gives -1 and adds nothing, so it still shifts in
            // a zero nibble.
            k = "0123456789ABCDEF".indexOf(Character.toUpperCase((char) data[i]));
            if (k>-1) val = val + k;
            // flipflop is true on every second character, so a byte is written after each pair.
            if (flipflop) tmpByte[count++] = (byte) (val&0xFF);
            flipflop = !flipflop;
        }
        return tmpByte;
    }

    /**
     * Finds the MMSC URL and optional proxy, storing them in mmscUrl and mmsProxy and returning
     * true on success. It first asks the telephony provider for the current APN rows and takes the
     * first row whose type matches "mms" with a non-blank MMSC; if that fails for any reason it
     * falls back to parsing /etc/apns-conf.xml for an entry matching the SIM's MCC+MNC.
     */
    private boolean loadMmsApn() {
		boolean ret = false;
	    try {
	    	// Any exception from the provider, including a denied permission, is caught below and
	    	// leads to the file fallback rather than failing the request.
	    	Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
	    			Uri.withAppendedPath(Uri.parse("content://telephony/carriers/"), "current"),
	    			MMS_CARRIER_COLUMNS, null, null, null);
	    	try {
	    		if (null != cursor) {
	    			while (cursor.moveToNext()) {
	                    if (matchesType(cursor.getString(0), "mms")) {
	                    	// A blank MMSC is stored as null so the row is skipped and the loop
	                    	// moves on.
	                    	if (null != cursor.getString(1)) {
	                    		mmscUrl = cursor.getString(1).trim();
	                    		if (mmscUrl.equals(""))
	                    			mmscUrl = null;
	                    	}
	                    	if (null != mmscUrl) {
	                            if (null != cursor.getString(2)) {
	                            	mmsProxy = cursor.getString(2).trim();
	                            	if (mmsProxy.equals(""))
	                            		mmsProxy = null;
	                            }
	                            // The port is appended only when a proxy host exists, giving for
	                            // example "proxyhost:8080"; a port with no host is ignored.
	                            if ((null != mmsProxy) && (null != cursor.getString(3))) {
	                            	String tmpproxyport = cursor.getString(3).trim();
	                            	if (tmpproxyport.equals(""))
	                            		tmpproxyport = null;
	                            	if (null != tmpproxyport) {
	                            		mmsProxy = mmsProxy + ":" + tmpproxyport;
	                            	}
	                            }
	                            // All done
	                            ret = true;
	                            // Stops at the first usable row, so earlier rows win over later
	                            // ones.
	                            break;
	                    	}
	                    }
	                }
	            }
	    	} finally {
	            // The finally block closes the cursor whether the loop ends normally, breaks or
	            // throws.
	            if (null != cursor) {
	                cursor.close();
	            }
	    	}
	    } catch (SecurityException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    // Reached when no row was usable or the query threw.
	    if (!ret) {
	    	FileReader readerApns = null;
		    try {
				readerApns = new FileReader("/etc/apns-conf.xml");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();   
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();   
				parser.setInput(readerApns);
				// The operator string is the SIM's MCC followed by its MNC and is compared against
				// each apn element below.
				String currentSimOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
				// With no SIM operator nothing can match, so the method gives up; the finally
				// block still closes the reader.
				if (TextUtils.isEmpty(currentSimOperator))
					return false;
		        int eventType = parser.getEventType();
		        while (eventType != XmlPullParser.END_DOCUMENT) {
		            switch (eventType) {
		                case XmlPullParser.START_DOCUMENT:
		                    break;
		                case XmlPullParser.START_TAG:
		                    String name = parser.getName();
		                    // Only start tags named "apn" are examined; other events just advance
		                    // the parser.
		                    if (name.equals("apn")) {
		                        Map<String, String> attributes = new HashMap<String, String>();
		                        for (int i = 0; i < parser.getAttributeCount(); i++) {       
		                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));       
		                        }
		                        if (attributes.containsKey("mcc") && attributes.containsKey("mnc")) {
		                        	// Matches the concatenation of the two attributes, e.g. mcc
		                        	// "123" and mnc "45" match operator "12345".
		                        	if (currentSimOperator.equals(attributes.get("mcc") + attributes.get("mnc"))) {
		                        	
			                        	if (matchesType(attributes.get("type"), "mms")) {
	                                    	String carrierMMSC = attributes.get("mmsc");
	                                    	if (carrierMMSC != null && !carrierMMSC.equals("")) {
	                                    		ret = true;  // MMSC found
	                                    		mmscUrl = carrierMMSC.trim();
	                                    		// mmsproxy may be absent, leaving mmsProxy null; the
	                                    		// port is appended only when the proxy is non-empty.
	                                    		mmsProxy = attributes.get("mmsproxy");
	                                    		if (mmsProxy != null && !mmsProxy.equals("")) {
			                                    	String tmpproxyport = attributes.get("mmsport");
			                                    	if ((null != tmpproxyport) && !tmpproxyport.equals(""))
			                                    		mmsProxy = mmsProxy + ":" + tmpproxyport;
			                                    	// Returns on the first matching entry; the finally
			                                    	// block below still closes the reader.
			                                    	return ret;
	                                    		}
	                                    		return ret;
	                                    	}
			                        	}
		                        	}
		                        }
		                    }
		                    break;
		                case XmlPullParser.END_TAG:
				    		break;
		                case XmlPullParser.TEXT:
		                    break;
		                }
		                eventType = parser.next();
		            }
		        } catch (Exception e) {
		        } finally {
		    		if (null != readerApns) {
						try {
							readerApns.close();
						} catch (Exception e2) {
						}
		    		}
		        }
	    }
	    return ret;
    }

	/**
	 * Adds Count to the stored outbound SMS total and returns the new value, e.g. stored 10 plus 3
	 * parts gives 13. commit writes synchronously before the broadcast is sent.
	 */
	public int incrementSmsCounter(int Count) {
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		int SMSCounter = preferences.getInt("SMSCounter", 0) + Count;
		preferences.edit().putInt("SMSCounter", SMSCounter).commit();
		Intent refreshIntent = new Intent("com.torlelor.nowsmsmodem");
		getContext().sendBroadcast(refreshIntent);
		return SMSCounter;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Stores where incoming messages should be forwarded and whether MMS forwarding is wanted,
	 * broadcasting only when a stored value actually changed. Example: same IP with port 8990 to
	 * 9000 rewrites only the port; a new IP rewrites both IP and port.
	 */
	public void saveReceiveSettings(String ReceiveIPAddress,int ReceivePort,Boolean MMSAbilities) {
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		Boolean Changed = false;
		String oldIPAddress = preferences.getString("SMSReceiveIP", "");
		int oldPort = preferences.getInt("SMSReceivePort", 0);
		// ReceiveIPAddress must not be null; equals is called on it.
		if (ReceiveIPAddress.equals(oldIPAddress)) {
			if (ReceivePort != oldPort) {
				preferences.edit().putInt("SMSReceivePort", ReceivePort).commit();
				Changed = true;
			}
		} else {
			preferences.edit().putString("SMSReceiveIP", ReceiveIPAddress).commit();
			preferences.edit().putInt("SMSReceivePort", ReceivePort).commit();
			Changed = true;
		}
		// "Yes" marks MMS forwarding on; turning it off removes the key, and an absent key reads
		// back as "".
		if (MMSAbilities) {
			if (!preferences.getString("MMSReceive","").equals("Yes")) {
				preferences.edit().putString("MMSReceive", "Yes").commit();
				Changed = true;
			}
		} else {
			if (!preferences.getString("MMSReceive","").equals("")) {
				preferences.edit().remove("MMSReceive").commit();
				Changed = true;
			}
		}
		if (Changed) {
			Intent refreshIntent = new Intent("com.torlelor.nowsmsmodem");
			getContext().sendBroadcast(refreshIntent);
		}
	}

	/**
	 * Same pattern as incrementSmsCounter but for submitted MMS, stored under "MMSCounter".
	 */
	public int incrementMmsCounter(int Count) { //Outbound
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		int MMSCounter = preferences.getInt("MMSCounter", 0) + Count;
		preferences.edit().putInt("MMSCounter", MMSCounter).commit();
		Intent refreshIntent = new Intent("com.torlelor.nowsmsmodem");
		getContext().sendBroadcast(refreshIntent);
		return MMSCounter;
	}

	/**
	 * Prefers the line number and falls back to the device id when the line number is null or
	 * empty; the result is cached statically, so later calls never query the TelephonyManager
	 * again once a non-null value is held.
	 */
	public String getDeviceId() {
		if (cachedDeviceId == null) {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			cachedDeviceId = tm.getLine1Number();
			if ((cachedDeviceId == null) || cachedDeviceId.equals("")) {
				cachedDeviceId = tm.getDeviceId();
			}
		}
		return cachedDeviceId;
	}

	/**
	 * Clears the forwarding settings only when the caller's IP is the one stored, so a different
	 * client cannot clear another's registration; the broadcast is sent only in that case.
	 */
	public void clearReceiveSettings(String ReceiverIpAddress) {
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		String oldIPAddress = preferences.getString("SMSReceiveIP", "");
		if (ReceiverIpAddress.equals(oldIPAddress)) {
			preferences.edit().remove("SMSReceiveIP").commit();
			preferences.edit().remove("SMSReceivePort").commit();
			preferences.edit().remove("MMSReceive").commit();
			Intent refreshIntent = new Intent("com.torlelor.nowsmsmodem");
			getContext().sendBroadcast(refreshIntent);
		}
	}

	/**
	 * Uses a stored "DeviceName" when present, otherwise the device id from getDeviceId.
	 */
	public String getDeviceName() {
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return preferences.getString("DeviceName", getDeviceId());
	}

	/**
	 * Stores the interval with no broadcast; GET /init passes 600 when the header value is 0.
	 */
	public void setWatchdogInterval(int WatchdogInterval) {
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		preferences.edit().putInt("WatchdogInterval", WatchdogInterval).commit();
	}

	/**
	 * Counts retrieved MMS under "MMSRecvCounter", separate from the outbound MMS counter.
	 */
	public int incrementMmsRecvCounter(int Count) { //Inbound
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		int MMSCounter = preferences.getInt("MMSRecvCounter", 0) + Count;
		preferences.edit().putInt("MMSRecvCounter", MMSCounter).commit();
		Intent refreshIntent = new Intent("com.torlelor.nowsmsmodem");
		getContext().sendBroadcast(refreshIntent);
		return MMSCounter;
	}

	/**
	 * Available only on KitKat and later; on older releases this stays null and handle falls back
	 * to the request's User-Agent header.
	 */
	@SuppressLint("NewApi")
	public String getMmsUserAgent() {
		if (mmsUserAgent!= null) return mmsUserAgent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			mmsUserAgent = tm.getMmsUserAgent();
		}
		return mmsUserAgent; 
	}

	/**
	 * Same caching and KitKat gate as getMmsUserAgent; handle falls back to the request's Profile
	 * or x-wap-profile header when this is null or empty.
	 */
	@SuppressLint("NewApi")
	public String getMmsUAProfUrl() {
		if (mmsUAProfUrl!= null) return mmsUAProfUrl;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			mmsUAProfUrl = tm.getMmsUAProfUrl();
		}
		return mmsUAProfUrl; 
	}

	/**
	 * Empty when unset. A set value is either "host" or "host:port" and handle splits it on the
	 * first ':'.
	 */
	public String getRemoteServer() {
		SharedPreferences preferences = getContext().getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return preferences.getString("RemoteServer", "");
	}    

	/**
	 * The context is used for preferences, system services, broadcasts and receiver registration,
	 * so it must stay valid for as long as the handler serves requests.
	 */
	public SmsMmsRequestHandler(Context pContext) {
		super();
		this.context = pContext;
	}

    /**
     * Processes one request in a fixed order: receive settings and screen flag from headers,
     * scrambling keys, then either a body-carrying request (MMS submit or SMS send) or a GET
     * command (/mmsretrieve, /idle, /xmit, /init or anything else). Failures inside a branch are
     * reported in that branch's response; anything else reaching the outer catch gives status 500.
     */
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
		String[] RemoteAddr = null;
		try {
			HttpInetConnection connection = (HttpInetConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION);
			String RemoteAddrStr = connection.getRemoteAddress().toString();
			RemoteAddr = RemoteAddrStr.split("/");
			Log.i(tag, "HTTP Request from " + RemoteAddr[1]);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.e(tag, "Bollocks!");
	    }

    	try {
			ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			// Host and User-Agent feed the key derivation below, so these defaults apply only when
			// the headers are missing.
			String IdentifyingHost = "nowsmsmodem";
			if (request.getFirstHeader("Host") != null) {
				IdentifyingHost = request.getFirstHeader("Host").getValue();
			}
			String IdentifyingAgent = "TorleLor";
			if (request.getFirstHeader("User-Agent") != null) {
				IdentifyingAgent = request.getFirstHeader("User-Agent").getValue();
			}
	
			// A "Yes" registers this client, or the configured remote server, to receive forwarded
			// SMS; any other value unregisters it.
			if (request.getFirstHeader("X-TorleLor-ReceiveSMS") != null) {
				if (request.getFirstHeader("X-TorleLor-ReceiveSMS").getValue().equalsIgnoreCase("Yes")) {
					int ReceiveSMSPort = 8990;
					if (request.getFirstHeader("X-TorleLor-ReceiveSMSPort") != null)
						ReceiveSMSPort = Integer.parseInt(request.getFirstHeader("X-TorleLor-ReceiveSMSPort").getValue());
					if (ReceiveSMSPort == 0) ReceiveSMSPort = 8990;
					Boolean ReceiveMMS = false;
					if ((request.getFirstHeader("X-TorleLor-ReceiveMMS") != null) && request.getFirstHeader("X-TorleLor-ReceiveMMS").getValue().equalsIgnoreCase("Yes"))
						ReceiveMMS = true;
					// A configured remote server takes precedence over the requesting address.
					// Example: "gw:9000" saves host "gw" and port 9000; "gw" alone saves port
					// 8990.
					if (!getRemoteServer().equals("")) {
						String RemoteSrv = getRemoteServer();
						Integer RemotePort = 0;
						// indexOf must be above 0, so a value beginning with ':' is not split and
						// is stored as the host.
						if (RemoteSrv.indexOf(':') > 0) {
							try {
								String RemoteHostPort[] = RemoteSrv.split(":");
								RemoteSrv = RemoteHostPort[0];
								RemotePort = Integer.parseInt(RemoteHostPort[1]);
							} catch (Exception e) {
							}
						}
						if (RemotePort == 0) RemotePort = 8990;
						saveReceiveSettings(RemoteSrv, RemotePort, ReceiveMMS);
					} else if (RemoteAddr != null && RemoteAddr[1] != null) {
						saveReceiveSettings(RemoteAddr[1], ReceiveSMSPort, ReceiveMMS);
					}
				} else if (RemoteAddr != null && RemoteAddr[1] != null) {
					clearReceiveSettings(RemoteAddr[1]);
				}
			}

			// A missing header turns the screen flag on; an explicit non-"Yes" value turns it off.
			// The setter is called only when the state actually changes.
			if (request.getFirstHeader("X-TorleLor-KeepScreenOn") != null) {
				if (request.getFirstHeader("X-TorleLor-KeepScreenOn").getValue().equalsIgnoreCase("Yes")) {
					if (!WebServerService.isKeepScreenOn())
						WebServerService.setKeepScreenOn(true);
				} else {
					if (WebServerService.isKeepScreenOn())
						WebServerService.setKeepScreenOn(false);
				}
			} else {
				if (!WebServerService.isKeepScreenOn())
					WebServerService.setKeepScreenOn(true);
			}

			// Keys for unscrambling request bodies come from the Host and User-Agent headers in
			// three orderings. If any key is shorter than 16 bytes or derivation throws, all three
			// become null together.
			byte[] DataKeysHR = null, DataKeysRH = null, DataKeysRR = null;
			try {
				DataKeysHR = ByteScrambler.hmacMd5(IdentifyingHost, IdentifyingAgent);
				DataKeysRH = ByteScrambler.hmacMd5(IdentifyingAgent, IdentifyingHost);
				DataKeysRR = ByteScrambler.hmacMd5(IdentifyingHost, IdentifyingHost);
				if ((DataKeysHR.length < 16) || (DataKeysRH.length < 16) || (DataKeysRR.length < 16))
					DataKeysHR = DataKeysRH = DataKeysRR = null;
			} catch (Exception e) {
				e.printStackTrace();
				DataKeysHR = DataKeysRH = DataKeysRR = null;
			}

			// Keys for scrambling MMS data sent back come from the device id and device name in
			// three orderings, with the same all-or-nothing rule.
			byte[] DataKeysId1 = null, DataKeysId2 = null, DataKeysId3 = null;
			try {
				DataKeysId1 = ByteScrambler.hmacMd5(getDeviceId(),getDeviceName());
				DataKeysId2 = ByteScrambler.hmacMd5(getDeviceName(),getDeviceId());
				DataKeysId3 = ByteScrambler.hmacMd5(getDeviceId(),getDeviceId());
				if ((DataKeysId1.length < 16) || (DataKeysId2.length < 16) || (DataKeysId3.length < 16))
					DataKeysId1 = DataKeysId2 = DataKeysId3 = null;
			} catch (Exception e) {
				e.printStackTrace();
				DataKeysId1 = DataKeysId2 = DataKeysId3 = null;
			}

	        // Requests with a body are submissions: either an MMS to post to the MMSC or form
	        // fields for an SMS.
	        if (request instanceof HttpEntityEnclosingRequest) {
	            HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
	            Boolean Encrypted = false;
	            String theOutboundContentType = "";
	            // The Content-Type header must be present; without it getValue is called on null
	            // and the outer catch answers 500.
	            String requestContentType = request.getFirstHeader("Content-Type").getValue();
	            if (requestContentType.equalsIgnoreCase("application/vnd.wap.mms-message")) {
	            	theOutboundContentType = "application/vnd.wap.mms.message";
	            } else if (requestContentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
	            	theOutboundContentType = "application/x.www.form.urlencoded";
	            } else if (requestContentType.equalsIgnoreCase("application/x-torlelor-outboundmessage-mms")) {
	            	theOutboundContentType = "application/vnd.wap.mms-message";
	            	Encrypted = true;
	            } else if (requestContentType.equalsIgnoreCase("application/x-torlelor-outboundmessage-sms")) {
	            	theOutboundContentType = "application/x-www-form-urlencoded";
	            	Encrypted = true;
	            } else {
	            	theOutboundContentType = requestContentType;
	            }
	            byte[] DataStream = null;
	            // The whole body is read into memory, unscrambled in place with the request keys,
	            // and the original entity is drained before the new one replaces it.
	            if (Encrypted) {
	            	DataStream = EntityUtils.toByteArray(entity);
	            	ByteScrambler.unscramble(DataStream,DataKeysHR,DataKeysRH,DataKeysRR);
	            	HttpEntity entity2 = new ByteArrayEntity(DataStream);
	    	        entity.consumeContent();
	    	        entity = entity2;
	            }
	            if (theOutboundContentType.equalsIgnoreCase("application/vnd.wap.mms-message")) {
		            String mmscServer = null;
		            String mmsServerProxy = null;
	            	// An MMSC URL sent by the client overrides the stored APN; in that case only
	            	// an explicit proxy header supplies a proxy.
	            	if (request.getFirstHeader("X-TorleLor-MMSURL") != null) {
	            		mmscServer = request.getFirstHeader("X-TorleLor-MMSURL").getValue();
	            	} else {
		            	if (mmscUrl == null)
				    		loadMmsApn();
		            	if (mmscUrl != null) {
		            		mmscServer = mmscUrl;
		            		if (mmsProxy != null)
		            			mmsServerProxy = mmsProxy;
		            	}
		            }

            		Thread PollThread = null;
		            String theECTrace = "";
		            Boolean mmsFailed = false;
	
	            	// With no MMSC known the send is skipped and the failure page below answers
	            	// 504.
	            	if (mmscServer == null) {
	            		mmsFailed = true;
	            	} else {
		            	Boolean Ack = false;
		            	// Only the presence of the header matters; when present, a 200 from the
		            	// MMSC is not counted as a sent MMS.
		            	if (request.getFirstHeader("X-TorleLor-MMSAck") != null) Ack = true;
		            	String tmpproxyhost = null;
		            	if (request.getFirstHeader("X-TorleLor-MMSProxy") != null) {
		            		mmsServerProxy = request.getFirstHeader("X-TorleLor-MMSProxy").getValue();
		            	}
		            	// tmpproxyhost is the host that routes are requested for: the proxy when
		            	// one is set, otherwise the MMSC host.
		            	if (mmsServerProxy != null) {
		            		String mmsproxyUri = "http://" + mmsServerProxy;
	                        try {
								tmpproxyhost = (new URI(mmsproxyUri)).getHost();
	                        } catch (URISyntaxException e) {
								e.printStackTrace();
							}
		            	}
		            	// Also covers a proxy string that fails to parse or has no host part.
		            	if (tmpproxyhost == null) {
	                        try {
								tmpproxyhost = (new URI(mmscServer)).getHost();
	                        } catch (URISyntaxException e) {
								e.printStackTrace();
							}
	            		}
	            			
	            		// The device's MMS user agent wins; the request's User-Agent is used only
	            		// when that is null or empty.
	            		String mmsUserAgent = getMmsUserAgent();
		            	if ((mmsUserAgent == null) || (mmsUserAgent.equals(""))) {
		            		if (request.getFirstHeader("User-Agent") != null) {
		                		mmsUserAgent = request.getFirstHeader("User-Agent").getValue();
		            		}
		            	}
		            	
		            	// The device profile URL wins; otherwise Profile and then x-wap-profile
		            	// from the request are tried in that order.
		            	String mmsUAProf = getMmsUAProfUrl();
		            	if ((mmsUAProf == null) || (mmsUAProf.equals(""))) {
		            		if (request.getFirstHeader("Profile") != null) {
		                		mmsUAProf = request.getFirstHeader("Profile").getValue();
		            		}
		            	}
		            	if ((mmsUAProf == null) || (mmsUAProf.equals(""))) {
		            		if (request.getFirstHeader("x-wap-profile") != null) {
		            			mmsUAProf = request.getFirstHeader("x-wap-profile").getValue();
		            		}
		            	}

		            	// Allows 30 seconds to connect and 180 seconds between reads, since MMS
		            	// submission over a freshly started mobile link can be slow.
		            	AndroidHttpClient httpclient = AndroidHttpClient.newInstance(mmsUserAgent);
			            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
					    HttpConnectionParams.setSoTimeout(httpclient.getParams(), 180000);
	
					    HttpPost httppost = new HttpPost(mmscServer);
			            try {
			            	URI turi = new URI(mmscServer);
			            	// The target is always plain http; a URL without an explicit port
			            	// yields -1, which HttpHost treats as the scheme's default port.
			            	HttpHost target = new HttpHost(turi.getHost(), turi.getPort(), "http");
			            	if (mmsServerProxy != null) {
			            		URI proxyuri = new URI("http://" + mmsServerProxy);
					    		HttpHost proxyhost = new HttpHost(proxyuri.getHost(), proxyuri.getPort());
					    		// Sets the proxy through the client parameters so the request goes
					    		// through the MMS proxy instead of directly to the MMSC.
					    		httpclient.getParams().setParameter("http.route.default-proxy", proxyhost);
					    	}
				    		// The header is checked on the request, but the value sent is the
				    		// mapped outbound type, so a scrambled submission goes out as
				    		// application/vnd.wap.mms-message.
				    		if (request.getFirstHeader("Content-Type") != null) {
				    			httppost.setHeader("Content-Type", theOutboundContentType);
				    		}
		                    if (request.getFirstHeader("Accept") != null) {
				    			httppost.setHeader("Accept", request.getFirstHeader("Accept").getValue());
		                    }
			            	// The override header lets the client choose the sender number
			            	// reported to the MMSC.
			            	String MyCellNumber = getDeviceId();
		                    if (request.getFirstHeader("X-TorleLor-SenderOverride") != null)
		                    	MyCellNumber = request.getFirstHeader("X-TorleLor-SenderOverride").getValue();
		                    // A 10-digit number not starting with 0 or 1 gets a leading 1:
		                    // "5551234567" becomes "15551234567", while "0123456789" or an
		                    // 11-digit number is sent unchanged.
		                    httppost.setHeader("X-DEVICE-MIN", ((MyCellNumber.length() == 10) && (!MyCellNumber.substring(0, 1).equals("0")) && (!MyCellNumber.substring(0, 1).equals("1"))) ? "1" + MyCellNumber : MyCellNumber);
		                    httppost.setHeader("X-MDN", MyCellNumber);
		                    if (mmsUAProf != null)
				    			httppost.setHeader("Profile", mmsUAProf);
		                    if (mmsUAProf != null)
				    			httppost.setHeader("x-wap-profile", mmsUAProf);
		
				    		// Results 0 and 1 count as success, and each later attempt runs only
				    		// while neither has been returned. The order tried is mobile, mobile
				    		// again, MMS, DUN, HIPRI, SUPL and mobile once more, each failure
				    		// appended to the trace.
				    		int result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");
				    		if ((result == 0) || (result == 1)) {
				    		} else {
				    			theECTrace = theECTrace + "Trying APN;";
				    			result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");
	            			}
				    		
							if ((result == 0) || (result == 1)) {
							} else {
								 theECTrace = theECTrace + "Trying APN2;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_MMS,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								theECTrace = theECTrace + "Trying APN3;";
								result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_DUN,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								theECTrace = theECTrace + "Trying APN4;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_HIPRI,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								 theECTrace = theECTrace + "Trying APN5;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_SUPL,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								 theECTrace = theECTrace + "Trying APN1;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");
							}
		
							// A result of 0 skips all waiting and status checks; anything else
							// waits for the MMS network below.
							if (result == 0) {
								theECTrace = theECTrace + "MMS APN Active;";
							} else {
								if (result == 1) {
									theECTrace = theECTrace + "Starting MMS APN;";
								} else {
									theECTrace = theECTrace + "MMS APN Status - " + result +";";
								}
		
					    		// Polls up to 50 times at 100 ms, about 5 seconds, for the MMS
					    		// network to report connected.
					    		Log.i(this.tag, "MMS Check");
					            int intCnt = 0;
					            while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
					                try {
					                    Thread.sleep(100);
					                    } catch (InterruptedException e) {
					                    e.printStackTrace();
					                    }
					            }
		
					    		// Up to three more rounds follow, each run only while still
					    		// disconnected and only when the feature request returns 1, each
					    		// with its own 5-second poll, so the worst case waits about 20
					    		// seconds.
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					                if (connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS") == 1) {
					                    intCnt = 0;
					                    while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
						                    try {
						                        Thread.sleep(100);
						                        } catch (InterruptedException e) {
						                        e.printStackTrace();
						                        }
					                    }
					                }
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					                if (connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS") == 1) {
					                    intCnt = 0;
					                    while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
						                    try {
						                        Thread.sleep(100);
						                        } catch (InterruptedException e) {
						                        e.printStackTrace();
						                        }
					                    }
					                }
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					                if (connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS") == 1) {
					                    intCnt = 0;
					                    while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
						                    try {
						                        Thread.sleep(100);
						                        } catch (InterruptedException e) {
						                        e.printStackTrace();
						                        }
					                    }
					                }
					    		}
		
					    		// The MMS, mobile data and WiFi states are written into the trace
					    		// returned in X-TorleLor-Debug or on the failure page.
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					    			theECTrace = theECTrace + "MMS NOT active;";
					    			Log.i(this.tag, "MMS not active");
					    		} else {
					    			theECTrace = theECTrace + "MMS active;";
					    			Log.i(this.tag, "MMS active");
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
					    			theECTrace = theECTrace + "Mobile Data NOT active;";
					    		} else {
					    			theECTrace = theECTrace + "Mobile Data active;";
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
					    			theECTrace = theECTrace + "WiFi NOT active;";
					    		} else {
					    			theECTrace = theECTrace + "WiFi active;";
					    		}
							}
		
				    		
				    		// Started before the lookups and the MMSC call, and interrupted after
				    		// the response is relayed or on failure.
				    		PollThread = new Thread(new PollTask(this));
				            PollThread.start();

				            InetAddress[] inetAddress = null;

						    // Lookup is tried twice, and a failure on both attempts is only
						    // recorded in the trace; the request still goes ahead.
						    try {
						    	inetAddress = null;
							    inetAddress = InetAddress.getAllByName(tmpproxyhost);
							} catch (UnknownHostException e) {
								inetAddress = null;
							}

							if ((inetAddress != null) && (inetAddress.length > 0)) {
 							} else {
								try {
									inetAddress = null;
									inetAddress = InetAddress.getAllByName(tmpproxyhost);
									} catch (UnknownHostException e) {
										inetAddress = null;
									}
							}

							if ((inetAddress == null) || (inetAddress.length <= 0)) {
								Log.i(this.tag, "Lookup failed for " + tmpproxyhost);
								theECTrace = theECTrace + "Lookup failed for " + tmpproxyhost + ";";
							} else {
								int intInetAddress = 0;
							while (intInetAddress < inetAddress.length) {
									Log.i(this.tag, tmpproxyhost + "=" + inetAddress[intInetAddress].getHostAddress());
									theECTrace = theECTrace + tmpproxyhost + "=" + inetAddress[intInetAddress].getHostAddress() + ";";

									// Addresses containing ':' are IPv6 and cannot be packed into
									// the int form, so only IPv4 addresses use requestRouteToHost.
									if (inetAddress[intInetAddress].getHostAddress().indexOf(':') < 0) {
										try {
											
											int tmpInetAddrInt = hostToIpInt(inetAddress[intInetAddress].getHostAddress()); 
													
											if (!connManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS,tmpInetAddrInt)) {
												theECTrace = theECTrace + "route failed;";
											} else {
												theECTrace = theECTrace + "route OK;";
											}
										} catch (Exception e) {
										}
									}
									// requestRouteToHostAddress is looked up by reflection for
									// every address; when it is missing or fails, the exception is
									// ignored and nothing is added to the trace.
									try {
										Class [] modeClassArray = {int.class,InetAddress.class};
								        Method methodOut2 = connManager.getClass().getMethod("requestRouteToHostAddress",modeClassArray);
										if (!((Boolean)methodOut2.invoke(connManager,ConnectivityManager.TYPE_MOBILE_MMS, inetAddress[intInetAddress]))) {
											theECTrace = theECTrace + "route2 failed;";
										} else {
											theECTrace = theECTrace + "route2 OK;";
										}
									} catch (Exception e) {
									}

									intInetAddress++;
								}
							}
	
				            // The entity is the unscrambled copy for scrambled submissions and the
				            // original request body otherwise.
				            httppost.setEntity(entity);

					    	HttpResponse mmscResponse = httpclient.execute(target, httppost);
					    	String mmscContentType = "application/octet-stream";
	
					    	if (mmscResponse.getFirstHeader("Content-Type") != null)
			    				mmscContentType = mmscResponse.getFirstHeader("Content-Type").getValue();
			    			response.setHeader("X-TorleLor-Debug", theECTrace);
			    			response.setHeader("X-TorleLor-DeviceID", getDeviceId());
			    			response.setHeader("X-TorleLor-DeviceName", getDeviceName());
			    			// Headers are copied except Content-Length, Content-Type and
			    			// Connection, which are set from the new entity or by the server here.
			    			for (Header header : mmscResponse.getAllHeaders()) {
			    			    if (!header.getName().equalsIgnoreCase("Content-Length") && !header.getName().equalsIgnoreCase("Content-Type") && !header.getName().equalsIgnoreCase("Connection"))
			    				    response.setHeader(header.getName(), header.getValue());
			    			}

			    			StatusLine CodeStatus = mmscResponse.getStatusLine();

			    			// The MMSC status line, including its status code, becomes this
			    			// response's status line.
			    			response.setStatusLine(CodeStatus);
			    			// A scrambled submission whose MMSC reply is an MMS PDU gets the reply
			    			// scrambled with the device keys and relabelled as an x-torlelor
			    			// inbound MMS.
			    			if (Encrypted && mmscContentType.equalsIgnoreCase("application/vnd.wap.mms-message")) {

			    				response.setHeader("Content-Type", "application/x-torlelor-inboundmessage-mms");
		    		            ByteArrayOutputStream sos = new ByteArrayOutputStream();

			    				mmscResponse.getEntity().writeTo(sos);
		    		            byte[] sosdata = sos.toByteArray();

		    		            ByteScrambler.scramble(sosdata,DataKeysId1,DataKeysId2,DataKeysId3);
	    				    	response.setEntity(new ByteArrayEntity(sosdata));
		    		            sos.close();
			    				// Only a 200 without the Ack header counts as a sent MMS.
			    				if (CodeStatus.getStatusCode() == 200 && !Ack) {
									incrementMmsCounter(1);
			    				}
	    					} else {
			    				response.setHeader("Content-Type", mmscContentType);
		    		            ByteArrayOutputStream sos = new ByteArrayOutputStream();

			    				mmscResponse.getEntity().writeTo(sos);
		    		            byte[] sosdata = sos.toByteArray();

			    				response.setEntity(new ByteArrayEntity(sosdata));
		    		            sos.close();
			    				// In this branch a 200 without the Ack header is answered to the
			    				// client as 503.
			    				if (CodeStatus.getStatusCode() == 200 && !Ack) {
			    					response.setStatusCode(503);
			    				}
	    					}
		    				// Drains whatever remains of the MMSC entity so the connection can be
		    				// released before the client is closed.
		    				try {
		    					mmscResponse.getEntity().consumeContent();    
    	                    } catch (Exception e) { }
		
				    		httpclient.close();
	                        if (PollThread != null) { PollThread.interrupt(); PollThread = null; }
	            		} catch (URISyntaxException e) {
	    					mmsFailed = true;
	    					theECTrace = theECTrace + "\r\nURISyntaxException\r\n" + e.getReason() + "\r\n" + e.getCause() + "\r\n" + e.getMessage() + "\r\n" + e.getStackTrace();
	                        if (httpclient != null) httpclient.close();
	            		} catch (Exception e) {
	    					mmsFailed = true;
	    					theECTrace = theECTrace + "\r\nException\r\n" + e.getCause() + "\r\n" + e.getMessage() + "\r\n" + e.getStackTrace();
	                        if (httpclient != null) httpclient.close();
	            		}
            		}
	            		
                    // The failure page carries the connection trace so the client can see which
                    // APN, route and lookup steps ran.
                    if (mmsFailed == true) {
        	            StringEntity bodyEntity = new StringEntity("<html><head></head><body>" + "<p>MMS Connection Failure</p>"+ "\r\n" + "<p>Debug Info: " + theECTrace + "</p>"+ "\r\n" + "</body></html>","UTF-8");
				    	response.setHeader("Content-Type", "text/html");
				    	response.setEntity(bodyEntity);
				    	response.setStatusCode(504);
                        if (PollThread != null) { PollThread.interrupt(); PollThread = null; }
                    }

	            } else if (theOutboundContentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
	            	// The form body is appended to "/?" so Uri's query parsing can extract and
	            	// decode the fields. Example: "PhoneNumber=123&Text=Hi%21" gives phone "123"
	            	// and text "Hi!".
	            	Uri uri = Uri.parse("/?" + EntityUtils.toString(entity,"UTF-8"));
	            	String thePhone = "";
	            	String theText = "";
	            	String theRaw = "";
	            	String theReceiptReq = "";
	            	String theMessageId = "";
	            	// Each field is accepted in three spellings, tried in order: mixed case, lower
	            	// case, then upper case.
	            	if ((thePhone = uri.getQueryParameter("PhoneNumber")) == null)
	            		thePhone = uri.getQueryParameter("phonenumber");
	            	if ((thePhone) == null)
	            		thePhone = uri.getQueryParameter("PHONENUMBER");
	            	if ((theText = uri.getQueryParameter("Text")) == null)
	            		theText = uri.getQueryParameter("text");
	            	if ((theText) == null)
	            		theText = uri.getQueryParameter("TEXT");
	            	if ((theRaw = uri.getQueryParameter("Pdu")) == null)
	            		theRaw = uri.getQueryParameter("pdu");
	            	if ((theRaw) == null)
	            		theRaw = uri.getQueryParameter("PDU");
	            	if ((theReceiptReq = uri.getQueryParameter("ReceiptRequested")) == null)
	            		theReceiptReq = uri.getQueryParameter("receiptrequested");
	            	if ((theReceiptReq) == null)
	            		theReceiptReq = uri.getQueryParameter("RECEIPTREQUESTED");
	            	if ((theMessageId = uri.getQueryParameter("MessageID")) == null)
	            		theMessageId = uri.getQueryParameter("messageid");
	            	if ((theMessageId) == null)
	            		theMessageId = uri.getQueryParameter("MESSAGEID");
	            	// Only "Yes", in any case, requests a delivery receipt.
	            	Boolean theReceiptExpected = (theReceiptReq != null && theReceiptReq.equalsIgnoreCase("Yes") ? true : false);
	            	SentStatusReceiver theSentFilter = null;
	            	DeliveryReceiptReceiver theDeliveredFilter = null;
	            	String bodyString = "";
	            	// A phone number plus either text or a hex PDU is required; otherwise the
	            	// reply is "Unknown POST request" with status 500.
	            	if ((thePhone != null) && ((theText != null) || (theRaw != null))) {
	                    // Lazily created shared monitor; the field is not itself synchronized, so
	                    // concurrent first sends may each see null.
	                    if (lock == null) {
	                        lock = new Object();
	                    }
	            		// Reset so a result from an earlier send cannot leak into this one.
	            		sendResult = 0;
				    	PendingIntent SentPI = null;
				    	PendingIntent DeliveredPI = null;
			            // Without a message ID there are no pending intents or receivers, so the
			            // send is not waited on and the result stays 0 or the raw-PDU value.
			            if (theMessageId != null) {
			            	String tmpRemote = getRemoteServer();
			            	Integer tmpReceiverPort = 0;
			            	// The target for status reports follows the same rule as the receive
			            	// settings: the configured remote server first, otherwise the
			            	// requesting address.
			            	if (!tmpRemote.equals("")) {
				            	if (tmpRemote.indexOf(':') > 0) {
				            		try {
				            			String RemoteHostPort[] = tmpRemote.split(":");
				            			tmpRemote = RemoteHostPort[0];
				            			tmpReceiverPort = Integer.parseInt(RemoteHostPort[1]);
				            		} catch (Exception e) {
				            		}
				            	}
			            	} else {
			            		// RemoteAddr must have been parsed for this path; without it the
			            		// outer catch answers 500.
			            		tmpRemote = RemoteAddr[1];
			            		if (request.getFirstHeader("X-TorleLor-ReceiveSMSPort") != null)
			            			tmpReceiverPort = Integer.parseInt(request.getFirstHeader("X-TorleLor-ReceiveSMSPort").getValue());
			            	}
			            	if (tmpReceiverPort == 0) tmpReceiverPort = 8990;
			            	Intent DeliveredRemote = null;
			            	if (theReceiptExpected) {
					            // Actions include the message ID, so each message gets its own
					            // intent and receiver, and PendingIntents with request code 0 stay
					            // distinct per ID.
					            DeliveredRemote = new Intent("SMS_DELIVERED" + theMessageId);
			            	}
					        Intent SentRemote = new Intent("SMS_SENT" + theMessageId);
			            	if (theReceiptExpected) {
			            		DeliveredRemote.putExtra("id", theMessageId);
			            	}
			            	SentRemote.putExtra("id", theMessageId);
				            if (theReceiptExpected) {
				            	DeliveredRemote.putExtra("ip", tmpRemote);
				            }
				            SentRemote.putExtra("ip", tmpRemote);
			            	if (theReceiptExpected) {
			            		DeliveredRemote.putExtra("port", tmpReceiverPort);
			            	}
			            	SentRemote.putExtra("port", tmpReceiverPort);
			            	if (theReceiptExpected)
			            		DeliveredPI = PendingIntent.getBroadcast(this.context, 0, DeliveredRemote, 0);		
			    			SentPI = PendingIntent.getBroadcast(this.context, 0,SentRemote, 0);
			            	if (theReceiptExpected) {
			            		// Each receiver gets this handler; registration uses the same
			            		// per-message action as the matching PendingIntent.
			            		theDeliveredFilter = new DeliveryReceiptReceiver(this);
			            		this.context.registerReceiver(theDeliveredFilter, new IntentFilter("SMS_DELIVERED" + theMessageId));
			            	}
			            	theSentFilter = new SentStatusReceiver(this);
			            	this.context.registerReceiver(theSentFilter, new IntentFilter("SMS_SENT" + theMessageId));
			            }
		            	// Raw PDU sends count as one part; text sends use the number of parts from
		            	// divideMessage.
		            	int numparts = 1;
		    			SmsManager sms = SmsManager.getDefault();
		            	if (theRaw != null) {
		            		// Preset so that if sendRawPdu cannot be found or invoked, the switch
		            		// reports ERROR_NO_BINARY_SUPPORT with 503.
		            		sendResult = 45233;
		    			    try {
		    			    	Class[] ClassList = new Class[]{byte[].class,byte[].class,PendingIntent.class,PendingIntent.class,boolean.class,boolean.class};
		    			    	// sendRawPdu is not a public SmsManager method, so it is looked up
		    			    	// by exact signature and made accessible by reflection.
		    			    	Method RM = SmsManager.class.getDeclaredMethod("sendRawPdu",ClassList);
		    			    	Log.i(tag, "sendRawPdu is available");
		    			    	RM.setAccessible(true);
		    			    	try {
		    			    		// The PDU is hex-decoded and sent with a null SMSC address;
		    			    		// the delivery intent is passed only when a receipt was
		    			    		// requested.
		    			    		synchronized (lock) {
			    			    		RM.invoke(sms,null,hexToBytes(theRaw.getBytes()),SentPI,theReceiptExpected ? DeliveredPI : null,false,false);
			    			    		//	Sent; with no sent receiver to give the result, it stands as OK
			    			    		if (theSentFilter == null) sendResult = 0;
			                            Log.i(tag, "Before wait");
			                            // wait releases the lock until notified or 59 seconds
			                            // pass; without a sent receiver there is no report to wait
			                            // for.
			                            if (theSentFilter != null) lock.wait(59000);
		    			    		}
			    			    } catch (Exception e) {
			    			    }
		    			    } catch (Exception e1) {
		    			    }
		            	} else if (theText != null) {
		            		// divideMessage splits text too long for one SMS into parts; each part
		            		// gets the same sent and delivery intents.
		            		ArrayList<String> messageList = sms.divideMessage(theText);
		            	    ArrayList<PendingIntent> deliveredpendings = null;
		            	    ArrayList<PendingIntent> sentpendings = null;
		            	    if (theMessageId != null) {
				            	deliveredpendings = new ArrayList<PendingIntent>();
				            	sentpendings = new ArrayList<PendingIntent>();
			                    for (int i = 0; i < messageList.size(); i++) {
			                    	if (theReceiptExpected) deliveredpendings.add(i,DeliveredPI);
			                    	sentpendings.add(i, SentPI);
				                }
		            	    }
		    		    	// Holding the lock across the send and the wait means a notify on the
		    		    	// lock cannot run before this thread is waiting.
		    		    	try {
		    		    		synchronized (lock) {
			    		    		sms.sendMultipartTextMessage(thePhone, null ,messageList, sentpendings, deliveredpendings);
				                    Log.i(tag, "Before wait");
				                    if (theSentFilter != null) lock.wait(59000);
		    		    		}
		    		    	} catch (Exception e) {
		    		    	}
		                    Log.i(tag, "After wait");
		            		numparts = messageList.size();
		            	}
		            	// The sent receiver is always removed here; the delivery receiver is
		            	// removed only when the send failed, and otherwise stays registered after
		            	// this method returns.
		            	try {
		            		if (theSentFilter != null) this.context.unregisterReceiver(theSentFilter);
		            		if (sendResult != 0 && sendResult != Activity.RESULT_OK && theDeliveredFilter != null) this.context.unregisterReceiver(theDeliveredFilter);
		            	} catch (Exception e) {
		            	}
		    			String bodyString2 = "<html><head></head><body>" + "<p>";
		            	// 0 and RESULT_OK both count as success and add the part count to the SMS
		            	// counter; every other value gives 503 and a named error.
		            	switch (sendResult) {
						case 0:
						case Activity.RESULT_OK:
							bodyString = bodyString2 + "OK";
							incrementSmsCounter(numparts);
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							bodyString = bodyString2 + "ERROR_GENERIC_FAILURE";
							response.setStatusCode(503);
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							bodyString = bodyString2 + "ERROR_RADIO_OFF";
							response.setStatusCode(503);
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							bodyString = bodyString2 + "ERROR_NULL_PDU";
							response.setStatusCode(503);
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							bodyString = bodyString2 + "ERROR_NO_SERVICE";
							response.setStatusCode(503);
							break;
						case 45233:
							bodyString = bodyString2 + "ERROR_NO_BINARY_SUPPORT";
							response.setStatusCode(503);
							break;
						default:
							bodyString = bodyString2 + "ERROR_UNKNOWN";
							response.setStatusCode(503);
						}
		    			// The recipient is echoed in every SMS reply, success or failure.
		    			bodyString+=",Recipient=" + thePhone + "</p>";
						response.setHeader("X-TorleLor-DeviceID", getDeviceId());
						response.setHeader("X-TorleLor-DeviceName", getDeviceName());
	            	} else {
	            		bodyString = "<html><head></head><body>" + "<p>Unknown POST request</p>";
	            		response.setStatusCode(500);
	            	}

		    		// Closes the HTML body for both the SMS reply and the missing-field reply
		    		// above.
		    		bodyString+=   "</body></html>";

		            StringEntity bodyEntity = new StringEntity(bodyString,"UTF-8");
		            
			    	response.setHeader("Content-Type", "text/html");
			    	response.setEntity(bodyEntity);
	            } else {
		            String bodyString = "<html><head></head><body>" + "<p>" + "Unknown POST request: " + theOutboundContentType + "</p>";	
	            	bodyString+=   "</body></html>";
		            StringEntity bodyEntity = new StringEntity(bodyString,"UTF-8");
			    	response.setHeader("Content-Type", "text/html");
			    	response.setEntity(bodyEntity);
					response.setStatusCode(500);
		     	}
	            // Drains the request body; for scrambled submissions this is the in-memory copy,
	            // since the original was drained earlier.
	            entity.consumeContent();
	        } else {
	        	// Requests without a body are commands selected by the request line with its HTTP
	        	// version removed. Example: "GET /init HTTP/1.1" becomes "GET /init". Matching
	        	// uses startsWith, so query strings after the path still match.
	        	String Request = "" + request.getRequestLine();
	        	int versionIndex = Request.lastIndexOf("HTTP/1");
	        	if (versionIndex != -1)
	        		Request = Request.substring(0, versionIndex).trim();
	        	Log.i(this.tag, Request);
	    		// Retrieves a waiting MMS from the MMSC by GET, using the same MMSC, proxy,
	    		// network bring-up, route and header steps as the MMS submission above.
	    		if (Request.startsWith("GET /mmsretrieve")) {
		            String mmscServer = null;
		            String mmsServerProxy = null;
	            	if (request.getFirstHeader("X-TorleLor-MMSURL") != null) {
	            		mmscServer = request.getFirstHeader("X-TorleLor-MMSURL").getValue();
	            	} else {
		            	if (mmscUrl == null) loadMmsApn();
		            	if (mmscUrl != null) {
		            		mmscServer = mmscUrl;
		            		if (mmsProxy != null)
		            			mmsServerProxy = mmsProxy;
		            	}
		           }

            		Thread PollThread = null;
		            String theECTrace = "";
		            Boolean mmsFailed = false;
	
	            	// With no MMSC known the retrieval is skipped and the failure page answers
	            	// 504.
	            	if (mmscServer == null) {
	            		mmsFailed = true;
	            	} else {
	            		Log.i(tag, "requesting " + mmscServer);
		
		            	String tmpproxyhost = null;
		            	if (request.getFirstHeader("X-TorleLor-MMSProxy") != null) {
		            		mmsServerProxy = request.getFirstHeader("X-TorleLor-MMSProxy").getValue();
		            	}
		            	if (mmsServerProxy != null) {
		            		String mmsproxyUri = "http://" + mmsServerProxy;
	                        try {
								tmpproxyhost = (new URI(mmsproxyUri)).getHost();
	                        } catch (URISyntaxException e) {
								e.printStackTrace();
							}
		            	}
	
		            	if (tmpproxyhost == null) {
		            		try {
		            			tmpproxyhost = (new URI(mmscServer)).getHost();
		            		} catch (URISyntaxException e) {
		            			e.printStackTrace();
		            		}
		            	}
		
		            	String mmsUserAgent = getMmsUserAgent();
		            	if ((mmsUserAgent == null) || (mmsUserAgent.equals(""))) {
		            		if (request.getFirstHeader("User-Agent") != null) {
		                		mmsUserAgent = request.getFirstHeader("User-Agent").getValue();
		            		}
		            	}
		            	
		            	String mmsUAProf = getMmsUAProfUrl();
		            	if ((mmsUAProf == null) || (mmsUAProf.equals(""))) {
		            		if (request.getFirstHeader("Profile") != null) {
		                		mmsUAProf = request.getFirstHeader("Profile").getValue();
		            		}
		            	}
		            	if ((mmsUAProf == null) || (mmsUAProf.equals(""))) {
		            		if (request.getFirstHeader("x-wap-profile") != null) {
		            			mmsUAProf = request.getFirstHeader("x-wap-profile").getValue();
		            		}
		            	}
		
					    // Same 30-second connect and 180-second read timeouts as the submission
					    // path.
					    AndroidHttpClient httpclient = AndroidHttpClient.newInstance(mmsUserAgent);
			            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
					    HttpConnectionParams.setSoTimeout(httpclient.getParams(), 180000);
	
			    		HttpGet httpget = new HttpGet(mmscServer);
		
			            try {
		
			            	// Same escalation as the submission path: results 0 or 1 stop it, and
			            	// each failed attempt is appended to the trace.
			            	int result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");
				    		if ((result == 0) || (result == 1)) {
				    		} else {
				    			theECTrace = theECTrace + "Trying APN;";
				    			result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");
	            			}
				    		
				    		if ((result == 0) || (result == 1)) {
							} else {
								 theECTrace = theECTrace + "Trying APN2;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_MMS,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								theECTrace = theECTrace + "Trying APN3;";
								result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_DUN,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								theECTrace = theECTrace + "Trying APN4;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_HIPRI,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								 theECTrace = theECTrace + "Trying APN5;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE_SUPL,"enableMMS");
							}
							if ((result == 0) || (result == 1)) {
							} else {
								 theECTrace = theECTrace + "Trying APN1;";
								 result = connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");
							}
		
							if (result == 0) {
								theECTrace = theECTrace + "MMS APN Active;";
							} else {
								if (result == 1) {
									theECTrace = theECTrace + "Starting MMS APN;";
								} else {
									theECTrace = theECTrace + "MMS APN Status - " + result +";";
								}
		
					    		// Up to about 5 seconds per round, with up to three extra rounds
					    		// when the feature request returns 1.
					    		Log.i(this.tag, "MMS Check");
					            int intCnt = 0;
					            while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
					                try {
					                    Thread.sleep(100);
					                    } catch (InterruptedException e) {
					                    e.printStackTrace();
					                    }
					            }
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					                if (connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS") == 1) {
					                    intCnt = 0;
					                    while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
						                    try {
						                        Thread.sleep(100);
						                        } catch (InterruptedException e) {
						                        e.printStackTrace();
						                        }
					                    }
					                }
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					                if (connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS") == 1) {
					                    intCnt = 0;
					                    while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
						                    try {
						                        Thread.sleep(100);
						                        } catch (InterruptedException e) {
						                        e.printStackTrace();
						                        }
					                    }
					                }
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					                if (connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS") == 1) {
					                    intCnt = 0;
					                    while ((intCnt++ < 50) && (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected())) {
						                    try {
						                        Thread.sleep(100);
						                        } catch (InterruptedException e) {
						                        e.printStackTrace();
						                        }
					                    }
					                }
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isConnected()) {
					    			theECTrace = theECTrace + "MMS NOT active;";
					    			Log.i(this.tag, "MMS not active");
					    		} else {
					    			theECTrace = theECTrace + "MMS active;";
					    			Log.i(this.tag, "MMS Active");
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
					    			theECTrace = theECTrace + "Mobile Data NOT active;";
					    		} else {
					    			theECTrace = theECTrace + "Mobile Data active;";
					    		}
		
					    		if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
					    			theECTrace = theECTrace + "WiFi NOT active;";
					    		} else {
					    			theECTrace = theECTrace + "WiFi active;";
					    		}
							}
		
				    		// Interrupted once the reply has been relayed, or on failure.
				    		PollThread = new Thread(new PollTask(this));
				            PollThread.start();
	
				            // Lookup and route requests only add to the trace; failure does not
				            // stop the retrieval.
				            InetAddress[] inetAddress = null;
	
						    try {
						    	inetAddress = null;
							    inetAddress = InetAddress.getAllByName(tmpproxyhost);
							} catch (UnknownHostException e) {
								inetAddress = null;
							}
	
							if ((inetAddress != null) && (inetAddress.length > 0)) {
							} else {
								try {
									inetAddress = null;
									inetAddress = InetAddress.getAllByName(tmpproxyhost);
									} catch (UnknownHostException e) {
										inetAddress = null;
									}
							}
	
							if ((inetAddress == null) || (inetAddress.length <= 0)) {
								Log.i(this.tag, "Lookup failed for " + tmpproxyhost);
								theECTrace = theECTrace + "Lookup failed for " + tmpproxyhost + ";";
							} else {
								int intInetAddress = 0;
								while (intInetAddress < inetAddress.length) {
									Log.i(this.tag, tmpproxyhost + "=" + inetAddress[intInetAddress].getHostAddress());
									theECTrace = theECTrace + tmpproxyhost + "=" + inetAddress[intInetAddress].getHostAddress() + ";";
								
									if (inetAddress[intInetAddress].getHostAddress().indexOf(':') < 0) {
										try {
											int tmpInetAddrInt = hostToIpInt(inetAddress[intInetAddress].getHostAddress()); 
													
											if (!connManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS,tmpInetAddrInt)) {
												theECTrace = theECTrace + "route failed;";
											} else {
												theECTrace = theECTrace + "route OK;";
											}
										} catch (Exception e) {
										}
									}
									try {
										Class [] modeClassArray = {int.class,InetAddress.class};
								        Method methodOut2 = connManager.getClass().getMethod("requestRouteToHostAddress",modeClassArray);
										if (!((Boolean)methodOut2.invoke(connManager,ConnectivityManager.TYPE_MOBILE_MMS, inetAddress[intInetAddress]))) {
											theECTrace = theECTrace + "route2 failed;";
										} else {
											theECTrace = theECTrace + "route2 OK;";
										}
									} catch (Exception e) {
									}
		
									intInetAddress++;
								}
							}
		
					    	// A malformed MMSC URL throws URISyntaxException here and leads to the
					    	// 504 failure page.
					    	URI turi = new URI(mmscServer);
					    	HttpHost target = new HttpHost(turi.getHost(), turi.getPort(), "http");
				    		if (mmsServerProxy != null) {
					    		URI proxyuri = new URI("http://" + mmsServerProxy);
					    		HttpHost proxyhost = new HttpHost(proxyuri.getHost(), proxyuri.getPort());
					    		httpclient.getParams().setParameter("http.route.default-proxy", proxyhost);
					    	}
		                    if (request.getFirstHeader("Accept") != null) {
		                        httpget.setHeader("Accept", request.getFirstHeader("Accept").getValue());
		                    }
		                    // Sender identity headers are built the same way as for submission,
		                    // including the leading 1 for a 10-digit number not starting with 0 or
		                    // 1.
		                    String MyCellNumber = getDeviceId();
		                    if (request.getFirstHeader("X-TorleLor-SenderOverride") != null)
		                    	MyCellNumber = request.getFirstHeader("X-TorleLor-SenderOverride").getValue();
		                    httpget.setHeader("X-DEVICE-MIN", ((MyCellNumber.length() == 10) && (!MyCellNumber.substring(0, 1).equals("0")) && (!MyCellNumber.substring(0, 1).equals("1"))) ? "1" + MyCellNumber : MyCellNumber);
		                    httpget.setHeader("X-MDN", MyCellNumber);
			    			if (mmsUAProf != null)
			    				httpget.setHeader("Profile", mmsUAProf);
		                    if (mmsUAProf != null)
			    		        httpget.setHeader("x-wap-profile", mmsUAProf);

			    	    	HttpResponse mmscResponse = httpclient.execute(target, httpget);
			    	    	String mmscContentType = "application/octet-stream";
		                    
					    	if (mmscResponse.getFirstHeader("Content-Type") != null)
		    		    		mmscContentType = mmscResponse.getFirstHeader("Content-Type").getValue();
						    response.setHeader("X-TorleLor-Debug", theECTrace);
		    				response.setHeader("X-TorleLor-DeviceID", getDeviceId());
		    				response.setHeader("X-TorleLor-DeviceName", getDeviceName());
		    			    for (Header header : mmscResponse.getAllHeaders()) {
		    			        if (!header.getName().equalsIgnoreCase("Content-Length") && !header.getName().equalsIgnoreCase("Content-Type") && !header.getName().equalsIgnoreCase("Connection"))
		    			        	response.setHeader(header.getName(), header.getValue());
		    			    }
							// Unlike submission, a retrieved MMS PDU is always scrambled with the
							// device keys, whether or not the request used a scrambled type.
							if (mmscContentType.equalsIgnoreCase("application/vnd.wap.mms-message")) {
								response.setHeader("Content-Type", "application/x-torlelor-inboundmessage-mms");
			    		        ByteArrayOutputStream sos = new ByteArrayOutputStream();

			    				mmscResponse.getEntity().writeTo(sos);
		    		            byte[] sosdata = sos.toByteArray();

		    		            ByteScrambler.scramble(sosdata,DataKeysId1,DataKeysId2,DataKeysId3);
	    				    	response.setEntity(new ByteArrayEntity(sosdata));
		    		            sos.close();
			    			} else {
		    		            ByteArrayOutputStream sos = new ByteArrayOutputStream();

			    				response.setHeader("Content-Type", mmscContentType);
			    				mmscResponse.getEntity().writeTo(sos);
		    		            byte[] sosdata = sos.toByteArray();

			    				response.setEntity(new ByteArrayEntity(sosdata));
		    		            sos.close();
			    			}
		    				
		    				// The MMSC status is copied and a 200 counts one retrieved MMS; an
		    				// exception here is only logged, and the response keeps what was
		    				// already set.
		    				try {
	    	                    StatusLine CodeStatus = mmscResponse.getStatusLine();
								if (CodeStatus.getStatusCode() == 200) { incrementMmsRecvCounter(1); }
							    response.setStatusLine(CodeStatus);
			    				mmscResponse.getEntity().consumeContent();    
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
			    		    // The client is closed only on success here; the catch blocks close it
			    		    // on failure.
			    		    httpclient.close();			    		    
		                    if (PollThread != null) { PollThread.interrupt(); PollThread = null; }
	
		                    
			            } catch (URISyntaxException e) {
							e.printStackTrace();
							mmsFailed = true;
	                        if (httpclient != null) httpclient.close();
			            } catch (Exception e) {
							e.printStackTrace();
							mmsFailed = true;
	                        if (httpclient != null) httpclient.close();
			            }
					}
	
                    // The failure page includes the trace, although this path records no exception
                    // details in it.
                    if (mmsFailed == true) {
        	            StringEntity bodyEntity = new StringEntity("<html><head></head><body>" + "<p>MMS Connection Failure</p>"+ "\r\n" + "<p>Debug Info: " + theECTrace + "</p>"+ "\r\n" + "</body></html>","UTF-8");
				    	response.setHeader("Content-Type", "text/html");
				    	response.setEntity(bodyEntity);
				    	response.setStatusCode(504);
                        if (PollThread != null) { PollThread.interrupt(); PollThread = null; }
                    }
				} else if (Request.startsWith("GET /idle")) {
					ModemConnector.remoteConnected = true;
			    	response.setStatusCode(200);
				} else if (Request.startsWith("GET /xmit")) {
			    	response.setStatusCode(200);
				} else if (Request.startsWith("GET /init")) {
					if (request.getFirstHeader("X-TorleLor-Watchdog") != null) {
						// A non-numeric value throws and the outer catch answers 500; 0 is
						// replaced with 600.
						int tmpWatchdog = Integer.parseInt(request.getFirstHeader("X-TorleLor-Watchdog").getValue());
						if (tmpWatchdog == 0) tmpWatchdog = 600;
						this.setWatchdogInterval(tmpWatchdog);
					}
		            String bodyString = "<html><head></head><body>" + "<p>INIT OK</p>";
					try {
						// SecurityException and other failures are only logged, so INIT OK is
						// still returned, just without the MMS headers.
						if (simOperator == null)
							simOperator = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
						response.setHeader("X-TorleLor-MCCMNC", simOperator);
				    	if (mmscUrl == null)
			            	loadMmsApn();
				    	if (mmscUrl != null) {
		            		response.setHeader("X-TorleLor-MMSURL", mmscUrl);
				    		if (mmsProxy != null)
			    				response.setHeader("X-TorleLor-MMSProxy", mmsProxy);
				    	}
				    	
					} catch (SecurityException e) {
            			e.printStackTrace();
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
		    		bodyString+=   "</body></html>";
					response.setHeader("X-TorleLor-DeviceID", getDeviceId());
					response.setHeader("X-TorleLor-DeviceName", getDeviceName());
					// Probes for sendRawPdu with the same signature used for sending; only when it
					// exists is X-TorleLor-PDUMode "Yes" sent, and a missing method leaves the
					// header out.
					try {
			    		Class[] ClassList = new Class[]{byte[].class,byte[].class,PendingIntent.class,PendingIntent.class,boolean.class,boolean.class};
			    		SmsManager.class.getDeclaredMethod("sendRawPdu",ClassList);
			    		Log.i(tag, "sendRawPdu is available");
			    		response.setHeader("X-TorleLor-PDUMode", "Yes");
					} catch (Exception e1) {
					}
		            StringEntity bodyEntity = new StringEntity(bodyString,"UTF-8");
			    	response.setHeader("Content-Type", "text/html");
			    	response.setEntity(bodyEntity);
				} else {
		            String bodyString = "<html><head></head><body>" + "<p>OK</p>";
		    		bodyString+=   "</body></html>";
		            StringEntity bodyEntity = new StringEntity(bodyString,"UTF-8");
		            response.setHeader("Content-Type", "text/html");
		    	    response.setEntity(bodyEntity);
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response.setStatusCode(500);
    	}
    }
}
