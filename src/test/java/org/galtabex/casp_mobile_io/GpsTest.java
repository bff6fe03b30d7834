/*
 * Checks GPS on/off and how GpsUpdateLocation chooses a fix. setUp starts the activity and enables
 * both the GPS and network providers. The update test gives each provider a last known fix and
 * checks which one is copied into Latitude, Longitude and Altitude.
 */
package org.galtabex.casp_mobile_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

  private ShadowLocationManager locations;

  @Before
  public void setUp() {
    Robolectric.buildActivity(CaspMobileIO.class).setup();
    locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
  }

  /**
   * Longitude and altitude are offset from latitude by 1 and 2, so each value shows which fix it
   * came from.
   */
  private static Location fix(String provider, double lat, float accuracy) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lat + 1);
    l.setAltitude(lat + 2);
    l.setAccuracy(accuracy);
    return l;
  }

  @Test
  public void setActiveTurnsGpsOnAndOff() {
    CaspMobileIO.GpsSetActive(true);
    assertTrue(CaspMobileIO.GpsIsActive());
    CaspMobileIO.GpsSetActive(false);
    assertFalse(CaspMobileIO.GpsIsActive());
  }

  @Test
  public void updateTakesMostAccurateFixAndKeepsItWithoutOne() {
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 50));
    // The network fix has accuracy 5 against GPS's 50. The test expects the smaller value, the
    // tighter fix, to win: 20, 21 and 22 are read back.
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 20, 5));
    CaspMobileIO.GpsUpdateLocation();
    assertEquals(20, CaspMobileIO.Latitude(), 0);
    assertEquals(21, CaspMobileIO.Longitude(), 0);
    assertEquals(22, CaspMobileIO.Altitude(), 0);

    // With both providers off there is no fix, and the earlier values stay: latitude is still 20.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    CaspMobileIO.GpsUpdateLocation();
    assertEquals(20, CaspMobileIO.Latitude(), 0);
  }
}
