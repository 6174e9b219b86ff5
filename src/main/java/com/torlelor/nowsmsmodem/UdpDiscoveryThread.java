/*
 * Answers LAN discovery datagrams on the static UDP port, 8990 by default, with this device's name
 * and its configured port. startListening spawns a thread that runs listenForDiscovery, which
 * holds a Wi-Fi multicast lock, opens a broadcast-enabled socket and keeps receiving requests
 * until the shared static running flag is cleared. stopListening clears the flag and closes the
 * socket, which makes the blocked receive fail and lets both loops exit. The socket field is
 * closed under this object's lock on both paths.
 */
package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpDiscoveryThread extends Thread {
	/**
	 * Static, so one stop clears it for every instance; both loops read it without locking.
	 */
	public static boolean running = false;
	public static int port = 8990;

	/**
	 * Kept so stopListening can close the socket that this listener's thread is blocked on.
	 */
	private DatagramSocket UDPsocket = null;
	private Context context = null;
	private Thread UDPthread = null;

    public UdpDiscoveryThread(Context context) {
    	setContext(context);
    }
    public void listenForDiscovery() {
		// Discovery is only answered when no remote or cloud server is configured
		if(!this.getRemoteServer().equals("") || !this.getCloudServer().equals("")) return;
    	
    	WifiManager.MulticastLock lock = null;
    	try {
	        WifiManager wifi = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
	        if(wifi != null){
	            lock = wifi.createMulticastLock("TorleLorModemUDP");
	            lock.acquire();
	        }   
    	} catch(Exception e) {
			e.printStackTrace();
    	}
    	
    	// Any failure, including a bind error, closes the socket, and while running stays true a
    	// new socket is opened on the next pass.
    	while(running) {
	    	try {
	    		UDPsocket = new DatagramSocket(port);
	    		UDPsocket.setBroadcast(true);
		    	while(running) {
		    		// A fresh zeroed buffer on each pass means trim strips the unused trailing NUL
		    		// bytes, leaving only the request text.
		    		byte[] recvBuf = new byte[15000];
		            DatagramPacket packet   = new DatagramPacket(recvBuf, recvBuf.length);
		            UDPsocket.receive(packet);

			        String message  = new String( packet.getData()).trim();
			        if(!this.getRemoteServer().equals("")) continue;

			        if (message.equals("DISCOVER_NOWSMSMODEM_REQUEST")) {
		    			Log.d("UDPReceive", "Discover from " + packet.getAddress());
		    			// With the name phone1 and the default port, this sends
		    			// DISCOVER_NOWSMSMODEM_RESPONSE=phone1:8990 back to the requester's
		    			// address and port.
		    			String response = "DISCOVER_NOWSMSMODEM_RESPONSE=" + this.getDeviceName() + ":" + this.getIpPort();
		    			byte[] sendData = response.getBytes();

		    			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, packet.getAddress(), packet.getPort());
	                	UDPsocket.setBroadcast(false);
		    			UDPsocket.send(sendPacket);
	                	UDPsocket.setBroadcast(true);
			        }
		    	}
	    	} catch (SocketException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
			synchronized (this) {
				if(UDPsocket!=null) UDPsocket.close();

				UDPsocket = null;
			}
    	}
    	// The multicast lock is held only while listening
    	if (lock != null && lock.isHeld()) lock.release();
    }
	public void setContext(Context context) {
		this.context = context;
	}

    public synchronized void startListening() {
        running = true;
        UDPthread = new Thread(new ListenRunnable(this));
        UDPthread.start();
    }
    public synchronized void stopListening() {
        running = false;

		if(UDPsocket != null) {
			UDPsocket.close();
			UDPsocket = null;
		}
    }

	public Context getContext() {
		return context;
	}

	public String getPhoneNumber() {
		TelephonyManager tMgr =(TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		// When the SIM reports no line number, the device ID is used instead.
		if(mPhoneNumber == null || mPhoneNumber.equals("")) {
			mPhoneNumber = tMgr.getDeviceId();
		}

		return mPhoneNumber;
	}
	/**
	 * A stored DeviceName takes precedence; otherwise the phone number or device ID from
	 * getPhoneNumber is used.
	 */
	public String getDeviceName() {
		String defaultName = this.getPhoneNumber();
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return prefs.getString("DeviceName", defaultName);
	}
	public String getIpPort() {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return prefs.getString("IPPort", "8990");
	}
	public String getRemoteServer() {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return prefs.getString("RemoteServer", "");
	}
	public String getCloudServer() {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE);
		return prefs.getString("CloudServer", "");
	}
}
