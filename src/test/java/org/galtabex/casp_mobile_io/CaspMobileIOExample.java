/*
 * Runs the full sequence of calls that the native side makes, once, under Robolectric, and prints
 * each result instead of asserting it. The run first gives the shadow services a bonded device, a
 * GPS fix, an incoming SMS and a CDC-ACM USB device, then idles the main looper so they are
 * delivered. It then goes through toast, Bluetooth, USB, GPS and SMS in turn. USB needs
 * UsbSetSelectedDeviceID before UsbOpenDevice, and DTR/RTS only after the open. The other test
 * classes reuse the static helpers and constants here.
 */
package org.galtabex.casp_mobile_io;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android launches CaspMobileIO (here under Robolectric), the host's devices are given to
 * Robolectric, and the calls that the app's native side makes are made, each result printed.
 * Run with: mvn -q test -Dtest=CaspMobileIOExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaspMobileIOExample {

  /**
   * The other tests turn this into a UUID with UUID.fromString and pass its bytes to
   * BtConnectDevice, so it must stay in that form.
   */
  static final String SPP = "00001101-0000-1000-8000-00805f9b34fb";
  // GSM SMS-DELIVER: "hi" from +15551234567
  static final String PDU = "00040B915155214365F700006221712210000002E834";

  // a CDC-ACM device: a communication interface, then a data interface of the given class
  static UsbDevice usbDevice(String name, int vid, int pid, int dataClass) {
    // The communication interface has id 0. UsbSerialDevice takes the id of the first
    // USB_CLASS_COMM interface as the target of its line coding and control line requests.
    UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
    // The 0x80 bit of the address marks an IN endpoint. This interrupt endpoint is not bulk, so
    // the data interface search ignores it.
    comm.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
    // With USB_CLASS_CDC_DATA, UsbSerialDevice.findDataInterface accepts this interface. With any
    // other class, such as USB_CLASS_VENDOR_SPEC in UsbTest, it finds none and no serial device
    // can be opened.
    UsbInterface data = new UsbInterface(1, 0, "data", dataClass, 0, 0);
    // One bulk IN (0x81) and one bulk OUT (0x02) endpoint are both required by findDataInterface.
    // Dropping either makes the device unsupported.
    data.setEndpoints(new UsbEndpoint[]{
      new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
      new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
    config.setInterfaces(new UsbInterface[]{comm, data});
    // The serial reader hands back the same serial string the builder got.
    return new UsbDevice.Builder(name, vid, pid, 2, 0, 0, "maker", "serial", "1.0",
      new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
      .build(new IUsbSerialReader.Stub() {
        @Override
        public String getSerial(String packageName) {
          return "0001";
        }
      });
  }

  // the connection that UsbOpenDevice opened, where the device's side of the line is fed and read
  static UsbDeviceConnection usbConnection() throws ReflectiveOperationException {
    // Reads the private static field by name. Renaming it in CaspMobileIO breaks UsbTest as well.
    // get(null) works only because the field is static, and it gives the connection only after
    // UsbOpenDevice has set it.
    Field f = CaspMobileIO.class.getDeclaredField("m_usbDeviceConnection");
    f.setAccessible(true);
    return (UsbDeviceConnection) f.get(null);
  }

  static Intent smsReceived() {
    // Two hex characters make one byte, so the 44-character PDU becomes 22 bytes.
    byte[] pdu = new byte[PDU.length() / 2];
    for (int i = 0; i < pdu.length; i++)
      pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
    // The slot 0 and subscription 1 extras are what SmsTest expects ReadSms to report as the
    // leading "0#1#".
    return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu})
      .putExtra("format", "3gpp").putExtra("slot", 0).putExtra("subscription", 1);
  }

  /**
   * Clamps a negative length to 0, so a -1 read result or a missing 0 terminator (indexOf gives
   * -1) prints an empty string instead of throwing.
   */
  static String text(byte[] buf, int len) {
    return new String(buf, 0, Math.max(len, 0));
  }

  @Test
  public void run() throws Exception {
    // Kept so the permission request made by SetSmsPermissions can be read from its shadow later.
    CaspMobileIO activity = Robolectric.buildActivity(CaspMobileIO.class).setup().get();
    Application app = RuntimeEnvironment.getApplication();

    // the host's part: a paired device, a location fix, an incoming SMS and a USB serial device
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice hc05 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(hc05).setName("HC-05");
    shadowOf(adapter).setBondedDevices(Collections.singleton(hc05));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.2082); fix.setLongitude(16.3738); fix.setAltitude(171); fix.setAccuracy(5);
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    // The broadcast is only queued here. The idle below delivers it to the SMS receiver.
    app.sendBroadcast(smsReceived());
    shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(
      usbDevice("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_CDC_DATA), true);
    // Runs pending main-looper work, so the SMS and USB additions are handled before the native
    // calls start.
    ShadowLooper.idleMainLooper();

    // the native side's calls
    CaspMobileIO.ShowToast("hello from native".getBytes(), Toast.LENGTH_SHORT);
    // The toast goes through the main looper, so it is idled again before the latest toast is
    // read.
    ShadowLooper.idleMainLooper();
    System.out.println("ShowToast -> " + ShadowToast.getTextOfLatestToast());

    System.out.println("BtGetDeviceCount -> " + CaspMobileIO.BtGetDeviceCount());
    byte[] name = new byte[32];
    CaspMobileIO.BtGetDeviceName(name, 0);
    System.out.println("BtGetDeviceName(0) -> " + text(name, new String(name).indexOf(0)));
    System.out.println("BtConnectDevice -> " + CaspMobileIO.BtConnectDevice("HC-05".getBytes(), SPP.getBytes()));
    System.out.println("BtIsDeviceOpen -> " + CaspMobileIO.BtIsDeviceOpen());
    System.out.println("BtSendData(ping) -> " + CaspMobileIO.BtSendData("ping".getBytes()));
    // The same socket the link holds, per the shadow. Feeding it gives BtRecvData something to
    // return.
    BluetoothSocket socket = hc05.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
    shadowOf(socket).getInputStreamFeeder().write("pong".getBytes());
    byte[] bt = new byte[16];
    int n = CaspMobileIO.BtRecvData(bt);
    System.out.println("BtRecvData -> " + n + " " + text(bt, n));
    CaspMobileIO.BtCloseDevice();
    System.out.println("BtCloseDevice, BtIsDeviceOpen -> " + CaspMobileIO.BtIsDeviceOpen());

    System.out.println("UsbGetDeviceCount -> " + CaspMobileIO.UsbGetDeviceCount());
    // Index 0 with false gives the vendor id and with true gives the product id, as UsbTest
    // asserts.
    int vid = CaspMobileIO.UsbGetDeviceID(0, false), pid = CaspMobileIO.UsbGetDeviceID(0, true);
    System.out.printf("UsbGetDeviceID(0) -> vid %04x pid %04x%n", vid, pid);
    // The selection must come before UsbOpenDevice, which opens the selected vendor/product pair.
    CaspMobileIO.UsbSetSelectedDeviceID(vid, pid);
    CaspMobileIO.UsbOpenDevice(115200, 0, 0);
    System.out.println("UsbOpenDevice, UsbIsDeviceOpen -> " + CaspMobileIO.UsbIsDeviceOpen());
    CaspMobileIO.UsbSetDTR(true);
    CaspMobileIO.UsbSetRTS(true);
    System.out.println("UsbSetDTR(true), UsbSetRTS(true) done");
    System.out.println("UsbSendData(ping) -> " + CaspMobileIO.UsbSendData("ping".getBytes(), 100));
    // Plays the device's side of the line: the bytes written to the shadow connection are what the
    // next bulk read returns.
    shadowOf(usbConnection()).writeIncomingData("pong".getBytes());
    byte[] usb = new byte[4];
    // With a 4-byte buffer, "pong" fills it exactly, so n is 4.
    n = CaspMobileIO.UsbRecvData(usb, 100);
    System.out.println("UsbRecvData -> " + n + " " + text(usb, n));
    CaspMobileIO.UsbCloseDevice();
    System.out.println("UsbCloseDevice, UsbIsDeviceOpen -> " + CaspMobileIO.UsbIsDeviceOpen());

    CaspMobileIO.GpsSetActive(true);
    System.out.println("GpsSetActive(true), GpsIsActive -> " + CaspMobileIO.GpsIsActive());
    // Copies the last known fix into the values that Latitude, Longitude and Altitude return.
    CaspMobileIO.GpsUpdateLocation();
    System.out.println("GpsUpdateLocation -> " + CaspMobileIO.Latitude() + ", " + CaspMobileIO.Longitude()
      + ", " + CaspMobileIO.Altitude());
    CaspMobileIO.GpsSetActive(false);
    System.out.println("GpsSetActive(false), GpsIsActive -> " + CaspMobileIO.GpsIsActive());

    CaspMobileIO.SetSmsPermissions();
    System.out.println("SetSmsPermissions -> last asked for "
      + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    byte[] sms = new byte[128];
    // Returns the length of the queued message it wrote, taken from the SMS broadcast delivered
    // earlier.
    n = CaspSmsSendRecv.ReadSms(sms, sms.length);
    System.out.println("ReadSms -> " + n + " " + text(sms, n));
    byte[] number = "+15551234567".getBytes(), msg = "hello".getBytes();
    // SmsTest shows the second argument picks the SmsManager of subscription 1.
    System.out.println("SendSms -> " + CaspSmsSendRecv.SendSms(0, 1, number, number.length, msg, msg.length));
  }
}
