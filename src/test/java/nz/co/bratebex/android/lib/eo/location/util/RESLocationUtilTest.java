/*
 * Tests for the user-location service, run under Robolectric with both location permissions
 * granted and both the network and GPS providers enabled. Each test seeds the shadow
 * LocationManager with a cached fix, starts the service through startService and polls with
 * waitFor until the expected state appears. It then checks the latitude the model holds as the
 * current user location and the location listeners still registered. The shadow in
 * mLocationManager is shared by every step of a test and is set afresh in setUp before each test.
 */
package nz.co.bratebex.android.lib.eo.location.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;

import nz.co.bratebex.android.core.RESApplication;
import nz.co.bratebex.android.lib.core.RESApplicationBase;

/**
 * The user-location service: a recent accurate fix ends it at once; otherwise it listens until an
 * accurate fix arrives, keeping the best fix so far in the model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RESApplication.class)
public class RESLocationUtilTest {

  /**
   * Shadow of the application's LocationManager. The tests seed cached fixes, simulate updates and
   * read the registered listeners through it.
   */
  private ShadowLocationManager mLocationManager;

  @Before
  public void setUp() {
    // Permissions are granted and providers enabled before any service starts, so the service can
    // read cached fixes and register for updates on both providers.
    final Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    mLocationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
    mLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  /**
   * Builds a fix with a fixed longitude and the given accuracy. The tests use 50 and 40 for fixes
   * that must end the search, and 500 and 800 for fixes that must not.
   */
  static Location fix(final String provider, final double latitude, final float accuracy) {
    final Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(174.76);
    location.setAccuracy(accuracy);
    // Stamped with the current time, so a cached fix is as recent as it can be when the service
    // reads it.
    location.setTime(System.currentTimeMillis());
    return location;
  }

  /**
   * Builds, creates and starts the service with flags 0 and start id 1. The tests poll the
   * returned shadow's isStoppedBySelf instead of expecting the work to be done when this returns.
   */
  static ShadowService startService() {
    final Intent intent = new Intent(RuntimeEnvironment.getApplication(), RESLocationUtil.UpdateUserLocationIntentService.class);
    return shadowOf(Robolectric.buildService(RESLocationUtil.UpdateUserLocationIntentService.class, intent)
        .create().startCommand(0, 1).get());
  }

  /**
   * Polls every 10 ms. If the condition still fails after 10000 ms, the test fails with the given
   * message. It returns at once if the condition already holds.
   */
  static void waitFor(final String what, final Condition condition) throws InterruptedException {
    final long deadline = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      assertTrue(what, System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  interface Condition {
    boolean holds();
  }

  /**
   * Returns 0 when the model has no location, so a latitude check fails as an assertion instead of
   * a NullPointerException.
   */
  static double userLatitude() {
    final Location location = RESApplicationBase.getApplicationModelBase().getCurrentUserLocation();
    return location == null ? 0 : location.getLatitude();
  }

  @Test
  public void recentAccurateFixEndsTheJobAtOnce() throws Exception {
    // A 50 m GPS fix is cached before the start, so the service finds it on its first read.
    mLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -36.85, 50));

    final ShadowService service = startService();
    waitFor("service stops", new Condition() {
      @Override
      public boolean holds() {
        return service.isStoppedBySelf();
      }
    });

    assertEquals(-36.85, userLatitude(), 0.0);
    // Ending at once must leave no listener on any provider.
    assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void withoutAnAccurateFixTheJobListensUntilOneArrives() throws Exception {
    // A coarse cached fix is kept for now while the search goes on.
    mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -36.80, 800));

    final ShadowService service = startService();
    // Waits until updates are requested on both providers, so later simulated fixes reach the
    // service.
    waitFor("listening on both providers", new Condition() {
      @Override
      public boolean holds() {
        return !mLocationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()
            && !mLocationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
      }
    });
    assertEquals(-36.80, userLatitude(), 0.0);

    // Better but not accurate enough: stored, and the search goes on.
    mLocationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -36.81, 500));
    waitFor("better fix stored", new Condition() {
      @Override
      public boolean holds() {
        // Exact comparison works because the latitude is read back unchanged from the fix that was
        // given.
        return userLatitude() == -36.81;
      }
    });
    // The 500 m fix replaced the 800 m one, yet the service keeps running.
    assertFalse(service.isStoppedBySelf());

    // A 40 m GPS fix is accurate enough to stop the service and replace the stored fix.
    mLocationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, -36.82, 40));
    waitFor("service stops", new Condition() {
      @Override
      public boolean holds() {
        return service.isStoppedBySelf();
      }
    });
    assertEquals(-36.82, userLatitude(), 0.0);
    assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
  }
}
