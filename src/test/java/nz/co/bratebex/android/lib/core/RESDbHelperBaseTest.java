/*
 * Checks the app's database helper, taken from the application, against a Robolectric database in
 * three cases. It saves a listing detail, its saved-listing row and local comments, ratings and
 * photos, then loads them back as one saved listing. It rebuilds open homes from the listing
 * detail they belong to, and it upgrades a version 4 file to version 11. The two builders give
 * each test the same fields, so values written through them can be compared on load. Each test
 * opens its database with getWritableDatabase; in the upgrade test, that call meets the older file
 * the test wrote first.
 */
package nz.co.bratebex.android.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import nz.co.bratebex.android.core.RESApplication;
import nz.co.bratebex.android.lib.eo.database.RESDbListingDetail;
import nz.co.bratebex.android.lib.eo.database.RESDbOpenHome;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

/**
 * The app's database through the application's own helper: saved listings with their details,
 * open homes rebuilt from their listings, and an upgrade from an older version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RESApplication.class)
public class RESDbHelperBaseTest {

  /**
   * Fills price, location and bedrooms as well as id and street, so a load can be checked field by
   * field; location keeps its order, so index 1 reads back -36.85.
   */
  static RESListing.FullListing listing(final int id, final String street) {
    final RESListing.FullListing listing = new RESListing.FullListing();
    listing.id = id;
    listing.address = new RESListing.Address();
    listing.address.text = Arrays.asList(street, "Auckland");
    listing.price = new RESListing.Price();
    listing.price.price = 650000;
    listing.location = Arrays.asList(174.76, -36.85);
    listing.bedrooms = 3;
    return listing;
  }

  /**
   * Only the id varies, so open homes are told apart by id alone.
   */
  static RESListing.OpenHome openHome(final int id) {
    final RESListing.OpenHome openHome = new RESListing.OpenHome();
    openHome.id = id;
    openHome.time_start = "2030-01-05T13:00:00+13:00";
    openHome.time_end = "2030-01-05T13:30:00+13:00";
    return openHome;
  }

  @Test
  public void savedListingLoadsWithItsDetailsCommentsRatingsAndPhotos() {
    final RESDbHelperBase helper = RESApplicationBase.getDbHelperBase();
    final SQLiteDatabase db = helper.getWritableDatabase();
    final RESListing.FullListing detail = listing(7, "12 Queen Street");

    // The detail row goes in before the saved-listing row that points at it by listing id 7.
    assertTrue(helper.getDbListingDetail().insertOrUpdateItem(detail, db));
    assertTrue(helper.getDbMyPropertyListing().insertOrUpdateItem(7, db));
    // Local comments, ratings and photos have no server id yet.
    assertTrue(helper.getDbMyPropertyComment().insertItem(7, 2, "sunny deck", db));
    // This comment belongs to listing 8, so listing 7 loads with one comment, not two.
    assertTrue(helper.getDbMyPropertyComment().insertItem(8, 2, "another listing", db));
    // Both ratings have the same listing and second argument (7, 2); the load expects one rating
    // of 5, so the second call replaces the first.
    assertTrue(helper.getDbMyPropertyRating().insertOrUpdateItem(7, 2, 3, db));
    assertTrue(helper.getDbMyPropertyRating().insertOrUpdateItem(7, 2, 5, db));
    assertTrue(helper.getDbMyPropertyPhoto().insertItem(7, 2, "/photos/deck.jpg", db));
    // A second write of the same listing replaces its row.
    detail.bedrooms = 4;
    // After this second write, the count below stays at 1 and bedrooms load as 4.
    assertTrue(helper.getDbListingDetail().insertOrUpdateItem(detail, db));

    // The id is passed as text; the loaded object carries the listing detail plus the comments,
    // ratings and photos for that id.
    final RESListing.MyPropertyListing saved = helper.getDbMyPropertyListing().getItem("7", db, true);
    assertEquals(7, saved.listing.id);
    assertEquals("12 Queen Street", saved.listing.address.text.get(0));
    assertEquals(Integer.valueOf(650000), saved.listing.price.price);
    assertEquals(-36.85, saved.listing.location.get(1), 0.0);
    assertEquals(4, saved.listing.bedrooms);
    assertEquals(1, helper.getDbListingDetail().getAllItemsCount(db, false));
    assertEquals(1, saved.comments.size());
    assertEquals("sunny deck", saved.comments.get(0).comment);
    assertNull(saved.comments.get(0).id);
    assertEquals(1, saved.ratings.size());
    assertEquals(5, saved.ratings.get(0).rating);
    assertEquals("/photos/deck.jpg", saved.photos.get(0).file_url);

    // Listing 7 has a detail row and needs no refresh; listing 8 has only a comment, so it needs
    // one and has no saved listing to load.
    assertFalse(helper.getDbListingDetail().isDataRefreshRequired(7, db));
    assertTrue(helper.getDbListingDetail().isDataRefreshRequired(8, db));
    assertNull(helper.getDbMyPropertyListing().getItem("8", db, true));
  }

  @Test
  public void openHomesAreRebuiltFromTheirListing() {
    final RESDbHelperBase helper = RESApplicationBase.getDbHelperBase();
    final SQLiteDatabase db = helper.getWritableDatabase();
    final RESListing.FullListing detail = listing(7, "12 Queen Street");
    // The detail carries open homes 31 and 32, but only rows inserted below are in the open-home
    // table.
    detail.open_homes = Arrays.asList(openHome(31), openHome(32));
    helper.getDbListingDetail().insertOrUpdateItem(detail, db);

    final RESDbOpenHome openHomes = helper.getDbOpenHome();
    // UpdateParams(7) ties the row to listing 7, whose detail supplies the listing part when the
    // row is loaded.
    assertTrue(openHomes.insertItem(openHome(31), db, new RESDbOpenHome.UpdateParams(7)));
    // An open home the listing no longer has cannot be rebuilt.
    assertTrue(openHomes.insertItem(openHome(99), db, new RESDbOpenHome.UpdateParams(7)));

    // Two rows load: 31 as a ListedOpenHome with listing 7's address, and 99 as null.
    final List<RESListing.OpenHome> loaded = openHomes.getAllItems(db, true);
    assertEquals(2, loaded.size());
    final RESListing.ListedOpenHome listed = (RESListing.ListedOpenHome) loaded.get(0);
    assertEquals(31, listed.id);
    assertEquals("12 Queen Street", listed.listing.address.text.get(0));
    assertNull(loaded.get(1));

    // Of the three ids, only 31 and 99 have rows, so 2 are deleted and the table ends empty.
    assertEquals(2, openHomes.deleteRows(Arrays.asList("31", "99", "32"), db));
    assertEquals(0, openHomes.getAllItemsCount(db, false));
  }

  @Test
  public void upgradeFromVersion4KeepsSavedListingsAndAddsTheLaterTablesAndColumns() {
    final RESDbHelperBase helper = RESApplicationBase.getDbHelperBase();
    // The helper's own database file is opened directly, so it already exists at version 4 before
    // the helper first opens it.
    final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
        RuntimeEnvironment.getApplication().getDatabasePath(helper.getDatabaseName()), null);
    // Version 4: the listing detail table up to its status column, saved listings and open homes
    // without timestamps, no comment, rating or photo tables.
    old.execSQL("CREATE TABLE listingdetail (listingdetail_internal_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "listingdetail_id INTEGER UNIQUE, listingdetail_location TEXT, listingdetail_address TEXT, "
        + "listingdetail_price TEXT, listingdetail_bedrooms INTEGER, listingdetail_bathrooms INTEGER, "
        + "listingdetail_carspaces INTEGER, listingdetail_listing_number TEXT, listingdetail_open_homes TEXT, "
        + "listingdetail_images TEXT, listingdetail_url TEXT, listingdetail_teaser TEXT, "
        + "listingdetail_description TEXT, listingdetail_agents TEXT, listingdetail_expired INTEGER, "
        + "listingdetail_update_timestamp INTEGER, listingdetail_listing_type INTEGER, "
        + "listingdetail_listing_subtype INTEGER, listingdetail_listing_status INTEGER)");
    old.execSQL("CREATE TABLE mypropertylisting (mypropertylisting_internal_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "mypropertylisting_listing_id INTEGER UNIQUE)");
    old.execSQL("CREATE TABLE openhome (openhome_internal_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "openhome_id INTEGER UNIQUE, openhome_listing_id INTEGER)");
    // The other version 4 tables get one placeholder column each; they only need to exist.
    for (final String table : new String[] { "district", "featuredlisting", "image", "listingtype", "listingtypesubtype",
        "pricingmethod", "recentpropertylisting", "region", "suburb", "westpacatm", "westpacbranch" }) {
      old.execSQL("CREATE TABLE " + table + " (x INTEGER)");
    }
    // The address is stored as JSON text; the load below reads its first line from it.
    old.execSQL("INSERT INTO listingdetail (listingdetail_id, listingdetail_address) VALUES (7, '{\"text\":[\"12 Queen Street\"]}')");
    old.execSQL("INSERT INTO mypropertylisting (mypropertylisting_listing_id) VALUES (7)");
    // The version is set and the file closed, so the helper's next open sees version 4.
    old.setVersion(4);
    old.close();

    final SQLiteDatabase db = helper.getWritableDatabase();
    // Opening through the helper must leave the file at version 11 with the later listing-detail
    // columns added.
    assertEquals(11, db.getVersion());
    final List<String> columns = helper.getDbListingDetail().getColumnNames(db);
    assertTrue(columns.containsAll(Arrays.asList(RESDbListingDetail.SOLD_DETAILS,
        RESDbListingDetail.LISTING_STATUS_CHANGE_DATE, RESDbListingDetail.IMAGES_MD5)));
    // These inserts succeed only if the upgrade created the comment, photo and open-home tables.
    assertTrue(helper.getDbMyPropertyComment().insertItem(7, 1, "kept", db));
    assertTrue(helper.getDbMyPropertyPhoto().insertItem(7, 1, "/photos/a.jpg", db));
    assertTrue(helper.getDbOpenHome().insertItem(openHome(31), db, new RESDbOpenHome.UpdateParams(7)));

    final RESListing.MyPropertyListing saved = helper.getDbMyPropertyListing().getItem("7", db, true);
    assertEquals("12 Queen Street", saved.listing.address.text.get(0));
    // The old row never set its status column, and it loads as -1.
    assertEquals(-1, saved.listing.listing_status);
    assertEquals("kept", saved.comments.get(0).comment);
    assertEquals(1, saved.photos.size());
    // No rating was inserted, and ratings loads as an empty list.
    assertEquals(0, saved.ratings.size());
  }
}
