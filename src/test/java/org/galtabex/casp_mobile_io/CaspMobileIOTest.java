/*
 * Checks two effects of starting the activity: it holds one screen wake lock under a fixed tag,
 * and ShowToast shows the bytes it is given. Both tests build the activity first, and the toast
 * test idles the main looper before reading the toast.
 */
package org.galtabex.casp_mobile_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaspMobileIOTest {

  @Test
  public void startHoldsOneDimScreenWakeLock() {
    ActivityController<CaspMobileIO> activity = Robolectric.buildActivity(CaspMobileIO.class).setup();
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertEquals("CaspMobileIO::DimWakelockTag", shadowOf(lock).getTag());

    // Recreating releases the old lock and takes a new one, so only one lock is held across
    // restarts.
    activity.recreate();
    assertFalse(lock.isHeld());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void showToastShowsTheGivenBytes() {
    Robolectric.buildActivity(CaspMobileIO.class).setup();
    CaspMobileIO.ShowToast("hello".getBytes(), Toast.LENGTH_SHORT);
    // The toast is posted to the main looper and only appears once it is idled.
    ShadowLooper.idleMainLooper();
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
  }
}
