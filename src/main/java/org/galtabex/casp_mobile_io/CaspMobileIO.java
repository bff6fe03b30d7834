/*
 * Bridges a Qt activity to Android hardware through static calls that all reach the system through
 * the activity instance saved by the constructor. The calls cover paired Bluetooth serial sockets,
 * USB serial devices through the usbserial library, location lookups, SMS permission requests and
 * toasts. Each link keeps its handles in static fields, so only one Bluetooth link and one USB
 * device are open at a time. A new connect or open first closes the previous one. USB needs
 * UsbSetSelectedDeviceID before UsbOpenDevice, and the send and receive calls return -1 or 0 until
 * a link is open.
 */
package org.galtabex.casp_mobile_io;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.qtproject.qt5.android.bindings.QtActivity;

public class CaspMobileIO extends QtActivity implements LocationListener {

  private static PowerManager.WakeLock m_partial_wl;
  private static PowerManager.WakeLock m_screen_dim_wl;

  // usb related objects
  private static UsbManager  m_usbManager = null;
  private static UsbDevice   m_usbDevice = null;
  private static UsbDeviceConnection m_usbDeviceConnection = null;
  private static UsbInterface m_usbInterface = null;
  private static UsbSerialDevice m_serialDevice = null;
  /**
   * Vendor and product ids that UsbOpenDevice matches against; both stay 0 until
   * UsbSetSelectedDeviceID sets them.
   */
  private static int m_sel_vid = 0;
  private static int m_sel_pid = 0;
  /**
   * Action placed in the broadcast PendingIntent that UsbOpenDevice hands to requestPermission.
   */
  private static final String ACTION_USB_PERMISSION = "org.galtabex.casp_mobile_io.CaspMobileIO.USB_PERMISSION";

  // instance reference
  private static CaspMobileIO m_instance = null;

  // location related objects
  private static LocationManager m_locationManager = null;
  /**
   * Last coordinates copied by GpsUpdateLocation; they stay 0 until a last known location is
   * found.
   */
  private static double  m_loc_latitude = 0, m_loc_longitude = 0, m_loc_altitude = 0;
  /**
   * Thresholds for requestLocationUpdates: at least 1 metre of movement and no minimum time
   * between updates.
   */
  private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
  private static final long MIN_TIME_BW_UPDATES = 0;

  // bluetooth related objects
  private static BluetoothSocket m_bt_socket = null;
  /**
   * These streams are set only after a full successful BtConnectDevice, and BtIsDeviceOpen tests
   * exactly these two.
   */
  private static InputStream m_bt_istream = null;
  private static OutputStream m_bt_ostream = null;

  /**
   * Stores the instance that every static method dereferences, so none of them may run before an
   * activity exists. Location and Bluetooth state is reset here, but USB state is not.
   */
  public CaspMobileIO() {
    m_instance = this;
    m_locationManager = null;
    m_loc_latitude  = 0; m_loc_longitude = 0; m_loc_altitude = 0;
    m_bt_socket = null; m_bt_istream = null; m_bt_ostream = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d("CASP CaspMobileIO", "Android SDK version "+String.valueOf(Build.VERSION.SDK_INT));

    // get a dim screen wakelock and acquire it (auto screen dim is disabled)
    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Acquired without a timeout, so the dimmed screen stays on until onDestroy releases this lock.
    m_screen_dim_wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CaspMobileIO::DimWakelockTag");
    m_screen_dim_wl.acquire();
  }

  @Override
  protected void onDestroy() {
    if (m_screen_dim_wl != null && m_screen_dim_wl.isHeld())
      m_screen_dim_wl.release();
    super.onDestroy();
  }

  /**
   * duration goes to Toast as is. The whole array is decoded with the default charset, so
   * trailing bytes show up in the text.
   */
  public static void ShowToast(byte[] msg, int duration) {
    String msg_str = new String(msg);
    // The toast is built and shown on the UI thread, so this call returns before it appears.
    m_instance.runOnUiThread(() -> {
      Toast toast = Toast.makeText(m_instance.getApplicationContext(), msg_str, duration);
      toast.show();
    });
  }

  /**
   * Counts bonded devices only, not discovered ones, and returns 0 when there is no adapter or it
   * is switched off.
   */
  public static int BtGetDeviceCount() {
    Set<BluetoothDevice> pairedDevs = null;
    BluetoothManager btman = m_instance.getSystemService(BluetoothManager.class);
    BluetoothAdapter btadapter = btman.getAdapter();
    if (btadapter != null && btadapter.isEnabled())
      pairedDevs = btadapter.getBondedDevices();
    if (pairedDevs == null)
      return 0;
    return pairedDevs.size();
  }

  /**
   * Writes the name of the dev_idx-th bonded device, in the set's iteration order, as one byte per
   * char (the low 8 bits), followed by a 0 terminator. For example, "HC-05" fills buf[0..4] and
   * puts 0 at buf[5], so buf must hold the name length plus one.
   */
  public static void BtGetDeviceName(byte[] buf, int dev_idx) {

    int buf_i = 0;
    Set<BluetoothDevice> pairedDevs = null;

    BluetoothManager btman = m_instance.getSystemService(BluetoothManager.class);
    BluetoothAdapter btadapter = btman.getAdapter();
    if (btadapter != null && btadapter.isEnabled())
      pairedDevs = btadapter.getBondedDevices();
    // With the adapter missing or off, buf is left untouched and gets no terminator.
    if (pairedDevs == null)
      return;

    if (pairedDevs.size() > dev_idx) {
      int dev_i = 0;
      for (BluetoothDevice dev : pairedDevs) {
        if (dev_i++ == dev_idx) {
          String dev_name = dev.getName();
          for (int i = 0; dev_name != null && i < dev_name.length(); i++, buf_i++)
            buf[buf_i] = (byte) dev_name.charAt(i);
          break;
        }
      }
    }
    // An out-of-range index or a null name leaves buf_i at 0, so the caller gets an empty string.
    buf[buf_i] = 0;
  }

  /**
   * dev is decoded in full with the default charset, so it must hold exactly the bonded device's
   * name with no trailing bytes. cuuid must be a textual UUID. Only the first device whose name
   * matches is tried. true is returned only after the connection and both streams succeed.
   */
  public static boolean BtConnectDevice(byte[] dev, byte[] cuuid) {

    // close any previous socket and clear its streams
    BtCloseDevice();

    // step 1: get paired device list
    Set<BluetoothDevice> pairedDevs = null;
    BluetoothManager btman = m_instance.getSystemService(BluetoothManager.class);
    BluetoothAdapter btadapter = btman.getAdapter();
    if (btadapter != null && btadapter.isEnabled())
      pairedDevs = btadapter.getBondedDevices();
    if (pairedDevs == null) {
      Log.w("CASP BtConnectDevice() failed", "paired devices is null.");
      return false;
    }

    // step 2: get matching bluetooth device
    String dev_str = new String(dev);
    Log.d("CASP BtConnectDevice()", "searching for device ["+dev_str+"]");
    for (BluetoothDevice mydev : pairedDevs) {
      if (dev_str.equals(mydev.getName())) {
        Log.d("CASP BtConnectDevice()", "got matching device");
        try {
          // need to stop discovery before connecting.
          btadapter.cancelDiscovery();

          // step 3: get bluetooth socket for provided uuid
          String cuuid_str = new String(cuuid);
          UUID uuid =  UUID.fromString(cuuid_str);
          BluetoothSocket mysock = mydev.createRfcommSocketToServiceRecord(uuid);
          if (mysock != null) {
            Log.d("CASP BtConnectDevice()", "got matching socket for uuid");

            // step 4: execute socket.connect() function
            m_bt_socket = mysock;
            try {
              // connect() blocks until the RFCOMM link is up or fails.
              m_bt_socket.connect();
              Log.d("CASP BtConnectDevice()", "socket connected");
            } catch (IOException ccn) {
              Log.w("CASP BtConnectDevice()", "socket connection failed");
              try { m_bt_socket.close(); } catch (IOException cclo) { /* skip closesocket() error */}
              m_bt_socket = null;
              break;
            }

            // step 5: get input stream
            InputStream istream = null;
            try {
              istream = m_bt_socket.getInputStream();
              Log.d("CASP BtConnectDevice()", "socket istream created");
            } catch (IOException cisc) {
              Log.w("CASP BtConnectDevice()", "socket istream failed");
              // Breaking here leaves m_bt_istream and m_bt_ostream null, so BtIsDeviceOpen still
              // reports false.
              break;
            }

            // step 6: get output stream
            OutputStream ostream = null;
            try {
              ostream = m_bt_socket.getOutputStream();
              Log.d("CASP BtConnectDevice()", "socket ostream created");
            } catch (IOException cosc) {
              Log.d("CASP BtConnectDevice()", "socket ostream failed");
              break;
            }

            // assign to class object
            m_bt_istream = istream;
            m_bt_ostream = ostream;
            Log.d("CASP BtConnectDevice()", "socket creation success. returning..");
            return true;
          } else
            Log.w("CASP BtConnectDevice()", "no matching socket for given uuid");
        } catch (IOException ccsfs) {
          Log.w("CASP BtConnectDevice()", "getting matching socket for given uuid failed");
        }
        break;
      }
    }

    // some error occurred
    Log.w("CASP BtConnectDevice()", "returning false..");
    return false;
  }

  public static boolean BtIsDeviceOpen() {
    return m_bt_ostream != null && m_bt_istream != null;
  }

  /**
   * Writes the whole array and flushes it. Returns data.length on success, and 0 when no link is
   * open or the write throws, so the caller can't tell those two cases apart.
   */
  public static int BtSendData(byte[] data) {
    int send_ret = 0;
    if (m_bt_ostream != null) {
      try {
        m_bt_ostream.write(data);
        m_bt_ostream.flush();
        send_ret = data.length;
      } catch (IOException iosaf) {
        Log.w("CASP BtSendData()", "data send failed");
      }
    }
    return send_ret;
  }

  /**
   * Reads only when available() reports waiting bytes, so it never blocks on an idle link. Returns
   * 0 for nothing pending or no link, -1 on an I/O error, and otherwise the count read, which is
   * at most data.length.
   */
  public static int BtRecvData(byte[] data) {
    int recv_ret = 0;
    if (m_bt_istream != null) {
      try {
        int bytes = m_bt_istream.available();
        if (bytes > 0)
          recv_ret = m_bt_istream.read(data);
      } catch (IOException iosar) {
        recv_ret = -1;
        Log.w("CASP BtRecvData()", "data recv failed");
      }
    }
    return recv_ret;
  }

  /**
   * Called first by BtConnectDevice. Safe to call repeatedly, since the close error is swallowed
   * and all three fields are cleared either way.
   */
  public static void BtCloseDevice() {
    // close socket, clear stream objects
    if (m_bt_socket != null) {
      try {
        m_bt_socket.close();
      } catch (IOException iosco) { /* ignore this error */ }
    }
    m_bt_socket = null;
    m_bt_istream = null;
    m_bt_ostream = null;
  }

  public static int UsbGetDeviceCount() {

    m_usbManager = ((UsbManager) m_instance.getSystemService(Context.USB_SERVICE));
    HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
    return deviceList.size();
  }

  /**
   * Walks the manager's device map in its iteration order. For example, dev_idx 1 with get_pid
   * true gives the second device's product id. An index past the end returns 0.
   */
  public static int UsbGetDeviceID(int dev_idx, boolean get_pid) {

    m_usbManager = ((UsbManager) m_instance.getSystemService(Context.USB_SERVICE));
    HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    for (int idx = 0; deviceIterator.hasNext(); ) {
      UsbDevice device = deviceIterator.next();
      if (idx++ == dev_idx) {
        return get_pid ? device.getProductId() : device.getVendorId();
      }
    }
    return 0;
  }

  public static void UsbSetSelectedDeviceID(int vid, int pid) {
    m_sel_vid = vid;
    m_sel_pid = pid;
  }

  /**
   * Opens the first device that matches the selected vid/pid, has an interface with both a bulk
   * OUT and a bulk IN endpoint, and already has permission. Its serial port is set to baud_rate, 8
   * data bits and 1 stop bit. Nothing is returned, so callers check UsbIsDeviceOpen afterwards.
   */
  public static void UsbOpenDevice(int baud_rate, int parity_enable, int flow_control) {

    // first call the UsbCloseDevice function
    UsbCloseDevice();

    // enumerate usb devices
    m_usbManager = ((UsbManager) m_instance.getSystemService(Context.USB_SERVICE));
    HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    UsbInterface usbif = null;

    // iterate over usb devices
    Log.d("CASP UsbOpenDevice()", "function start..");
    while (deviceIterator.hasNext()) {
      UsbDevice device = deviceIterator.next();
      // A device matching vid/pid that fails any later step falls through to the next device with
      // the same ids.
      if (device.getVendorId() == m_sel_vid && device.getProductId() == m_sel_pid) {
        Log.d("CASP UsbOpenDevice()", "vid and pid matched");

        // enumerate usb interfaces
        for (int si = 0; si < device.getInterfaceCount(); si++) {
          usbif = device.getInterface(si);

          // check in/out transfer ep
          UsbEndpoint tout = null, tin = null;
          int tep_count = usbif.getEndpointCount();
          if (tep_count >= 2) {
            for (int epi = 0; epi < tep_count; epi++) {
              if (usbif.getEndpoint(epi).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (usbif.getEndpoint(epi).getDirection() == UsbConstants.USB_DIR_OUT)
                  tout = usbif.getEndpoint(epi);
                else if (usbif.getEndpoint(epi).getDirection() == UsbConstants.USB_DIR_IN)
                  tin = usbif.getEndpoint(epi);
              }
            }
            if (tout != null && tin != null) {
              // The bulk pair is only checked here, not stored; the usbserial library picks its
              // own endpoints from the device.
              m_usbInterface = usbif;
              Log.d("CASP UsbOpenDevice()", "got matching interface");
              break;
            }
          }
        }

        // open the device if an interface handle is valid, otherwise try the next device
        if (m_usbInterface != null) {
          // request usb device permissions
          if (!m_usbManager.hasPermission(device)) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(m_instance, 0,
              new Intent(ACTION_USB_PERMISSION), 0);
            m_usbManager.requestPermission(device, permissionIntent);
            // Cleared so that UsbIsDeviceOpen and later opens don't see an interface that was
            // never claimed.
            m_usbInterface = null;
            Log.w("CASP UsbOpenDevice()", "interface failed to get permissions. aborting.");
            break;
          }

          Log.d("CASP UsbOpenDevice()", "got permissions. opening device");

          // open device connection, claim device instance, open port
          UsbDeviceConnection connection = null;
          try {
            connection = m_usbManager.openDevice(device);
            if (connection != null) {
              Log.d("CASP UsbOpenDevice()", "openDevice() != null");
              boolean claim = connection.claimInterface(m_usbInterface, true);
              if (claim) {
                Log.d("CASP UsbOpenDevice()", "claimInterface() == true");
                m_usbDeviceConnection = connection;
                m_usbDevice = device;
                // Returns null for chips the library doesn't support, which leads to the cleanup
                // path below.
                m_serialDevice = UsbSerialDevice.createUsbSerialDevice(m_usbDevice, m_usbDeviceConnection);
                if (m_serialDevice != null) {
                  Log.d("CASP UsbOpenDevice()", "createUsbSerialDevice() != null");
                  if (m_serialDevice.syncOpen()) {
                    Log.d("CASP UsbOpenDevice()", "syncOpen() == true");
                    m_serialDevice.setBaudRate(baud_rate);
                    m_serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    m_serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    // parity_enable goes straight through as the library's parity constant.
                    // flow_control 1 selects RTS/CTS, 2 selects XON/XOFF, and anything else turns
                    // flow control off.
                    m_serialDevice.setParity(parity_enable);
                    if (flow_control == 1)
                      m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_RTS_CTS);
                    else if (flow_control == 2)
                      m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_XON_XOFF);
                    else
                      m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    Log.d("CASP UsbOpenDevice()", "usb device open success");
                    return;
                  } else
                    Log.w("CASP UsbOpenDevice() failed", "syncOpen failed");
                } else
                  Log.w("CASP UsbOpenDevice() failed", "createUsbSerialDevice returned null");
              } else
                Log.w("CASP UsbOpenDevice() failed", "claimInterface returned null");

              // we did not return from above if open failed
              if (m_serialDevice != null) {
                // Undoes a partial open and clears the fields, so the loop can try the next
                // matching device from a clean state.
                m_serialDevice.syncClose();
                m_serialDevice = null;
              }
              connection.close();
              m_usbDeviceConnection = null;
              m_usbInterface = null;
            }
            else
              Log.w("CASP UsbOpenDevice() failed", "failed with exception");
          } catch (Exception e) {
            Log.w("CASP UsbOpenDevice() error", "openDevice() exception");
          }
        }
      }
    }
  }

  public static boolean UsbIsDeviceOpen() {
    // The file descriptor check catches a connection that the system has closed, for example after
    // the device was unplugged.
    return m_usbDeviceConnection !=  null &&
           m_usbDeviceConnection.getFileDescriptor() > -1 &&
           m_serialDevice !=  null &&
           UsbSerialDevice.isSupported(m_usbDevice);
  }

  public static void UsbCloseDevice() {
    if (m_serialDevice !=  null)
      m_serialDevice.syncClose();
    if (m_usbDeviceConnection != null)
      m_usbDeviceConnection.close();
    m_serialDevice = null;
    m_usbDevice = null;
    m_usbDeviceConnection = null;
    m_usbInterface = null;
  }

  /**
   * Returns -1 when no device is open; otherwise syncWrite's result, which blocks for at most
   * timeout.
   */
  public static int UsbSendData(byte[] data, int timeout) {
    if (!UsbIsDeviceOpen())
      return -1;
    return m_serialDevice.syncWrite(data, timeout);
  }

  /**
   * Returns -1 when no device is open; otherwise syncRead's result, a count of bytes placed in
   * data that blocks for at most timeout.
   */
  public static int UsbRecvData(byte[] data, int timeout) {
    if (!UsbIsDeviceOpen())
      return -1;
    return m_serialDevice.syncRead(data, timeout);
  }

  public static void UsbSetDTR(boolean setval) {
    if (UsbIsDeviceOpen())
      m_serialDevice.setDTR(setval);
  }

  public static void UsbSetRTS(boolean setval) {
    if (UsbIsDeviceOpen())
      m_serialDevice.setRTS(setval);
  }

  /**
   * The missing permissions are requested together with request code 123, and the method returns
   * before the user answers.
   */
  public static void SetSmsPermissions() {
    ArrayList<String> missing = new ArrayList<>();
    if (m_instance.getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      missing.add(android.Manifest.permission.READ_SMS);
    }
    if (m_instance.getApplicationContext().checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
      missing.add(android.Manifest.permission.RECEIVE_SMS);
    }
    if (m_instance.getApplicationContext().checkSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
      missing.add(android.Manifest.permission.SEND_SMS);
    }
    if (!missing.isEmpty())
      m_instance.requestPermissions(missing.toArray(new String[0]), 123);
  }

  /**
   * Turning on registers this activity for updates from every enabled provider, delivered on the
   * main looper. A second call while active does nothing, because m_locationManager is already
   * set. Turning off unregisters and clears the manager.
   */
  public static void GpsSetActive(boolean set) {

    if (set) {

      if (m_locationManager == null) {
        m_locationManager = (LocationManager) m_instance.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = m_locationManager.getProviders(true);
        for (String provider : providers) {
          if (provider != null && m_locationManager.isProviderEnabled(provider) ) {
            m_locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
              MIN_DISTANCE_CHANGE_FOR_UPDATES, m_instance, Looper.getMainLooper());
          }
        }
      }

    } else {
      if (m_locationManager != null)
        m_locationManager.removeUpdates(m_instance);
      m_locationManager = null;
    }
  }

  /**
   * true when the manager exists and at least one of its enabled providers still reports being
   * enabled.
   */
  public static boolean GpsIsActive() {
    boolean isActive = false;
    if (m_locationManager != null) {
      List<String> providers = m_locationManager.getProviders(true);
      for (String provider : providers) {
        if (provider != null && m_locationManager.isProviderEnabled(provider) )
          isActive = true;
      }
    }
    return isActive;
  }

  // picks the most accurate last known location of all providers
  public static void GpsUpdateLocation() {
    // This also stores the manager in the shared field that GpsSetActive and GpsIsActive test for
    // null.
    m_locationManager = (LocationManager) m_instance.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    List<String> providers = m_locationManager.getProviders(true);
    Location bestLocation = null;
    for (String provider : providers) {
      if (provider == null)
        continue;
      Location l = m_locationManager.getLastKnownLocation(provider);
      if (l != null) {
        // A lower getAccuracy value is a tighter radius: with fixes of 20 m and 5 m accuracy, the
        // 5 m one wins.
        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())
          bestLocation = l;
      }
    }
    // With no last known location from any provider, the earlier coordinates are kept.
    if (bestLocation != null) {
      m_loc_latitude = bestLocation.getLatitude();
      m_loc_longitude = bestLocation.getLongitude();
      m_loc_altitude = bestLocation.getAltitude();
    }
  }

  public static double Latitude() {
    return m_loc_latitude;
  }
  public static double Longitude() {
    return m_loc_longitude;
  }
  public static double Altitude() {
    return m_loc_altitude;
  }

  /**
   * The body is empty, so registered updates only keep the providers active; the coordinates
   * change only through GpsUpdateLocation.
   */
  @Override
  public void onLocationChanged(Location location) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) { }
  @Override
  public void onProviderDisabled(String provider) { }
  @Override
  public void onProviderEnabled(String provider) { }
}
