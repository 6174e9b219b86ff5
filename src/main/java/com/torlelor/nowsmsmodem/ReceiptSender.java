package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts one delivery receipt to the server and queues it in the database for retry when the post
 * fails.
 */
public class ReceiptSender implements Runnable {
	
	//	========================================================
	//	Declare any member variables
	//	========================================================
	
	final SmsMmsRequestHandler device;
	private String host;
	private String messageId;
	private String receiptKey;

	
	//	========================================================
	//	Constructor
	//	========================================================
	
	public ReceiptSender(
			SmsMmsRequestHandler device,
			String host,
			String messageId,
			String receiptKey){
	
		this.device = device;
		this.host = host;
		this.messageId = messageId;
		this.receiptKey = receiptKey;
	}
	
	
	//	========================================================
	//	The run method
	//	========================================================
	
	public void run(){

		boolean success = false;

		//	Create a client object for the POST
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;
	
		//	Set the URL; this creates the HttpPost object
		String theUrl = "http://" + host + "/InboundSMS/TorleLorModem";
		HttpPost httpRequest = new HttpPost(theUrl);
    	httpRequest.setHeader("X-TorleLor-DeviceID", device.getDeviceId());
    	httpRequest.setHeader("X-TorleLor-DeviceName", device.getDeviceName());
    	httpRequest.setHeader("User-Agent", "TorleLor Modem");
    	httpRequest.setHeader("Connection", "close");
    	
    	byte[] scramble1 = null;
    	byte[] scramble2 = null;
    	byte[] scramble3 = null;
    	// Keys are derived from the device ID and name. If derivation fails or a key is short, all
    	// three stay null and scramble then leaves the body unscrambled.
    	try {
			scramble1 = ByteScrambler.hmacMd5(device.getDeviceId(), device.getDeviceName());
			scramble2 = ByteScrambler.hmacMd5(device.getDeviceName(), device.getDeviceId());
			scramble3 = ByteScrambler.hmacMd5(device.getDeviceId(), device.getDeviceId());
			if (scramble1.length < 16 || scramble2.length < 16 || scramble3.length < 16) {
				scramble1 = null;
				scramble2 = null;
				scramble3 = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			scramble1 = null;
			scramble2 = null;
			scramble3 = null;
		}

    	//	Prepare the name/value pairs that will form the message body
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
    	nvps.add(new BasicNameValuePair("ReceiptMessageID", this.messageId));
    	// receiptKey is sent as a field name with the value Yes, and it is stored as the status if
    	// a retry is needed.
    	nvps.add(new BasicNameValuePair(this.receiptKey, "Yes"));

    	// If encoding fails, no entity is set and the POST goes out with an empty body.
    	try {
    		//  Encode as application/x-www-form-urlencoded
    	    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
    		//  Convert to byte array
    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		entity.writeTo(baos);
    		byte[] payload = baos.toByteArray();
    		//	Scramble the byte array
    		ByteScrambler.scramble(payload, scramble1, scramble2, scramble3);
    		//	Send the byte array
    		ByteArrayEntity bentity = new ByteArrayEntity(payload);
    		httpRequest.setEntity(bentity);
    		baos.close();
			//  The body is a scrambled binary stream, so it gets its own Content-Type.
    		httpRequest.setHeader("Content-Type", "application/x-torlelor-inboundmessage-sms");
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	

        ConnectivityManager connectivityManager = (ConnectivityManager) device.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
        	//	Send the HTTP POST request and get the result as a HttpResponse
			httpResponse = httpClient.execute(httpRequest);
			//	Return a status based on the HttpResponse result code
			success = (httpResponse.getStatusLine().getStatusCode() == 200);
			// Consuming the body lets the client release the connection.
			if (httpResponse.getEntity() != null)
				httpResponse.getEntity().consumeContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Any status other than 200, and any exception, counts as failure.
        if (!success) {
        	//	To ensure reliable delivery, failed receipt messages are placed
        	//	into the message queue, to be retried in the future. To achieve
        	//	that, we get a database connection.
    		ReceivedMessage rMessage = new ReceivedMessage();
    		// A retry row holds only the receipt id and status; the message columns stay null.
    		rMessage.setReceiptMessageId(this.messageId);
    		rMessage.setReceiptMessageStatus(this.receiptKey);
        	MessageDatabase db = new MessageDatabase(device.getContext());
    		//	Insert the entry into the table: a cached one would end with this object
    		db.insert(rMessage);
        	//	Close the database connection
        	db.close();
        } else {
	        //	Signal the poster thread to retry the message queue sooner rather than later
	        if (ModemConnector.posterThread != null)
	        	ModemConnector.posterThread.interrupt();
        }

	}

}
