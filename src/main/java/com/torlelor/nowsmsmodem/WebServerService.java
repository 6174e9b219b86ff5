package com.torlelor.nowsmsmodem;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that holds the WiFi and CPU locks, runs the connector and discovery, catches
 * incoming SMS and MMS, and runs the watchdog.
 */
public class WebServerService 
extends Service 
{
	//	========================================================
	//	Declare any member variables
	//	========================================================
	
	public static WifiManager wifiManager;
	public static PowerManager powerManager;
	/**
	 * Set in onCreate. The static methods dereference it, so they need the service to have been
	 * created.
	 */
	private static Context appContext = null;
	public static WifiManager.WifiLock wifiFullLock = null;
	public static PowerManager.WakeLock screenWakeLock = null;
	public static MessageDatabase messageDb = null;	
	private PowerManager.WakeLock cpuWakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	final String logTag = getClass().getSimpleName();
	public int watchdogFailures = 0;
	private Handler watchdogHandler = null;
	private WatchdogTask watchdog = null;
	
	//	Connection and discovery handlers
	private ModemConnector connector = null;
	private UdpDiscoveryThread discovery = null;
	
	//	Objects to handle incoming SMSs
	private SmsReceiver smsReceiver;
	private IntentFilter smsFilter;
	
	//	Objects to handle incoming WAP Pushes
	private MmsPushReceiver wapPushReceiver;
	private IntentFilter wapPushFilter;

	
	//	========================================================
	//	Service management
	//	========================================================


	public static boolean isPluggedIn(Context context) {
	    // With a null receiver this returns the last battery broadcast. Only AC and USB count as
	    // plugged in.
	    Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    // battery is plugged in
	    if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB)
	        return true;
	    // battery is not plugged in
	    else 
	        return false;
	}
	
	@SuppressLint("NewApi")
	public static void acquireLocks(){
		try {
			// The high-performance lock needs API 14 and is created only once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && wifiFullLock == null){
				wifiFullLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TorleLorModemWiFiFull");
				wifiFullLock.acquire();
			}
		} catch (Exception exc){ /* ignore */ }
		try {
			if (WebServerService.isKeepScreenOn()){
				screenWakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TorleLorModemFull");
		    	screenWakeLock.acquire();
			}
		} catch (Exception exc){ /* ignore */ }		
        // Broadcast the status
        Intent intent = new Intent("com.torlelor.nowsmsmodem");
        // The status broadcast carries no extras, so receivers refresh indicators only.
        appContext.sendBroadcast(intent);
	}
	
	public static void releaseLocks(){
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				if (wifiFullLock != null) {
					wifiFullLock.release();
					wifiFullLock = null;
				}
		} catch (Exception exc){ /* ignore */ }
		try {
			if (screenWakeLock != null) {
				screenWakeLock.release();
				screenWakeLock = null;
			}
		} catch (Exception exc){ /* ignore */ }
        // Broadcast the status
        Intent intent = new Intent("com.torlelor.nowsmsmodem");
        appContext.sendBroadcast(intent);
	}


	/**
	 * Saves the setting synchronously. Enabling it takes the screen lock only if the device is
	 * plugged in now.
	 */
	@SuppressLint("NewApi")
	public static Boolean setKeepScreenOn(Boolean b) {
        // Write out the persistent data
        appContext.getSharedPreferences("TorleLorModem", Context.MODE_PRIVATE).edit().putBoolean("KeepScreenOn" , b).commit();
        // Broadcast the status
        Intent intent = new Intent("com.torlelor.nowsmsmodem");
        appContext.sendBroadcast(intent);
        // Manage the locks
        if (b) {
        	// We are enabling 'Keep screen on while plugged in'
        	// If we are already plugged in, acquire the new lock.
        	if (isPluggedIn(appContext) && screenWakeLock == null)
        		acquireLocks(); 
        } else {
        	// We are disabling 'Keep screen on' so release the existing lock, regardless
        	// of plugged in state.
    		try {
    			if (screenWakeLock != null) {
    				screenWakeLock.release();
    				screenWakeLock = null;
    			}
    		} catch (Exception exc){ /* ignore */ }        
        }
		return b;
	}

	/**
	 * Defaults to true when never set.
	 */
	public static Boolean isKeepScreenOn() {
        return appContext.getSharedPreferences(
        		"TorleLorModem", Context.MODE_PRIVATE).getBoolean("KeepScreenOn", true);
	}

	public Boolean setActive(Boolean b){
        // Write out the persistent data
        this.getApplicationContext().getSharedPreferences(
    			"TorleLorModem", Context.MODE_PRIVATE).edit().putBoolean("Active" , b).commit();
        // Broadcast the status
        Intent intent = new Intent("com.torlelor.nowsmsmodem");
        sendBroadcast(intent);
		return b;
	}
	
	public Boolean isActive(){
        return this.getApplicationContext().getSharedPreferences(
        		"TorleLorModem", Context.MODE_PRIVATE).getBoolean("Active", false);
	}
	
	/**
	 * Seconds. An unset value or 0 gives 600, and anything below 10 is raised to 10.
	 */
	public int getWatchdogInterval(){
        int i = this.getApplicationContext().getSharedPreferences(
        		"TorleLorModem", Context.MODE_PRIVATE).getInt("WatchdogInterval", 0);
        if (i == 0) i = 600;
        if (i < 10) i = 10;
		return i;
	}
	
	public String getRemoteServer() {
        return this.getApplicationContext().getSharedPreferences(
        		"TorleLorModem", Context.MODE_PRIVATE).getString("RemoteServer", "");
	}

	public String getCloudServer() {
        return this.getApplicationContext().getSharedPreferences(
        		"TorleLorModem", Context.MODE_PRIVATE).getString("CloudServer", "");
	}

	 public void scheduleWatchdog() {
		 // The handler is bound to the calling thread, so from onCreate the watchdog runs on the
		 // main thread. The first check comes after one second.
		 watchdogHandler = new Handler();
		 watchdog = new WatchdogTask(this, watchdogHandler);
		 watchdogHandler.postDelayed(watchdog, 1000);
	 }

	 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onCreate() {
		// Must be set first, because acquireLocks and the database use it.
		WebServerService.appContext = this;
        // Keep the WiFi connection alive.
        WebServerService.wifiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
        // This WiFi lock and the CPU wake lock are held for the whole life of the service and
        // released in onDestroy.
        wifiLock = WebServerService.wifiManager.createWifiLock("TorleLorModemWiFi");
        wifiLock.acquire();
        // Keep the CPU running.
        WebServerService.powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
        this.cpuWakeLock = WebServerService.powerManager.newWakeLock(
        		PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TorleLorModem");
        this.cpuWakeLock.acquire();
		if (isPluggedIn(this))
			acquireLocks();
		messageDb = new MessageDatabase(appContext);
		super.onCreate();
		//	Initialize the ModemConnector instance and start threads
		connector = new ModemConnector(this);
		connector.startThreads();
		//	Initialize the UdpDiscoveryThread instance and start it
		discovery = new UdpDiscoveryThread(this);
		discovery.startListening();
		//	Initialize the BroadcastReceiver for incoming SMSs and register it
		smsReceiver = new SmsReceiver();
		smsFilter = new IntentFilter();
		smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Priority 999 places this receiver ahead of lower-priority SMS receivers.
		smsFilter.setPriority(999);
		registerReceiver(smsReceiver, smsFilter);
		//	Initialize the BroadcastReceiver for incoming WAP Pushes and register it
		wapPushReceiver = new MmsPushReceiver();
		wapPushFilter = new IntentFilter();
		wapPushFilter.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
		try {
			// Only MMS notification pushes match this filter.
			wapPushFilter.addDataType("application/vnd.wap.mms-message");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
		wapPushFilter.setPriority(999);
		registerReceiver(wapPushReceiver, wapPushFilter);
        //	The service is running in the foreground
        Notification notification = new Notification(R.drawable.ic_launcher, "TorleLor Modem is active",
                System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, "TorleLor Modem",
                "Service Active", pendingIntent);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // Running in the foreground with a fixed notification id makes the system less likely to
        // kill the service.
        startForeground(1234, notification);
        //	Mark the service as active and start watchdog
        this.setActive(true);
        this.scheduleWatchdog();
	}

	
	@Override
	public void onDestroy() {
		//	Stop the watchdog, threads, listeners, etc.
		watchdogHandler.removeCallbacks(watchdog);
		connector.stopThreads();
		discovery.stopListening();
		unregisterReceiver(smsReceiver);
		unregisterReceiver(wapPushReceiver);
		super.onDestroy();
		if (messageDb != null) {
			messageDb.close();
		}
		messageDb = null;
		// Release the locks.
		this.cpuWakeLock.release();
		this.wifiLock.release();
		releaseLocks();
        stopForeground(true);
        //  Mark the service as inactive
        this.setActive(false);
	}
	
	
	/**
	 * The intent is not read, so the null intent of a sticky restart is harmless.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//	Have Android restart this service if it gets killed
    	return START_STICKY;
    }

}
