/*
 * Stores listing sub-types, with each row tagged with the id of the listing type it belongs to.
 * The parent id does not come from the sub-type object. It arrives through the nested
 * UpdateParams, which RESDbListingType fills when it writes a type's sub_types, and readers find a
 * type's sub-types by selecting on that parent column.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource.ListingTypeSubType;

public class RESDbListingTypeSubType 
    extends RESDbBase<ListingTypeSubType, JSADbBase.QueryParams, RESDbListingTypeSubType.UpdateParams> {
  public static final String TABLE_LISTING_TYPE_SUB_TYPE  = "listingtypesubtype";
  
  public static final String LISTINGTYPESUBTYPE_INTERNAL_ID = "listingtypesubtype_internal_id";
  public static final String LISTINGTYPESUBTYPE_ID          = "listingtypesubtype_id";
  public static final String LISTINGTYPESUBTYPE_NAME        = "listingtypesubtype_name";
  public static final String LISTINGTYPESUBTYPE_SORT_KEY    = "listingtypesubtype_sort_key";
  /**
   * Parent type id, written from UpdateParams and used as the selection column when a type's
   * sub-types are loaded; it is never read back into the sub-type object.
   */
  public static final String LISTINGTYPESUBTYPE_LISTINGTYPE_ID = "listingtypesubtype_listingtype_id";

  @Override
  public String getTableName() {
    return TABLE_LISTING_TYPE_SUB_TYPE;
  }

  @Override
  protected String getUniqueColumnName() {
    return LISTINGTYPESUBTYPE_ID;
  }

  @Override
  protected String getUniqueId(ListingTypeSubType item) {
    return Integer.toString(item.id);
  }
  
  /**
   * 14 days in milliseconds, 1,209,600,000, the same value as the listing type table.
   */
  @Override
  protected long getTableRefreshFrequency() {
    // refresh listing type model every two weeks
    return (1000l * 3600l * 24l * 14l);  
  }

  @Override
  protected ContentValues getContentValuesForInsert(ListingTypeSubType item, SQLiteDatabase db, UpdateParams params) {
    return getContentValuesForInsertOrUpdate(item, db, params);
  }

  @Override
  protected ContentValues getContentValuesForUpdate(ListingTypeSubType item, SQLiteDatabase db, UpdateParams params) {
    return getContentValuesForInsertOrUpdate(item, db, params);
  }

  public ContentValues getContentValuesForInsertOrUpdate(ListingTypeSubType item, SQLiteDatabase db, UpdateParams params){
    ContentValues cv = new ContentValues();
    // Without params the parent column is stored as NULL, so the row never matches a selection by
    // parent id.
    String listingTypeId = (params != null ? params.mListingTypeId : null);
    cv.put(LISTINGTYPESUBTYPE_ID, item.id);
    cv.put(LISTINGTYPESUBTYPE_NAME, item.name);
    cv.put(LISTINGTYPESUBTYPE_SORT_KEY, item.sort_key);
    // The id arrives as text but the column is INTEGER; SQLite's integer affinity stores numeric
    // text such as "7" as the integer 7.
    cv.put(LISTINGTYPESUBTYPE_LISTINGTYPE_ID, listingTypeId);
    return cv;
  }

  @Override
  public ListingTypeSubType loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean loadLookups, JSADbBase.QueryParams params) {
    ListingTypeSubType listingTypeSubtype = null;
    // A null cursor or one without columns gives null.
    if (c != null && c.getColumnCount() != 0) {
      listingTypeSubtype = new ListingTypeSubType();
      listingTypeSubtype.id = c.getInt(c.getColumnIndex(LISTINGTYPESUBTYPE_ID));
      listingTypeSubtype.name = c.getString(c.getColumnIndex(LISTINGTYPESUBTYPE_NAME));
      listingTypeSubtype.sort_key = c.getInt(c.getColumnIndex(LISTINGTYPESUBTYPE_SORT_KEY));
    }
    return listingTypeSubtype;
  }
  
  @Override
  public void createTable(SQLiteDatabase db) throws Exception {
    if (db == null || !db.isOpen()) {
      throw new Exception("unable to create table: " + TABLE_LISTING_TYPE_SUB_TYPE);
    }
    // LISTINGTYPESUBTYPE_ID is UNIQUE across the whole table, not per parent type.
    db.execSQL("CREATE TABLE " + getTableName() + " ("
        + LISTINGTYPESUBTYPE_INTERNAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + LISTINGTYPESUBTYPE_ID + " INTEGER UNIQUE, "
        + LISTINGTYPESUBTYPE_NAME + " TEXT, "
        + LISTINGTYPESUBTYPE_SORT_KEY + " INTEGER, "
        + LISTINGTYPESUBTYPE_LISTINGTYPE_ID + " INTEGER" + ");");
  }

  /**
   * No migrations are defined for this table.
   */
  @Override
  public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception{
  }

  /**
   * Carries the parent type id from RESDbListingType to the content values; the outer class reads
   * the private field directly, which Java allows for nested classes.
   */
  public static class UpdateParams extends JSADbBase.UpdateParams {
    private String mListingTypeId;

    public UpdateParams(String listingTypeId) {
      mListingTypeId = listingTypeId;
    }
  }
}
