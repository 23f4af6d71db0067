/*
 * Runs each RESDbUtil intent service under Robolectric. A test fills the database through the
 * helper, starts a service, and runs it with runStartedService. It then checks the database, the
 * application model's caches and the broadcasts it recorded. runStartedService takes the next
 * started intent from the shadow application, builds and starts the service with it, polls until
 * the service stops itself, then idles the main looper so work posted to the UI thread is done
 * before the assertions. Because it takes intents in the order they were started, every start is
 * followed by its run before the next start.
 */
package nz.co.bratebex.android.lib.eo.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.bratebex.android.core.RESApplication;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESDbHelperBase;
import nz.co.bratebex.android.lib.eo.database.RESDbRecentPropertyListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;

/**
 * RESDbUtil's services, each started the way the app starts it and run to its end: the job's
 * work in the database, its result in the model and its broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RESApplication.class)
public class RESDbUtilTest {

  /** The application's start work is not what these tests run. */
  @Before
  public void clearStartWork() {
    // The queue is emptied so that the intent read by runStartedService is the test's own.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
  }

  /**
   * Runs the service for the intent last started and waits until it has stopped itself, then
   * delivers what its jobs posted to the UI thread.
   */
  static void runStartedService(final Class<? extends Service> serviceClass) throws InterruptedException {
    final Application application = RuntimeEnvironment.getApplication();
    // The oldest started intent comes first; checking its class catches a start and a run that are
    // out of step.
    final Intent intent = shadowOf(application).getNextStartedService();
    assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
    // The job may still be running when startCommand returns, hence the poll below.
    final Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    // The wait is capped at 10 seconds and polled every 10 ms, so a service that never stops fails
    // the test instead of hanging it.
    final long deadline = System.currentTimeMillis() + 10000;
    while (!shadowOf(service).isStoppedBySelf()) {
      assertTrue("service did not finish", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The returned list fills as matching broadcasts arrive, in order, so it must be made before the
   * service runs.
   */
  static List<String> recordBroadcasts(final String action) {
    final List<String> received = new ArrayList<String>();
    new JSABroadcastHandler(RuntimeEnvironment.getApplication(), new JSABroadcastReceiver() {
      @Override
      public void onReceiveBroadcast(final String receivedAction, final Intent data) {
        received.add(receivedAction);
      }
    }, new String[] { action }).startHandling();
    return received;
  }

  /**
   * The teaser carries the id, e.g. listing(60) has teaser "listing 60", so a load can be
   * identified by its text.
   */
  static RESListing.FullListing listing(final int id) {
    final RESListing.FullListing listing = new RESListing.FullListing();
    listing.id = id;
    listing.teaser = "listing " + id;
    return listing;
  }

  @Test
  public void addRecentListingKeepsTheNewestFiftyNewestFirst() throws Exception {
    final Application application = RuntimeEnvironment.getApplication();
    final RESDbHelperBase helper = RESApplicationBase.getDbHelperBase();
    final SQLiteDatabase db = helper.getWritableDatabase();
    final RESDbRecentPropertyListing recent = helper.getDbRecentPropertyListing();
    // Ids 1 to 50 fill the recent list, with 1 the oldest.
    for (int id = 1; id <= 50; id++) {
      recent.insertItem(listing(id), db);
    }
    helper.getDbListingDetail().insertOrUpdateItem(listing(60), db);
    final List<String> broadcasts = recordBroadcasts("addRecentListingComplete");

    // A revisited listing moves to newest without pushing the oldest out.
    RESDbUtil.AddRecentListingIntentService.startService(application, listing(7));
    runStartedService(RESDbUtil.AddRecentListingIntentService.class);
    assertTrue(recent.exists("1", db));
    // A new one pushes the oldest out.
    RESDbUtil.AddRecentListingIntentService.startService(application, listing(60));
    runStartedService(RESDbUtil.AddRecentListingIntentService.class);

    // Adding 60 made 51 entries, and the oldest, 1, was dropped to keep 50.
    assertEquals(50, recent.getAllItemsCount(db, false));
    assertFalse(recent.exists("1", db));
    assertEquals(Arrays.asList("addRecentListingComplete", "addRecentListingComplete"), broadcasts);
    // The recent listings screen's query, read by position.
    final Cursor cursor = db.rawQuery("SELECT *, _ROWID_ as _id FROM recentpropertylisting ORDER BY recentpropertylisting_internal_id DESC", null);
    // Newest first by internal id gives 60, 7, 50 down to 8, then 6 down to 2; so 7 sits at
    // position 1 and 2 at position 49.
    assertEquals("listing 60", recent.loadItemFromCursor(cursor, db, 0, true).teaser);
    assertEquals(7, recent.loadItemFromCursor(cursor, db, 1, false).id);
    assertEquals(2, recent.loadItemFromCursor(cursor, db, 49, false).id);
    cursor.close();
  }

  @Test
  public void cacheServicesPutSortedRegionsDistrictsSuburbsAndSavedListingsInTheModel() throws Exception {
    final Application application = RuntimeEnvironment.getApplication();
    final RESDbHelperBase helper = RESApplicationBase.getDbHelperBase();
    final SQLiteDatabase db = helper.getWritableDatabase();
    final RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
    final List<RESRegionResource.Region> regions = new ArrayList<RESRegionResource.Region>();
    // Regions get ids 1, 2 and 3 in this order, and the lower-case "auckland" tests the sort.
    for (final String name : new String[] { "Wellington", "auckland", "Canterbury" }) {
      final RESRegionResource.Region region = new RESRegionResource.Region();
      region.id = regions.size() + 1;
      region.name = name;
      region.bounds = Arrays.asList(174.0, -36.0, 175.0, -37.0);
      regions.add(region);
    }
    final List<RESDistrictResource.District> districts = new ArrayList<RESDistrictResource.District>();
    // Districts get ids 10, 11 and 12; Porirua and Hutt go to region 1 and Auckland City to region
    // 2.
    for (final String name : new String[] { "Porirua", "Hutt", "Auckland City" }) {
      final RESDistrictResource.District district = new RESDistrictResource.District();
      district.id = 10 + districts.size();
      district.region_id = name.startsWith("Auckland") ? 2 : 1;
      district.name = name;
      districts.add(district);
    }
    final RESSuburbResource.Suburb suburb = new RESSuburbResource.Suburb();
    suburb.id = 100;
    // District 11 is Hutt, which is cached in the steps below.
    suburb.district_id = 11;
    suburb.name = "Petone";
    assertTrue(helper.getDbRegion().insertOrUpdateChunkedItems(regions, db, 1000, 1000));
    assertTrue(helper.getDbDistrict().insertOrUpdateChunkedItems(districts, db, 1000, 1000));
    assertTrue(helper.getDbSuburb().insertOrUpdateChunkedItems(Arrays.asList(suburb), db, 1000, 1000));
    helper.getDbListingDetail().insertOrUpdateItem(listing(7), db);
    helper.getDbMyPropertyListing().insertItem(7, db);
    final List<String> broadcasts = recordBroadcasts("getRegionsComplete");

    // The regions job needs no extra data, so it is started with a plain intent.
    application.startService(new Intent(application, RESDbUtil.CacheRegionsIntentService.class));
    runStartedService(RESDbUtil.CacheRegionsIntentService.class);
    // Region 1 is Wellington, whose districts are Porirua and Hutt.
    RESDbUtil.UpdateCachedDistrictsIntentService.startService(application, regions.get(0));
    runStartedService(RESDbUtil.UpdateCachedDistrictsIntentService.class);
    // A region without districts caches nothing.
    RESDbUtil.UpdateCachedDistrictsIntentService.startService(application, regions.get(2));
    runStartedService(RESDbUtil.UpdateCachedDistrictsIntentService.class);
    RESDbUtil.UpdateCachedSuburbsIntentService.startService(application, districts.get(1));
    runStartedService(RESDbUtil.UpdateCachedSuburbsIntentService.class);
    RESDbUtil.CacheMyPropertyListingIntentService.startService(application, 7);
    runStartedService(RESDbUtil.CacheMyPropertyListingIntentService.class);

    // "auckland" comes before "Canterbury" and "Wellington", so the sort ignores case.
    assertEquals("auckland", model.getCachedRegions().get(0).name);
    assertEquals("Wellington", model.getCachedRegions().get(2).name);
    // Bounds keep their order through the cache: items 1 and 2 are -36.0 and 175.0.
    assertEquals(Arrays.asList(-36.0, 175.0), model.getCachedRegions().get(2).bounds.subList(1, 3));
    // Only one getRegionsComplete broadcast arrives across all five runs.
    assertEquals(Arrays.asList("getRegionsComplete"), broadcasts);
    // Cached districts are keyed by region id and sorted by name, so Hutt comes before Porirua.
    final List<RESDistrictResource.District> regionDistricts = model.getCachedDistricts().get(1);
    assertEquals(2, regionDistricts.size());
    assertEquals("Hutt", regionDistricts.get(0).name);
    assertFalse(model.getCachedDistricts().containsKey(3));
    // Suburbs are keyed by district id, here 11.
    assertEquals("Petone", model.getCachedSuburbs().get(11).get(0).name);
    assertEquals("listing 7", model.getCachedMyPropertyListing(7).listing.teaser);
    // Listing 8 was never saved or cached, so the model has nothing for it.
    assertNull(model.getCachedMyPropertyListing(8));
  }
}
