/*
 * Receives the sent-status broadcast for an outgoing SMS and records its result code in the
 * handler's sendResult. It logs which SmsManager error the code names, then notifies the handler's
 * lock so that a thread waiting on it can read sendResult.
 */
package com.torlelor.nowsmsmodem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

class SentStatusReceiver extends BroadcastReceiver
{
  final SmsMmsRequestHandler sender;

  SentStatusReceiver(SmsMmsRequestHandler sender)
  {
    this.sender = sender;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String id = intent.getStringExtra("id");
    if (id != null && !id.equals(""))
    {
      int resultCode = getResultCode();
      // Written before the notify below, so a waiter woken by it sees this code. It is left
      // unchanged when id is missing or empty.
      this.sender.sendResult = resultCode;
      switch (resultCode)
      {
        case Activity.RESULT_OK:
          Log.i(this.sender.tag, "Sent callback for " + id);
          break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
          Log.i(this.sender.tag, "ERROR_GENERIC_FAILURE - NOT Sent callback for " + id);
          break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
          Log.i(this.sender.tag, "ERROR_RADIO_OFF - NOT Sent callback for " + id);
          break;
        case SmsManager.RESULT_ERROR_NULL_PDU:
          Log.i(this.sender.tag, "ERROR_NULL_PDU - NOT Sent callback for " + id);
          break;
        case SmsManager.RESULT_ERROR_NO_SERVICE:
          Log.i(this.sender.tag, "ERROR_NO_SERVICE - NOT Sent callback for " + id);
          break;
        default:
          Log.i(this.sender.tag, "ERROR_UNKNOWN - NOT Sent callback for " + id);
          break;
      }
    }
    try
    {
      // The notify happens even for a broadcast without an id. It wakes at most one waiting
      // thread, and it needs the monitor held or it throws.
      synchronized (this.sender.lock)
      {
        this.sender.lock.notify();
      }
    }
    catch (Exception e)
    {
    }
  }
}
