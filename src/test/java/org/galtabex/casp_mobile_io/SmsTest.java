/*
 * Checks SMS permission requests, the queue that ReadSms empties, and sending through SmsManager.
 * setUp drains the queue first so each test sees only its own messages. Received broadcasts are
 * delivered by idling the main looper, and each queued message is read once as a '#'-separated
 * line.
 */
package org.galtabex.casp_mobile_io;

import static org.galtabex.casp_mobile_io.CaspMobileIOExample.smsReceived;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

  private static final String[] SMS_PERMISSIONS =
    {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS};
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Reads until ReadSms returns 0 or less, which empties the queue.
    while (CaspSmsSendRecv.ReadSms(new byte[256], 256) > 0) { }
  }

  /**
   * Uses the byte count ReadSms returns as the string length.
   */
  private static String read(int len) {
    byte[] buf = new byte[len];
    return new String(buf, 0, CaspSmsSendRecv.ReadSms(buf, len));
  }

  @Test
  public void setSmsPermissionsAsksForTheMissingOnes() {
    // Each permission is denied alone in turn, and only that one is requested, with request code
    // 123.
    for (String missing : SMS_PERMISSIONS) {
      ShadowActivity activity = shadowOf(Robolectric.buildActivity(CaspMobileIO.class).setup().get());
      shadowOf(app).grantPermissions(SMS_PERMISSIONS);
      shadowOf(app).denyPermissions(missing);
      CaspMobileIO.SetSmsPermissions();
      assertArrayEquals(new String[]{missing}, activity.getLastRequestedPermission().requestedPermissions);
      assertEquals(123, activity.getLastRequestedPermission().requestCode);
    }
    // With all three denied, all are requested, in the order READ_SMS, RECEIVE_SMS, SEND_SMS.
    ShadowActivity activity = shadowOf(Robolectric.buildActivity(CaspMobileIO.class).setup().get());
    shadowOf(app).denyPermissions(SMS_PERMISSIONS);
    CaspMobileIO.SetSmsPermissions();
    assertArrayEquals(SMS_PERMISSIONS, activity.getLastRequestedPermission().requestedPermissions);

    // With all three granted, no request is made at all.
    activity = shadowOf(Robolectric.buildActivity(CaspMobileIO.class).setup().get());
    shadowOf(app).grantPermissions(SMS_PERMISSIONS);
    CaspMobileIO.SetSmsPermissions();
    assertNull(activity.getLastRequestedPermission());
  }

  @Test
  public void receivedSmsIsQueuedForReadSms() {
    Intent sms = smsReceived();
    app.sendBroadcast(sms);
    ShadowLooper.idleMainLooper();
    // The line is slot, subscription, sender, a signed integer and the body, joined by '#'.
    // Reading it removes it, so the next read is empty.
    assertTrue(read(256).matches("0#1#\\+15551234567#-?\\d+#hi"));
    assertEquals("", read(256));

    app.sendBroadcast(sms);
    ShadowLooper.idleMainLooper();
    // A 5-byte buffer gets only the first 5 bytes, "0#1#+". The rest of that message is dropped,
    // not left for the next read.
    assertEquals("0#1#+", read(5));
    assertEquals("", read(256));

    // The same extras under another action are ignored, so nothing is queued.
    new CaspSmsSendRecv().onReceive(app, new Intent("other.ACTION").putExtras(sms));
    assertEquals("", read(256));
  }

  @Test
  public void sendSmsHandsNumberAndTextToSmsManager() {
    byte[] number = "+15551234567".getBytes();
    byte[] text = "hello".getBytes();
    // The text goes through the SmsManager of subscription 1, and subscription 2's manager sends
    // nothing.
    assertTrue(CaspSmsSendRecv.SendSms(0, 1, number, number.length, text, text.length));
    ShadowSmsManager.TextSmsParams sent =
      shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams();
    assertEquals("+15551234567", sent.getDestinationAddress());
    assertEquals("hello", sent.getText());
    assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams());

    // 200 characters are sent as a multipart message, and the parts join back to the original
    // text.
    byte[] longText = new String(new char[200]).replace('\0', 'a').getBytes();
    assertTrue(CaspSmsSendRecv.SendSms(0, 1, number, number.length, longText, longText.length));
    ShadowSmsManager.TextMultipartParams parts =
      shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
    assertEquals(new String(longText), String.join("", parts.getParts()));

    // A number length of 0 makes SendSms return false.
    assertFalse(CaspSmsSendRecv.SendSms(0, 1, number, 0, text, text.length));
  }
}
