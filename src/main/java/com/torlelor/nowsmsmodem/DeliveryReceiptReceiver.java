/*
 * Handles the result broadcast for one sent message: it reads the id, ip and port extras, starts a
 * ReceiptSender thread tagged ReceiptDelivered or ReceiptFailed toward ip:port, and then
 * unregisters itself from the handler's context.
 */
package com.torlelor.nowsmsmodem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DeliveryReceiptReceiver extends BroadcastReceiver
{
  final SmsMmsRequestHandler sender;

  DeliveryReceiptReceiver(SmsMmsRequestHandler sender)
  {
    this.sender = sender;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String id = intent.getStringExtra("id");
    if (id != null && !id.equals(""))
    {
      switch (getResultCode())
      {
        // RESULT_OK means the message was delivered. Any other code is reported
        // as failed.
        case Activity.RESULT_OK:
        {
          Log.i(this.sender.tag, "Delivered callback for " + id);
          // The port defaults to 8990 when the extra is absent. A missing ip extra puts the text
          // null into the target string.
          ReceiptSender receiptSender = new ReceiptSender(this.sender, intent.getStringExtra("ip") + ":" + Integer.toString(intent.getIntExtra("port", 8990)), id, "ReceiptDelivered");
          // A separate thread is used because onReceive runs on the app's main thread.
          new Thread(receiptSender).start();
          break;
        }
        default:
        {
          Log.i(this.sender.tag, "NOT Delivered callback for " + id);
          ReceiptSender receiptSender = new ReceiptSender(this.sender, intent.getStringExtra("ip") + ":" + Integer.toString(intent.getIntExtra("port", 8990)), id, "ReceiptFailed");
          new Thread(receiptSender).start();
          break;
        }
      }
    }
    // Runs even when id is missing or empty. An exception from unregistering, such as when the
    // receiver is already unregistered, is swallowed.
    try
    {
      this.sender.context.unregisterReceiver(this);
    }
    catch (Exception e)
    {
    }
  }
}
