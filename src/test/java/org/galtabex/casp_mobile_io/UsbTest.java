/*
 * Checks CaspMobileIO's static USB calls over Robolectric's shadow UsbManager and the CDC-ACM
 * device built by CaspMobileIOExample.usbDevice. Each test adds a device, with or without
 * permission, then selects it by vendor and product id before UsbOpenDevice. The opened connection
 * is reached through reflection to feed and read the device's side of the line. tearDown closes
 * the device so the open state does not carry into the next test.
 */
package org.galtabex.casp_mobile_io;

import static org.galtabex.casp_mobile_io.CaspMobileIOExample.usbConnection;
import static org.galtabex.casp_mobile_io.CaspMobileIOExample.usbDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

  private static final int VID = 0x2341, PID = 0x0043;
  private ShadowUsbManager usb;

  @Before
  public void setUp() {
    Robolectric.buildActivity(CaspMobileIO.class).setup();
    usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
  }

  @After
  public void tearDown() {
    CaspMobileIO.UsbCloseDevice();
  }

  @Test
  public void listGivesCountAndIdsByIndex() {
    // The final true gives the app permission for the device.
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", VID, PID, UsbConstants.USB_CLASS_CDC_DATA), true);
    assertEquals(1, CaspMobileIO.UsbGetDeviceCount());
    assertEquals(VID, CaspMobileIO.UsbGetDeviceID(0, false));
    assertEquals(PID, CaspMobileIO.UsbGetDeviceID(0, true));
    // Index 1 is past the single device and gives 0.
    assertEquals(0, CaspMobileIO.UsbGetDeviceID(1, true));
  }

  @Test
  public void serialLinkSendsReceivesAndCloses() throws Exception {
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", VID, PID, UsbConstants.USB_CLASS_CDC_DATA), true);
    CaspMobileIO.UsbSetSelectedDeviceID(VID, PID);
    CaspMobileIO.UsbOpenDevice(115200, 0, 0);
    assertTrue(CaspMobileIO.UsbIsDeviceOpen());
    CaspMobileIO.UsbSetDTR(true);
    CaspMobileIO.UsbSetRTS(true);

    assertEquals(4, CaspMobileIO.UsbSendData("ping".getBytes(), 100));
    byte[] sent = new byte[4];
    // What UsbSendData wrote through the bulk OUT endpoint is read back from the connection's
    // shadow.
    shadowOf(usbConnection()).readOutgoingData(sent);
    assertEquals("ping", new String(sent));

    shadowOf(usbConnection()).writeIncomingData("pong".getBytes());
    byte[] recv = new byte[4];
    assertEquals(4, CaspMobileIO.UsbRecvData(recv, 100));
    assertEquals("pong", new String(recv));

    CaspMobileIO.UsbCloseDevice();
    assertFalse(CaspMobileIO.UsbIsDeviceOpen());
  }

  @Test
  public void openWithoutPermissionOrCdcPairStaysClosed() {
    // Without permission the open leaves the device closed. The check that follows finds that a
    // broadcast PendingIntent with the USB_PERMISSION action was created, since FLAG_NO_CREATE
    // gives null when none exists.
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", VID, PID, UsbConstants.USB_CLASS_CDC_DATA), false);
    CaspMobileIO.UsbSetSelectedDeviceID(VID, PID);
    CaspMobileIO.UsbOpenDevice(9600, 0, 0);
    assertFalse(CaspMobileIO.UsbIsDeviceOpen());
    assertNotNull(PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
      new Intent("org.galtabex.casp_mobile_io.CaspMobileIO.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE));

    // bulk endpoints on a vendor-specific interface: no CDC data interface
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", VID, PID + 1, UsbConstants.USB_CLASS_VENDOR_SPEC), true);
    // This device has permission, but its data interface is vendor-specific, so the open still
    // fails.
    CaspMobileIO.UsbSetSelectedDeviceID(VID, PID + 1);
    CaspMobileIO.UsbOpenDevice(9600, 0, 0);
    assertFalse(CaspMobileIO.UsbIsDeviceOpen());

    // With nothing open, USB send and receive give -1, unlike Bluetooth's 0.
    assertEquals(-1, CaspMobileIO.UsbSendData("ping".getBytes(), 100));
    assertEquals(-1, CaspMobileIO.UsbRecvData(new byte[4], 100));
  }
}
