/*
 * Keeps a reverse connection from the device to a configured remote or cloud server while
 * ModemConnector.running is set, and serves that server's HTTP requests over it. Each pass of the
 * outer loop opens a TCP socket, either direct to host:port or to the cloud relay after
 * connectToCloud. It then sends a plain % byte, upgrades to TLS and exchanges two header rounds
 * that prove knowledge of the secret. On 100 Continue it hands the TLS socket to the shared
 * httpService until that fails. Failures raise retries, which sets a sleep of up to 60 s before
 * the next pass, while sessionActive and status broadcasts report progress.
 */
package com.torlelor.nowsmsmodem;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;

public class PhoneHomeLoop
  implements Runnable
{
  final ModemConnector service;

  public PhoneHomeLoop(ModemConnector service)
  {
    this.service = service;
  }

  @Override
  public void run()
  {
    Log.d("phoneHome", "Enter");
    // Counts consecutive failed passes. It is reset to 0 only after the server accepts
    // authentication.
    int retries = 0;
    while (ModemConnector.running)
    {
      Socket socket = null;
      // back-off delay in seconds, capped at one minute
      int delay;
      // Computed from the count before this pass. For example, retries 5 gives a 5 s sleep after a
      // failure, retries 0 gives none, and 75 gives 60 s.
      if (retries > 60)
        delay = 60;
      else
        delay = retries;
      attempt:
      {
        // With neither server configured there is nothing to connect to, so the pass just waits 30
        // s and reads the settings again.
        if ((this.service.getRemoteServer().equals("")) && (this.service.getCloudServer().equals("")))
        {
          try
          {
            Thread.sleep(30000L);
          }
          catch (InterruptedException interrupted)
          {
          }
          break attempt;
        }
        Log.d("phoneHome", "Looping");
        Exception failure;
        // break failed jumps to the generic error handler after this block, carrying the exception
        // in failure. break attempt skips every handler and goes straight to the socket close at
        // the loop bottom.
        failed:
        {
          String secret;
          try
          {
            secret = this.service.getRemoteServerSecret();
            if (this.service.getCloudServer().equals(""))
            {
              String host = this.service.getRemoteServer();
              Log.d("phoneHome", host);
              int port = 0;
              // Splits an optional port off host. For example, myhost:9000 gives host myhost and
              // port 9000. A leading colon is not split. A bad port leaves 0, which becomes 8990
              // below, and host has already been replaced before parseInt can throw.
              if (host.indexOf(':') > 0)
              {
                try
                {
                  String[] parts = host.split(":");
                  host = parts[0];
                  port = Integer.parseInt(parts[1]);
                }
                catch (Exception parseError)
                {
                }
              }
              if (port == 0)
                port = 8990;
              InetAddress address = InetAddress.getByName(host);
              Log.d("phoneHome", "C: Connecting...");
              this.service.broadcastStatus("Connecting...");
              socket = new Socket(address, port);
            }
            else
            {
              // Escalating WiFi recovery after more than 20 cloud connect exceptions. At
              // failureCount 21, 26, 31 and so on the link is reassociated. At 30, 40 and so on
              // WiFi is switched off for 5 s and then back on.
              if (ModemConnector.failureCount > 20)
              {
                WifiManager wifiManager = (WifiManager)this.service.context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled())
                {
                  if (ModemConnector.failureCount % 5 == 1)
                  {
                    Log.i("phoneHome", "Reassociating WiFi");
                    wifiManager.reassociate();
                  }
                  if (ModemConnector.failureCount % 10 == 0)
                  {
                    Log.i("phoneHome", "Resetting WiFi");
                    wifiManager.setWifiEnabled(false);
                    try
                    {
                      Thread.sleep(5000L);
                    }
                    catch (InterruptedException interrupted)
                    {
                    }
                    wifiManager.setWifiEnabled(true);
                  }
                }
              }
              try
              {
                // The cloud relay is reached on port 8990. A non-null result from connectToCloud
                // is treated as an error text and shown as the status.
                socket = new Socket(this.service.resolveCloudServer(), 8990);
                socket.setTcpNoDelay(true);
                String cloudError = this.service.connectToCloud(socket);
                if (cloudError != null)
                {
                  retries++;
                  ModemConnector.sessionActive = false;
                  this.service.broadcastStatus(cloudError);
                  Log.d("phoneHome", cloudError);
                  try
                  {
                    Thread.sleep(delay * 1000);
                  }
                  catch (InterruptedException interrupted)
                  {
                  }
                  if (socket != null)
                    socket.close();
                  // continue goes straight to the next loop pass, so it skips the socket close and
                  // sessionActive reset at the bottom of the loop. The socket is closed here for
                  // that reason.
                  continue;
                }
              }
              catch (Exception connectError)
              {
                // Only exceptions on the cloud path raise failureCount, which drives the WiFi
                // recovery above. An error text returned by connectToCloud does not raise it.
                ModemConnector.failureCount++;
                retries++;
                ModemConnector.sessionActive = false;
                this.service.broadcastStatus("ERROR - Cannot Connect to Cloud");
                Log.d("phoneHome", "ERROR - Cannot Connect to Cloud");
                try
                {
                  Thread.sleep(delay * 1000);
                }
                catch (InterruptedException interrupted)
                {
                }
                // This path also skips the bottom-of-loop close. If the Socket constructor
                // succeeded before a later step threw, the socket is closed here.
                try
                {
                  if (socket != null)
                    socket.close();
                }
                catch (Exception closeError)
                {
                }
                continue;
              }
              // Reached once the cloud link is set up, so the WiFi recovery counter starts over.
              ModemConnector.failureCount = 0;
            }
          }
          catch (Exception connectFailure)
          {
            // Any exception in the direct path, such as an unknown host or a refused connection,
            // or in reading the secret, is reported through the failed handler.
            failure = connectFailure;
            break failed;
          }
          sslError:
          {
            SSLSocket sslSocket;
            try
            {
              Log.d("phoneHome", "C: Authenticating...");
              Boolean useSsl = true;
              // The single % is written in plain text on the raw socket before the TLS handshake
              // starts on top of that same socket.
              PrintWriter plainWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
              plainWriter.print("%");
              plainWriter.flush();
              Log.d("phoneHome", "C: Negotiating...");
              sslSocket = null;
              if (useSsl)
              {
                try
                {
                  // The layered form of createSocket wraps the already connected socket. The host
                  // name and port given here do not open a new connection.
                  sslSocket = (SSLSocket)new ModemSocketFactory(this.service).createSocket(socket, "server", 8990, true);
                  sslSocket.startHandshake();
                  Log.d("phoneHome", "SSL OK");
                }
                catch (Exception handshakeError)
                {
                  handshakeError.printStackTrace();
                  useSsl = false;
                  this.service.errorCount++;
                  Log.d("phoneHome", "SSL Failure");
                }
              }
              else
              {
                sslSocket = null;
              }
              // A failed handshake leaves through break attempt. The raw socket is then closed at
              // the loop bottom with no sleep and no increase in retries. Only service.errorCount
              // grows.
              if (!useSsl)
                break attempt;
            }
            catch (Exception negotiateError)
            {
              // An exception while writing the % byte goes to the Connection ERROR handler that
              // follows the sslError block.
              break sslError;
            }
            try
            {
              PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sslSocket.getOutputStream())), true);
              String helloRequest = "GET /remotemodem HTTP/1.1\r\n" + "X-TorleLor-Device-ID: " + this.service.getDeviceId() + "\r\n";
              // The first round announces the device id and name. The line ending that println
              // adds after the final \r\n supplies the blank line that ends the header block.
              writer.println(helloRequest + "X-TorleLor-DeviceName: " + this.service.getDeviceName() + "\r\n");
              writer.flush();
              BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
              Boolean headersDone = false;
              // These defaults are kept when the server's reply lacks the matching headers, and
              // they are then echoed back unchanged.
              String token = "12345678901234567890123456789012";
              String tokenPrefix = "12345678901";
              String session = "12345678901234567890123456789012";
              String irc = "";
              // Reads reply headers up to the first empty line or the end of the stream. Each
              // value is the text between the first and second colon, trimmed.
              while (!headersDone)
              {
                String line = reader.readLine();
                if ((line != null) && (!line.equals("")))
                {
                  Log.d("phoneHome", "S: Received Message: '" + line + "'");
                  if (line.indexOf("403 Forbidden") >= 0)
                    continue;
                  if (line.indexOf("X-TorleLor-Token:") >= 0)
                  {
                    token = line.split(":")[1].trim();
                    // A token shorter than 11 characters makes substring throw. That exception
                    // lands in the sessionError handler and is reported as Connection FAILURE.
                    tokenPrefix = token.substring(0, 11);
                    continue;
                  }
                  if (line.indexOf("X-TorleLor-Session:") >= 0)
                  {
                    session = line.split(":")[1].trim();
                    continue;
                  }
                  if (line.indexOf("X-TorleLor-IRC:") >= 0)
                    irc = line.split(":")[1].trim();
                  continue;
                }
                headersDone = true;
              }
              Boolean ircMatches = true;
              // An IRC value from the server is stored the first time it is seen. Once a remote
              // IRC is stored, a different value ends the pass with a status message and no
              // authentication.
              if (!irc.equals(""))
              {
                if ((!this.service.getCloudServer().equals("")) && (this.service.getCloudServerIrc().equals("")))
                  this.service.setCloudServerIrc(irc);
                if (this.service.getRemoteServerIrc().equals(""))
                  this.service.setRemoteServerIrc(irc);
                else if (!irc.equals(this.service.getRemoteServerIrc()))
                  ircMatches = false;
              }
              if (!ircMatches)
              {
                retries++;
                ModemConnector.sessionActive = false;
                this.service.broadcastStatus("Server change - Edit Settings and Save to reconnect.");
                Thread.sleep(delay * 1000);
              }
              else
              {
                // answer the server's challenge token with hashes keyed on device id, name and secret
                String idNameHash = ModemConnector.hmacMd5Hex(ModemConnector.hmacMd5Hex(this.service.getDeviceId(), this.service.getDeviceName()), tokenPrefix);
                String nameIdHash = ModemConnector.hmacMd5Hex(tokenPrefix, ModemConnector.hmacMd5Hex(this.service.getDeviceName(), this.service.getDeviceId()));
                // authKey is the 11-character token prefix plus the first 21 characters of
                // idNameHash. idNameHash must therefore hold at least 21 characters, or the pass
                // fails as Connection FAILURE.
                String authKey = tokenPrefix + idNameHash.substring(0, 21);
                // The secret is used only here, joined to the token prefix. The result goes out as
                // X-TorleLor-Auth together with the token and the session value echoed back.
                String auth = ModemConnector.hmacMd5Hex(tokenPrefix + secret, authKey + nameIdHash);
                String request = "GET /remotemodem HTTP/1.1\r\n" + "X-TorleLor-Device-ID: " + this.service.getDeviceId() + "\r\n";
                request = request + "X-TorleLor-DeviceName: " + this.service.getDeviceName() + "\r\n";
                request = request + "X-TorleLor-Token: " + token + "\r\n";
                request = request + "X-TorleLor-Session: " + session + "\r\n";
                writer.println(request + "X-TorleLor-Auth: " + auth + "\r\n");
                writer.flush();
                Boolean replyDone = false;
                Boolean accepted = false;
                // Authentication succeeds only if some reply line before the first empty one
                // contains 100 Continue.
                while (!replyDone)
                {
                  String line = reader.readLine();
                  if ((line != null) && (!line.equals("")))
                  {
                    Log.d("phoneHome", "S: Received Message: '" + line + "'");
                    if (line.indexOf("100 Continue") >= 0)
                      accepted = true;
                    continue;
                  }
                  replyDone = true;
                }
                if (accepted)
                {
                  retries = 0;
                  // sessionActive is true only while an authenticated session is being served.
                  // Every exit path sets it back to false.
                  ModemConnector.sessionActive = true;
                  this.service.broadcastStatus("Connected");
                  Log.d("phoneHome", "C: Connected.");
                  DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
                  // Reads block at most 300030 ms. An idle link therefore throws out of the
                  // request loop after about five minutes, and the pass reconnects.
                  sslSocket.setSoTimeout(300030);
                  connection.bind(sslSocket, new BasicHttpParams());
                  connection.setSocketTimeout(300030);
                  ModemConnector.remoteConnected = true;
                  try
                  {
                    // Serves one request per iteration on the shared httpService and httpContext.
                    // activeConnection is non-null while a request is being handled, and
                    // lastAccessTime marks each completed one. Any exception, including a read
                    // timeout, ends the session.
                    while (ModemConnector.running)
                    {
                      ModemConnector.activeConnection = connection;
                      Log.d("phoneHome", "S: Waiting");
                      this.service.httpService.handleRequest(connection, this.service.httpContext);
                      ModemConnector.lastAccessTime = System.currentTimeMillis();
                      ModemConnector.activeConnection = null;
                    }
                  }
                  catch (Exception requestError)
                  {
                  }
                  ModemConnector.sessionActive = false;
                  // When running has been cleared, the session ended because of shutdown, so no
                  // retry status is shown.
                  if (ModemConnector.running)
                    this.service.broadcastStatus("Disconnected, retry pending");
                  Log.d("phoneHome", "connection closed");
                  connection.shutdown();
                }
                else
                {
                  // A rejected authentication counts as a failure and waits the back-off delay
                  // before the next pass.
                  retries++;
                  try
                  {
                    ModemConnector.sessionActive = false;
                    if (ModemConnector.running)
                      this.service.broadcastStatus("ERROR - Invalid device name or secret");
                    Thread.sleep(delay * 1000);
                  }
                  catch (InterruptedException interrupted)
                  {
                  }
                }
              }
            }
            catch (Exception sessionError)
            {
              // Errors during the header exchange or session setup end up here, including a
              // substring on a short token or a short idNameHash.
              retries++;
              try
              {
                ModemConnector.sessionActive = false;
                if (ModemConnector.running)
                  this.service.broadcastStatus("Connection FAILURE");
                Log.d("phoneHome", "connection handshake failure");
                try
                {
                  Thread.sleep(delay * 1000);
                }
                catch (InterruptedException interrupted)
                {
                }
              }
              catch (Exception reportError)
              {
                break sslError;
              }
            }
            try
            {
              // Every path through the header exchange reaches this close. The following break
              // attempt also closes the raw socket at the loop bottom.
              sslSocket.close();
            }
            catch (Exception closeError)
            {
            }
            break attempt;
          }
          // Reached by break sslError: either an exception before the TLS handshake, or an
          // exception while reporting a session failure.
          retries++;
          try
          {
            ModemConnector.sessionActive = false;
            if (ModemConnector.running)
              this.service.broadcastStatus("Connection ERROR");
            Log.d("phoneHome", "S: Error");
            try
            {
              Thread.sleep(delay * 1000);
            }
            catch (InterruptedException interrupted)
            {
            }
            break attempt;
          }
          catch (Exception reportError)
          {
            failure = reportError;
          }
        }
        // Reached by break failed. failure holds the exception, which is logged with its stack
        // trace.
        retries++;
        ModemConnector.sessionActive = false;
        if (ModemConnector.running)
          this.service.broadcastStatus("Connection ERROR");
        Log.d("phoneHome", "C: Error", failure);
        try
        {
          Thread.sleep(delay * 1000);
        }
        catch (InterruptedException interrupted)
        {
        }
      }
      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (Exception closeError)
        {
        }
      }
      ModemConnector.sessionActive = false;
    }
    // errorCount, which handshake failures raise, is cleared once the loop exits because running
    // was cleared.
    this.service.errorCount = 0;
    Log.d("phoneHome", "Exit");
  }
}
