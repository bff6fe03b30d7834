/*
 * Receives SMS broadcasts and turns each message into a '#'-separated text record queued in a
 * static list. ReadSms hands out and removes these records oldest first. SendSms sends text
 * through the SmsManager of a given subscription.
 */
package org.galtabex.casp_mobile_io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

public class CaspSmsSendRecv extends BroadcastReceiver {

  private static CaspSmsSendRecv m_instance = null;
  private static Context m_sms_recv_context = null;
  private static CaspMobileIO m_mio = null;
  /**
   * onReceive appends records and ReadSms removes them from the front.
   */
  private static LinkedList<String> m_smsa = new LinkedList<>();

  public CaspSmsSendRecv() {
    super();
    m_instance = this;
    Log.d("CASP CaspSmsSendRecv", "Constructor called.");
  }

  /**
   * Copies one record as one byte per char and stops at msg_len. The whole record is dequeued even
   * if it was cut short, and no terminator is written. Returns 0 when the queue is empty.
   */
  public static int ReadSms(byte[] msg, int msg_len) {
    int read_n = 0;
    if (!m_smsa.isEmpty()) {
      String smsm = m_smsa.removeFirst();
      for (int i = 0; i < smsm.length(); i++) {
        msg[read_n++] = (byte) smsm.charAt(i);
        if (read_n == msg_len)
          break;
      }
    }
    return read_n;
  }

  /**
   * Both byte arrays are decoded as UTF-8 up to the given lengths. Returns true once the message
   * is handed to SmsManager, not when it is delivered; false for a null manager or any exception.
   */
  public static boolean SendSms(int sim_slot_idx, int subscription_id, byte[] dst_number, int dst_number_len,
                                byte[] msg, int msg_len) {
    String dst = new String(dst_number, 0, dst_number_len, StandardCharsets.UTF_8);
    String smsbuffer = new String(msg, 0, msg_len, StandardCharsets.UTF_8);
    try {
      SmsManager smgr = SmsManager.getSmsManagerForSubscriptionId(subscription_id);
      if (null == smgr) {
        Log.d("CASP", "SendSms: smsManager=null");
        return false;
      }
      ArrayList<String> parts = smgr.divideMessage(smsbuffer);
      // Text longer than one SMS is split by divideMessage and sent as a multipart message.
      if (parts.size() > 1)
        smgr.sendMultipartTextMessage(dst, null, parts, null, null);
      else
        smgr.sendTextMessage(dst, null, smsbuffer, null, null);
      return true;
    } catch (Exception e) { }
    return false;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action is ignored.
    if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
      return;
    m_sms_recv_context = context;
    String strMessage = "";
    Bundle bundle = intent.getExtras();
    SmsMessage[] msgs;
    if (bundle != null) {
      // retrieve PDUs from system
      Object[] pdus = (Object[]) bundle.get("pdus");
      if (pdus != null) {
        msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < msgs.length; i++) {
           int sim_slot = bundle.getInt("slot", -1);
           int sms_sub = bundle.getInt("subscription", -1);
           String format = bundle.getString("format");
           msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
           // The record is slot#subscription#sender#age#body, where age is milliseconds since the
           // message's timestamp. For example, slot 0, subscription 1, sender 12345, 2500 ms and
           // "hi" give "0#1#12345#2500#hi". A missing slot or subscription extra shows as -1.
           strMessage = String.valueOf(sim_slot);
           strMessage += "#"+String.valueOf(sms_sub);
           strMessage += "#"+msgs[i].getOriginatingAddress();
           strMessage += "#"+Long.toString(System.currentTimeMillis() - msgs[i].getTimestampMillis());
           strMessage += "#"+msgs[i].getMessageBody();
          m_smsa.addLast(strMessage);
        }
      }
    }
  }
}
