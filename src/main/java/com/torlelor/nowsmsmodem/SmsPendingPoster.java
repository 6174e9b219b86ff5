/*
 * Drains received messages queued in WebServerService.messageDb while ModemConnector.running is
 * set. For each message it makes or reuses a connection to the cloud relay, the remote tunnel or a
 * local receiver. It posts the message as a URL-encoded form scrambled with keys derived from the
 * device id and name, and deletes it only after a 200 reply. A failed post keeps the message,
 * drops the connection and retries after half a second. Between passes the loop sleeps, and for an
 * open tunnel it sends a keep-alive to decide whether to keep the connection. socket and sslSocket
 * persist across passes and are closed on exit.
 */
package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;

public class SmsPendingPoster
implements Runnable
{
    final ModemConnector service;

    public SmsPendingPoster(ModemConnector service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // Chooses the sleep after a pass. true, set after a failed post, gives 500 ms. Otherwise
        // the sleep is 150 s with an open tunnel or 60 s without one.
        boolean retrySoon = false;
        Socket socket = null;
        Socket sslSocket = null;
        Log.d("smsPendingPost", "Enter");
        while (ModemConnector.running)
        {
            int postedCount = 0;
            // Posting needs at least one destination set and the message store created. Otherwise
            // the pass only sleeps.
            if ((!service.getSmsReceiveIp().equals("") || !service.getCloudServer().equals("") || !service.getRemoteServer().equals("")) && WebServerService.messageDb != null)
            {
                boolean keepPosting = true;
                while (keepPosting)
                {
                    // getFirst returns the next pending message. null means nothing is queued,
                    // which ends the drain and selects the long sleep.
                    ReceivedMessage message = WebServerService.messageDb.getFirst();
                    if (message == null)
                    {
                        retrySoon = false;
                        break;
                    }
                    // A new runner and client connection object is made for each message, but it
                    // is bound to the same socket for as long as that socket stays open.
                    HttpRequestRunner runner = new HttpRequestRunner();
                    // Host is only the HTTP Host header target; the bytes go over the socket bound
                    // below. Like the socket, it is the cloud server when one is set, otherwise
                    // getSmsReceiveIp().
                    HttpHost host = new HttpHost(service.getCloudServer().equals("") ? service.getSmsReceiveIp() : service.resolveCloudServer());
                    DefaultHttpClientConnection connection = new DefaultHttpClientConnection();
                    BasicHttpParams params = new BasicHttpParams();
                    HttpPost post = new HttpPost("/InboundSMS/TorleLorModem");
                    try
                    {
                        // The existing connection is reused across messages. A plain
                        // local-receiver connection leaves sslSocket null, so it is closed and
                        // reopened for every message.
                        if (socket == null || sslSocket == null)
                        {
                            Log.d("smsPendingPost", "Connecting...");
                            if (!service.getCloudServer().equals(""))
                            {
                                // Cloud path: the relay is reached on port 8990, and
                                // connectToCloud's result is ignored. connectToRemote returns the
                                // tunnel socket or null, and null also drops the raw socket.
                                socket = new Socket(service.resolveCloudServer(), 8990);
                                socket.setTcpNoDelay(true);
                                service.connectToCloud(socket);
                                sslSocket = service.connectToRemote(socket);
                                if (sslSocket == null)
                                {
                                    if (socket != null)
                                    {
                                        try
                                        {
                                            socket.close();
                                        }
                                        catch (IOException closeError)
                                        {
                                        }
                                    }
                                    socket = null;
                                }
                            }
                            else if (service.getRemoteServer().equals(""))
                            {
                                // Local receiver: a new plain socket is opened to the configured
                                // receive IP and port for each message, and the old one is closed
                                // first.
                                if (socket != null)
                                {
                                    try
                                    {
                                        socket.close();
                                    }
                                    catch (IOException closeError)
                                    {
                                    }
                                }
                                socket = new Socket(service.getSmsReceiveIp(), service.getSmsReceivePort());
                                socket.setTcpNoDelay(true);
                                sslSocket = null;
                            }
                            else
                            {
                                // A remote server set without a cloud server: the socket still
                                // goes to the receive IP and port, and is then wrapped by
                                // connectToRemote.
                                socket = new Socket(service.getSmsReceiveIp(), service.getSmsReceivePort());
                                socket.setTcpNoDelay(true);
                                sslSocket = service.connectToRemote(socket);
                                if (sslSocket == null)
                                {
                                    if (socket != null)
                                    {
                                        try
                                        {
                                            socket.close();
                                        }
                                        catch (IOException closeError)
                                        {
                                        }
                                    }
                                    socket = null;
                                }
                            }
                        }
                        // The tunnel is preferred over the raw socket. With both null, bind
                        // throws; the exception is printed here and the case is handled just
                        // below.
                        connection.bind(sslSocket != null ? sslSocket : socket, params);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // No connection: the loop waits 15 s and ends this drain. keepPosting false
                    // then sends the message to flushCached and sets retrySoon, so the next pass
                    // starts after 500 ms.
                    if (socket == null && sslSocket == null)
                    {
                        try
                        {
                            Thread.sleep(15000L);
                            keepPosting = false;
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            keepPosting = false;
                        }
                    }
                    else
                    {
                        byte[] key1;
                        byte[] key2;
                        byte[] key3;
                        try
                        {
                            // Three hmacMd5 keys built from ordered pairs of device id and name:
                            // (id, name), (name, id) and (id, id).
                            key1 = ByteScrambler.hmacMd5(service.getDeviceId(), service.getDeviceName());
                            key2 = ByteScrambler.hmacMd5(service.getDeviceName(), service.getDeviceId());
                            key3 = ByteScrambler.hmacMd5(service.getDeviceId(), service.getDeviceId());
                            // Keys shorter than 16 bytes are replaced by null. With null keys
                            // scramble leaves the body as it is.
                            if (key1.length < 16 || key2.length < 16 || key3.length < 16)
                            {
                                key3 = null;
                                key2 = null;
                                key1 = null;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            key3 = null;
                            key2 = null;
                            key1 = null;
                        }
                        // The identity headers travel as plain header text. Only the form body is
                        // scrambled.
                        post.setHeader("X-TorleLor-DeviceID", service.getDeviceId());
                        post.setHeader("X-TorleLor-DeviceName", service.getDeviceName());
                        post.setHeader("User-Agent", "TorleLor Modem");
                        Log.i("SmsPending", "Pending Message - " + message.getFrom() + ":" + (message.getText() != null ? message.getText() : "binary"));
                        // Fields: From; then Text for a text message, or Data with Binary=Yes for
                        // a binary one; then optional UDH and ReceiptMessageID. A status value S
                        // is sent as the field S=Yes.
                        List<BasicNameValuePair> list = new ArrayList<>(7);
                        if (message.getFrom() != null)
                            list.add(new BasicNameValuePair("From", message.getFrom()));
                        if (message.getText() != null)
                        {
                            list.add(new BasicNameValuePair("Text", message.getText()));
                        }
                        else if (message.getBody() != null)
                        {
                            list.add(new BasicNameValuePair("Data", message.getBody()));
                            list.add(new BasicNameValuePair("Binary", "Yes"));
                        }
                        if (message.getUdh() != null)
                            list.add(new BasicNameValuePair("UDH", message.getUdh()));
                        if (message.getReceiptMessageId() != null)
                            list.add(new BasicNameValuePair("ReceiptMessageID", message.getReceiptMessageId()));
                        if (message.getReceiptMessageStatus() != null)
                            list.add(new BasicNameValuePair(message.getReceiptMessageStatus(), "Yes"));
                        try
                        {
                            // If encoding or scrambling throws, no entity is set and the post
                            // still goes out with no body.
                            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            entity.writeTo(stream);
                            byte[] body = stream.toByteArray();
                            // the form body is encrypted in place before posting
                            ByteScrambler.scramble(body, key1, key2, key3);
                            post.setEntity(new ByteArrayEntity(body));
                            stream.close();
                            post.setHeader("Content-Type", "application/x-torlelor-inboundmessage-sms");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // On a direct connection to a local receiver, this asks for a route to
                        // that host on the WiFi network.
                        if (service.getRemoteServer().equals("") && service.getCloudServer().equals(""))
                        {
                            ((ConnectivityManager)service.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).requestRouteToHost(ConnectivityManager.TYPE_WIFI, SmsMmsRequestHandler.hostToIpInt(service.getSmsReceiveIp()));
                        }
                        // Starts as false so any exception during the send counts as a failure. Only a
                        // 200 status keeps the drain loop going.
                        keepPosting = false;
                        try
                        {
                            // Sends the request over the bound connection with host as the target.
                            // Any exception leaves keepPosting false, so it counts as a failed
                            // post.
                            HttpResponse response = runner.execute(post, host, connection);
                            if (response.getStatusLine().getStatusCode() == 200)
                            {
                                keepPosting = true;
                                postedCount++;
                            }
                            else
                            {
                                keepPosting = false;
                            }
                            // Reading the rest of the reply body leaves the connection ready for
                            // the next message.
                            if (response.getEntity() != null)
                                response.getEntity().consumeContent();
                        }
                        catch (ClientProtocolException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        catch (HttpException e)
                        {
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Success: the message is removed and the next one is fetched over the same
                    // connection.
                    if (keepPosting)
                    {
                        WebServerService.messageDb.delete(message);
                        retrySoon = false;
                        continue;
                    }
                    // Failure: the message stays stored and flushCached is called for it. The
                    // connection is closed so that the next pass reconnects, and the inner loop
                    // ends because keepPosting is false.
                    WebServerService.messageDb.flushCached(message);
                    if (socket != null || sslSocket != null)
                    {
                        Log.d("smsPendingPost", "Disconnecting");
                        if (sslSocket != null)
                        {
                            try
                            {
                                sslSocket.close();
                            }
                            catch (IOException closeError)
                            {
                            }
                        }
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch (IOException closeError)
                            {
                            }
                        }
                        sslSocket = null;
                        socket = null;
                    }
                    retrySoon = true;
                }
            }
            try
            {
                // For example, the sleep is 500 ms after a failure, 150000 ms with a tunnel open
                // and 60000 ms otherwise. An interrupt skips the keep-alive and starts the next
                // pass at once.
                Thread.sleep(retrySoon ? 500 : sslSocket != null ? 150000 : 60000);
                Boolean alive = false;
                if (sslSocket != null)
                {
                    try
                    {
                        PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sslSocket.getOutputStream())), true);
                        // Keep-alive probe on the tunnel. It counts as alive if a reply line
                        // before the first empty one contains 200 OK; any exception leaves alive
                        // false.
                        writer.println("GET /keepalive HTTP/1.1\r\n");
                        writer.flush();
                        Log.d("smsPendingPost", "C: Keep-alive...");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
                        Boolean replyDone = false;
                        while (!replyDone)
                        {
                            String line = reader.readLine();
                            if ((line != null) && (!line.equals("")))
                            {
                                if (line.indexOf("200 OK") >= 0)
                                    alive = true;
                                continue;
                            }
                            replyDone = true;
                        }
                    }
                    catch (Exception keepAliveError)
                    {
                    }
                }
                // Connections stay open only when the probe succeeded or none exist. A plain local
                // socket is never probed, so it is closed after each idle sleep.
                if (alive || socket == null && sslSocket == null)
                    continue;
                Log.d("smsPendingPost", "Disconnecting");
                if (sslSocket != null)
                {
                    try
                    {
                        sslSocket.close();
                    }
                    catch (IOException closeError)
                    {
                    }
                }
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException closeError)
                    {
                    }
                }
            }
            catch (InterruptedException e)
            {
                Log.d("smsPendingPost", "Woke up");
                continue;
            }
            // Reached after a failed probe. Clearing both references forces a reconnect for the
            // next message.
            sslSocket = null;
            socket = null;
        }
        // Final cleanup once running is cleared, closing the tunnel before the raw socket.
        if (socket != null || sslSocket != null)
        {
            Log.d("smsPendingPost", "Disconnecting");
            if (sslSocket != null)
            {
                try
                {
                    sslSocket.close();
                }
                catch (IOException closeError)
                {
                }
            }
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException closeError)
                {
                }
            }
        }
        // Cleared last, after both sockets have been closed.
        ModemConnector.posterThread = null;
        Log.d("smsPendingPost", "Exit");
    }

}
