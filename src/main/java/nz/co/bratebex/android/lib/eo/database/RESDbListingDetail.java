/*
 * Stores full listing records in a SQLite table, one row per server listing id, and rebuilds them
 * from cursors. The base class handles writes and asks this class for the unique column, the row
 * id and the ContentValues. Nested objects are encoded to text by RESDbUtil there and the write
 * time is stamped, and reads decode the same columns back. The write stamp drives
 * isDataRefreshRequired, while markExpired changes only the expired flag. The schema is built in
 * two steps: createTable makes the first columns and then runs upgradeTable from version 1 to 11,
 * so new and upgraded installs end with the same columns.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESDbListingDetail extends RESDbBase.SimpleDbBase<RESListing.FullListing> {
  public static final String TABLE_NAME                = "listingdetail";

  // booleans
  public static final String EXPIRED                   = "listingdetail_expired";

  // integers
  public static final String INTERNAL_ID               = "listingdetail_internal_id";
  /**
   * Server listing id and the unique column the base class matches rows on; it is declared INTEGER
   * UNIQUE, so each listing has at most one row.
   */
  public static final String ID                        = "listingdetail_id";
  public static final String BEDROOMS                  = "listingdetail_bedrooms";
  public static final String BATHROOMS                 = "listingdetail_bathrooms";
  public static final String CAR_SPACES                = "listingdetail_carspaces";
  public static final String LISTING_TYPE              = "listingdetail_listing_type";
  public static final String LISTING_SUBTYPE           = "listingdetail_listing_subtype";
  public static final String LISTING_STATUS            = "listingdetail_listing_status";
  /**
   * Milliseconds since the epoch of the last insert or update of the row, set locally at write
   * time rather than taken from the listing.
   */
  public static final String UPDATE_TIMESTAMP          = "listingdetail_update_timestamp";

  // Strings
  public static final String LOCATION                  = "listingdetail_location";
  public static final String ADDRESS                   = "listingdetail_address";
  public static final String PRICE                     = "listingdetail_price";
  public static final String LISTING_NUMBER            = "listingdetail_listing_number";
  public static final String OPEN_HOMES                = "listingdetail_open_homes";
  public static final String IMAGES                    = "listingdetail_images";
  /**
   * Written with encodeObject and read back with decodeImages, the same pair used for IMAGES.
   */
  public static final String IMAGES_MD5                = "listingdetail_images_md5";
  public static final String URL                       = "listingdetail_url";
  public static final String TEASER                    = "listingdetail_teaser";
  public static final String DESCRIPTION               = "listingdetail_description";
  public static final String AGENTS                    = "listingdetail_agents";
  public static final String SOLD_DETAILS              = "listingdetail_sold_details";
  /**
   * Kept as the raw string from the listing; it is never parsed into a Date here.
   */
  public static final String LISTING_STATUS_CHANGE_DATE= "listingdetail_listing_status_change_date";

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  protected String getUniqueColumnName() {
    return ID;
  }

  @Override
  protected String getUniqueId(RESListing.FullListing item) {
    // getUniqueId must return a String, so the int id is turned into text; listing 42 becomes
    // "42".
    return Integer.toString(item.id);
  }

  @Override
  protected ContentValues getContentValuesForInsert(RESListing.FullListing item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
    // Inserts and updates build the same full column set, so an update overwrites every stored
    // field and also restarts the refresh timestamp.
    return getContentValuesForInsertOrUpdate(item, db, params);
  }

  @Override
  protected ContentValues getContentValuesForUpdate(RESListing.FullListing item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
    return getContentValuesForInsertOrUpdate(item, db, params);
  }

  protected ContentValues getContentValuesForInsertOrUpdate(RESListing.FullListing item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
    ContentValues cv = new ContentValues();
    try {
      cv.put(ID, item.id);
      // Nested objects are stored as text from RESDbUtil.encodeObject and must be read back with
      // the matching decode call in loadIntoItemFromCursor.
      cv.put(LOCATION, RESDbUtil.encodeObject(item.location));
      cv.put(ADDRESS, RESDbUtil.encodeObject(item.address));
      cv.put(PRICE, RESDbUtil.encodeObject(item.price));
      cv.put(BEDROOMS, item.bedrooms);
      cv.put(BATHROOMS, item.bathrooms);
      cv.put(CAR_SPACES, item.car_spaces);
      cv.put(LISTING_NUMBER, item.listing_no);
      cv.put(LISTING_TYPE, item.listing_type_id);
      cv.put(LISTING_SUBTYPE, item.listing_subtype_id);
      cv.put(OPEN_HOMES, RESDbUtil.encodeObject(item.open_homes));
      cv.put(IMAGES, RESDbUtil.encodeObject(item.images));
      cv.put(IMAGES_MD5, RESDbUtil.encodeObject(item.images_md5));
      cv.put(URL, item.url);
      cv.put(TEASER, item.teaser);
      cv.put(DESCRIPTION, item.description);
      cv.put(AGENTS, RESDbUtil.encodeObject(item.agents));
      // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back with any
      // non-zero value meaning true.
      cv.put(EXPIRED, item.expired ? 1 : 0);
      // isDataRefreshRequired compares against this value, so every insert or update starts the
      // refresh window again.
      cv.put(UPDATE_TIMESTAMP, (new Date()).getTime());
      cv.put(LISTING_STATUS, item.listing_status);
      cv.put(LISTING_STATUS_CHANGE_DATE, item.status_change_date);
      cv.put(SOLD_DETAILS, RESDbUtil.encodeObject(item.sold_details));
      return cv;
    } catch (Exception exception) {
      // values encoded so far are kept
    }
    // Only reached when a put or an encode throws; the columns after the failing one are not
    // written.
    return cv;
  }

  public boolean isDataRefreshRequired(int listingId, SQLiteDatabase db) {
    // Looks the row up by the listing id as text, the same form getUniqueId produces.
    Cursor c = getItemCursor(Integer.toString(listingId), db, false);
    try {

    // No stored row means the detail has never been fetched, so a refresh is due.
    if (c.getCount() == 0) {
      return true;
    } else {
      try {
        Date now = new Date();
        // The stored value is in milliseconds, as written by getContentValuesForInsertOrUpdate.
        Date updateTimestamp = new Date(c.getLong(c.getColumnIndex(UPDATE_TIMESTAMP)));
        // A timestamp later than now, for example after the device clock moved back, gives a
        // negative diff, so the row counts as current.
        long diff = now.getTime() - updateTimestamp.getTime();
        // The comparison is strict, so a row exactly 24 h old is still current.
        if (diff > RESListing.LISTING_REFRESH_FREQUENCY) {
          return true;
        }
      } catch (Exception exception) {
        // Any failure while reading the timestamp counts as stale, so a bad row leads to a refetch
        // instead of an error.
        return true;
      }
      return false;
    }
    } finally {
      // The cursor is closed on every return path, including the early return for a missing row.
      c.close();
    }
  }

  /**
   * Writes only the EXPIRED column and leaves UPDATE_TIMESTAMP alone, so marking a listing does
   * not delay its next refresh; passing false clears the flag.
   */
  public boolean markExpired(int listingId, boolean markExpired, SQLiteDatabase db) {
    ContentValues cv = new ContentValues();
    cv.put(EXPIRED, markExpired ? 1 : 0);
    // ID is unique, so at most one row matches; the result is true only when exactly one row
    // changed, and an unknown listing id gives false.
    return db.update(getTableName(), cv, ID + " =? ", new String[] { Integer.toString(listingId) }) == 1;
  }

  @Override
  public RESListing.FullListing loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean loadSubLookups, JSADbBase.QueryParams params) {
    RESListing.FullListing item = null;
    // A null cursor or one without columns gives null rather than an empty listing.
    if (c != null && c.getColumnCount() != 0) {
      item = new RESListing.FullListing();
      loadIntoItemFromCursor(item, c, db, loadSubLookups);
    }
    return item;
  }

  /**
   * Fills an existing item in place from the cursor's current row, so the caller must position the
   * cursor first.
   */
  public void loadIntoItemFromCursor(RESListing.FullListing item, Cursor c, SQLiteDatabase db, boolean loadSubLookups) {
    try {
      item.id = c.getInt(c.getColumnIndex(ID));
      item.location = RESDbUtil.decodeLocation(c.getString((c.getColumnIndex(LOCATION))));
      item.address = RESDbUtil.decodeAddress(c.getString(c.getColumnIndex(ADDRESS)));
      item.price = RESDbUtil.decodePrice(c.getString(c.getColumnIndex(PRICE)));
      item.bedrooms = c.getInt(c.getColumnIndex(BEDROOMS));
      item.bathrooms = c.getInt(c.getColumnIndex(BATHROOMS));
      item.car_spaces = c.getInt(c.getColumnIndex(CAR_SPACES));
      item.listing_no = c.getString(c.getColumnIndex(LISTING_NUMBER));
      item.listing_type_id = c.getInt(c.getColumnIndex(LISTING_TYPE));
      item.listing_subtype_id = c.getInt(c.getColumnIndex(LISTING_SUBTYPE));
      item.open_homes = RESDbUtil.decodeOpenHomes(c.getString(c.getColumnIndex(OPEN_HOMES)));
      item.images = RESDbUtil.decodeImages(c.getString(c.getColumnIndex(IMAGES)));
      item.images_md5 = RESDbUtil.decodeImages(c.getString(c.getColumnIndex(IMAGES_MD5)));
      item.url = c.getString(c.getColumnIndex(URL));
      item.teaser = c.getString(c.getColumnIndex(TEASER));
      item.description = c.getString(c.getColumnIndex(DESCRIPTION));
      item.agents = RESDbUtil.decodeAgents((c.getString(c.getColumnIndex(AGENTS))));
      item.expired = c.getInt(c.getColumnIndex(EXPIRED)) != 0;
      item.update_timestamp = new Date(c.getLong(c.getColumnIndex(UPDATE_TIMESTAMP)));
      // LISTING_STATUS is added by an upgrade, so older rows hold NULL there; NULL becomes -1,
      // which keeps it apart from a stored status of 0.
      item.listing_status = (c.isNull(c.getColumnIndex(LISTING_STATUS)) ? -1 : c.getInt(c.getColumnIndex(LISTING_STATUS)));
      item.sold_details = RESDbUtil.decodeSoldDetails(c.getString(c.getColumnIndex(SOLD_DETAILS)));
      item.status_change_date = c.getString(c.getColumnIndex(LISTING_STATUS_CHANGE_DATE));
    } catch (Exception exception) {
      // Loading stops at the failing column: fields set before it keep their new values, the rest
      // keep what the item held, and no exception reaches the caller.
      JSALogUtil.e("error loading into item from cursor", exception, RESDbListingDetail.class);
    }
  }

  @Override
  public void createTable(SQLiteDatabase db) throws Exception {
    // A missing or closed database is reported as an exception before any SQL is run.
    if (db == null || !db.isOpen()) {
      throw new Exception("unable to create table: " + TABLE_NAME);
    }

    List<JSATuple<String, String>> namesAndTypes = new ArrayList<JSATuple<String, String>>();
    // The autoincrement key is only SQLite's row key; lookups, updates and markExpired all go by
    // ID.
    namesAndTypes.add(new JSATuple<String, String>(INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
    namesAndTypes.add(new JSATuple<String, String>(ID, "INTEGER UNIQUE"));

    namesAndTypes.add(new JSATuple<String, String>(LOCATION, "TEXT"));
    namesAndTypes.add(new JSATuple<String, String>(ADDRESS, "TEXT"));
    namesAndTypes.add(new JSATuple<String, String>(PRICE, "TEXT"));

    namesAndTypes.add(new JSATuple<String, String>(BEDROOMS, "INTEGER"));
    namesAndTypes.add(new JSATuple<String, String>(BATHROOMS, "INTEGER"));
    namesAndTypes.add(new JSATuple<String, String>(CAR_SPACES, "INTEGER"));

    namesAndTypes.add(new JSATuple<String, String>(LISTING_NUMBER, "TEXT"));

    namesAndTypes.add(new JSATuple<String, String>(OPEN_HOMES, "TEXT"));
    namesAndTypes.add(new JSATuple<String, String>(IMAGES, "TEXT"));
    namesAndTypes.add(new JSATuple<String, String>(URL, "TEXT"));

    namesAndTypes.add(new JSATuple<String, String>(TEASER, "TEXT"));
    namesAndTypes.add(new JSATuple<String, String>(DESCRIPTION, "TEXT"));

    namesAndTypes.add(new JSATuple<String, String>(AGENTS, "TEXT"));

    namesAndTypes.add(new JSATuple<String, String>(EXPIRED, "INTEGER"));
    namesAndTypes.add(new JSATuple<String, String>(UPDATE_TIMESTAMP, "INTEGER"));

    // The created table lacks LISTING_TYPE, LISTING_SUBTYPE, LISTING_STATUS, SOLD_DETAILS,
    // LISTING_STATUS_CHANGE_DATE and IMAGES_MD5, which the upgrade call below adds.
    db.execSQL(buildCreateTableSQL(namesAndTypes));

    // add the columns introduced by the later upgrades
    upgradeTable(db, 1, 11);
  }

  /**
   * Each step runs when the old version is at or below its start and the new version at or above
   * its end, so one call applies several steps in order. For example 5 to 9 runs only 7_8 and 8_9,
   * and 1 to 11 runs every step, after which 10_11 finds every column present and adds none.
   */
  @Override
  public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
    Log.i("RES", "old version: " + oldVersion + " new version: " + newVersion);
    // This step runs only when oldVersion is exactly 1; with oldVersion 2 or 3 it is skipped, and
    // the two type columns are then added by 10_11 once newVersion reaches 11.
    if (oldVersion == 1) {
      upgradeTable1_2(db);
    }
    if (oldVersion <= 3 && newVersion >= 4) {
      upgradeTable3_4(db);
    }
    if (oldVersion <= 7 && newVersion >= 8) {
      upgradeTable7_8(db);
    }
    if (oldVersion <= 8 && newVersion >= 9) {
      upgradeTable8_9(db);
    }
    if (oldVersion <= 9 && newVersion >=10) {
      upgradeTable9_10(db);
    }
    if (oldVersion <= 10 && newVersion >=11) {
      upgradeTable10_11(db);
    }
  }

  private void upgradeTable1_2(SQLiteDatabase db) {
    // Rows already in the table get NULL in each added column.
    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_TYPE + " INTEGER");
    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_SUBTYPE + " INTEGER");
  }

  private void upgradeTable3_4(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_STATUS + " INTEGER");
  }

  private void upgradeTable7_8(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SOLD_DETAILS + " TEXT");
  }
  
  private void upgradeTable8_9(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_STATUS_CHANGE_DATE + " TEXT");
  }

  private void upgradeTable9_10(SQLiteDatabase db){
    Log.i("RES", "Adding images md5");
    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IMAGES_MD5 + " TEXT");
  }
  
  /**
   * SQLite rejects adding a column that already exists, so each ALTER here runs only after
   * checking the live column list.
   */
  private void upgradeTable10_11(SQLiteDatabase db){
    // adds any column of the earlier upgrades that is still missing
    RESDbListingDetail dbListingdetail = RESApplicationBase.getDbHelperBase().getDbListingDetail();
    // The column list is read once, before any ALTER; each column is checked against it once, so
    // it does not need reading again between statements.
    List<String> columnNames = dbListingdetail.getColumnNames(db);
    
    if(!columnNames.contains(LISTING_TYPE)){
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_TYPE + " INTEGER");
    }
    if(!columnNames.contains(LISTING_SUBTYPE)){
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_SUBTYPE + " INTEGER");
    }
    if(!columnNames.contains(LISTING_STATUS)){
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_STATUS + " INTEGER");
    }
    
    if(!columnNames.contains(SOLD_DETAILS)){
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SOLD_DETAILS + " TEXT");
    }
    if(!columnNames.contains(LISTING_STATUS_CHANGE_DATE)){
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LISTING_STATUS_CHANGE_DATE + " TEXT");
    }
    
    if(!columnNames.contains(IMAGES_MD5)){
      db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IMAGES_MD5 + " TEXT");
    }
  }
}
