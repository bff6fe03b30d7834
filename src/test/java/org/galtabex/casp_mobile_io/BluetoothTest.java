/*
 * Checks CaspMobileIO's static Bluetooth calls against Robolectric's shadow adapter. setUp starts
 * the activity, enables the adapter and bonds two named devices. Each test then drives the static
 * calls. tearDown closes the link, because the open state is kept between calls, as BtIsDeviceOpen
 * shows, and must not leak into the next test.
 */
package org.galtabex.casp_mobile_io;

import static org.galtabex.casp_mobile_io.CaspMobileIOExample.SPP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

  /**
   * Kept so a test can disable it after setUp.
   */
  private BluetoothAdapter adapter;
  /**
   * Kept so tests can get the shadow socket that the link to this device uses.
   */
  private BluetoothDevice hc05;

  @Before
  public void setUp() {
    // Each test here starts the activity before any static CaspMobileIO call.
    Robolectric.buildActivity(CaspMobileIO.class).setup();
    adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    // The two devices get different addresses, so the bonded set holds both.
    hc05 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(hc05).setName("HC-05");
    BluetoothDevice gps = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
    shadowOf(gps).setName("GPS");
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(hc05, gps)));
  }

  @After
  public void tearDown() {
    CaspMobileIO.BtCloseDevice();
  }

  /**
   * Reads the name at idx and cuts it at the first 0 byte. This relies on BtGetDeviceName writing
   * a terminator. "HC-05" takes 5 bytes and fits in 16 with room for it.
   */
  private static String name(int idx) {
    byte[] buf = new byte[16];
    CaspMobileIO.BtGetDeviceName(buf, idx);
    return new String(buf, 0, new String(buf).indexOf(0));
  }

  @Test
  public void pairedListGivesCountAndNames() {
    assertEquals(2, CaspMobileIO.BtGetDeviceCount());
    // Compared as sets, since the bonded devices come from a HashSet with no fixed order.
    assertEquals(new HashSet<>(Arrays.asList("HC-05", "GPS")), new HashSet<>(Arrays.asList(name(0), name(1))));

    // Index 2 is past the two devices. Only the first byte becomes 0 and the second keeps 'x', so
    // an out-of-range index gives an empty name.
    byte[] buf = {'x', 'x'};
    CaspMobileIO.BtGetDeviceName(buf, 2);
    assertArrayEquals(new byte[]{0, 'x'}, buf);

    // The devices stay bonded, yet a disabled adapter makes the count 0.
    shadowOf(adapter).setEnabled(false);
    assertEquals(0, CaspMobileIO.BtGetDeviceCount());
  }

  @Test
  public void linkSendsReceivesAndCloses() throws IOException {
    assertTrue(CaspMobileIO.BtConnectDevice("HC-05".getBytes(), SPP.getBytes()));
    assertTrue(CaspMobileIO.BtIsDeviceOpen());
    // The test relies on the shadow handing back the socket the link already uses, so its sink and
    // feeder are the link's streams.
    BluetoothSocket socket = hc05.createRfcommSocketToServiceRecord(UUID.fromString(SPP));

    assertEquals(4, CaspMobileIO.BtSendData("ping".getBytes()));
    byte[] sent = new byte[4];
    shadowOf(socket).getOutputStreamSink().read(sent);
    assertEquals("ping", new String(sent));

    shadowOf(socket).getInputStreamFeeder().write("pong".getBytes());
    byte[] recv = new byte[8];
    // The buffer holds 8 bytes, but the result is the 4 bytes that were fed, not the buffer size.
    assertEquals(4, CaspMobileIO.BtRecvData(recv));
    assertEquals("pong", new String(recv, 0, 4));

    CaspMobileIO.BtCloseDevice();
    assertFalse(CaspMobileIO.BtIsDeviceOpen());
  }

  @Test
  public void linkFailuresGiveFalseAndNothingOpenGivesZero() throws IOException {
    assertTrue(CaspMobileIO.BtConnectDevice("HC-05".getBytes(), SPP.getBytes()));
    // A connect that fails also leaves the earlier HC-05 link closed, as the next assertion shows.
    assertFalse(CaspMobileIO.BtConnectDevice("nobody".getBytes(), SPP.getBytes()));
    assertFalse(CaspMobileIO.BtIsDeviceOpen());

    // the shadow's connect fails only on a closed socket
    hc05.createRfcommSocketToServiceRecord(UUID.fromString(SPP)).close();
    assertFalse(CaspMobileIO.BtConnectDevice("HC-05".getBytes(), SPP.getBytes()));
    assertFalse(CaspMobileIO.BtIsDeviceOpen());

    // With no link open, send and receive both give 0 rather than a negative value.
    assertEquals(0, CaspMobileIO.BtSendData("ping".getBytes()));
    assertEquals(0, CaspMobileIO.BtRecvData(new byte[4]));
  }
}
