/*
 * Caches listing types in their own table and keeps each type's sub-types in the sub-type table,
 * linked by the parent type id. Every insert or update of a type is followed by a write of its
 * sub_types, which passes the parent id through RESDbListingTypeSubType.UpdateParams so each
 * sub-type row records its parent. Reading with loadLookups set goes the other way, selecting the
 * sub-type rows whose parent column holds the type's id. Both tables report the same two-week
 * refresh frequency.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource.ListingType;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource.ListingTypeSubType;

public class RESDbListingType extends RESDbBase.SimpleDbBase<ListingType> {
  public static final String TABLE_LISTING_TYPE     = "listingtype";

  public static final String LISTINGTYPE_INTERNAL_ID = "listingtype_internal_id";
  /**
   * Server type id; it is the unique column rows are matched on and the value stored as the parent
   * in sub-type rows.
   */
  public static final String LISTINGTYPE_ID         = "listingtype_id";
  public static final String LISTINGTYPE_NAME       = "listingtype_name";
  public static final String LISTINGTYPE_SORTKEY    = "listingtype_sortkey";

  @Override
  public String getTableName() {
    return TABLE_LISTING_TYPE;
  }

  @Override
  protected String getUniqueColumnName() {
    return LISTINGTYPE_ID;
  }

  @Override
  protected String getUniqueId(ListingType item) {
    return Integer.toString(item.id);
  }
  
  /**
   * 1000 × 3600 × 24 × 14 = 1,209,600,000 milliseconds; the long literals keep the arithmetic in
   * long.
   */
  @Override
  protected long getTableRefreshFrequency() {
    // refresh listing type model every two weeks
    return (1000l * 3600l * 24l * 14l);  
  }

  @Override
  public boolean insertItem(ListingType listingType, SQLiteDatabase db, JSADbBase.UpdateParams params) {
    // The sub-types are written whatever the type row's result was, and the returned value
    // reflects only the type row.
    boolean result = super.insertItem(listingType, db, params); 
    String listingTypeId = Integer.toString(listingType.id);
    RESDbListingTypeSubType dbListingTypeSubType = RESApplicationBase.getDbHelperBase().getDbListingTypeSubType();
    // The parent id travels as text in the params, so type 7 gives "7", which the sub-type table
    // stores in its parent column.
    RESDbListingTypeSubType.UpdateParams updateParams = new RESDbListingTypeSubType.UpdateParams(listingTypeId);
    dbListingTypeSubType.insertOrUpdateItems(listingType.sub_types, db, updateParams);
    return result;
  }

  @Override
  public boolean updateItem(ListingType listingType, SQLiteDatabase db, JSADbBase.UpdateParams params) {
    // Mirrors insertItem, so the sub_types are written again after each update of the type row.
    boolean result = super.updateItem(listingType, db, params); 
    String listingTypeId = Integer.toString(listingType.id);
    RESDbListingTypeSubType dbListingTypeSubType = RESApplicationBase.getDbHelperBase().getDbListingTypeSubType();
    RESDbListingTypeSubType.UpdateParams updateParams = new RESDbListingTypeSubType.UpdateParams(listingTypeId);
    dbListingTypeSubType.insertOrUpdateItems(listingType.sub_types, db, updateParams);
    return result;
  }

  @Override
  protected ContentValues getContentValuesForInsert(ListingType item, SQLiteDatabase db, JSADbBase.UpdateParams params){
    return getContentValuesForInsertOrUpdate(item, db, params);
  }
  
  @Override
  protected ContentValues getContentValuesForUpdate(ListingType item, SQLiteDatabase db, JSADbBase.UpdateParams params){
    return getContentValuesForInsertOrUpdate(item, db, params);
  }

  /**
   * Sub-types are not part of this row; they are stored in the sub-type table.
   */
  protected ContentValues getContentValuesForInsertOrUpdate(ListingType listingType, SQLiteDatabase db, JSADbBase.UpdateParams params){
    ContentValues cv = new ContentValues();
    cv.put(LISTINGTYPE_ID, listingType.id);
    cv.put(LISTINGTYPE_NAME, listingType.name);
    cv.put(LISTINGTYPE_SORTKEY, listingType.sort_key);
    return cv;
  }
  
  @Override
  public ListingType loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean loadLookups, JSADbBase.QueryParams params) {
    ListingType listingType = null;
    if (c != null && c.getColumnCount() != 0) {
      listingType = new ListingType();
      listingType.id = c.getInt(c.getColumnIndex(LISTINGTYPE_ID));
      listingType.name = c.getString(c.getColumnIndex(LISTINGTYPE_NAME));
      listingType.sort_key = c.getInt(c.getColumnIndex(LISTINGTYPE_SORTKEY));
      // Sub-types are loaded only when loadLookups is set; otherwise sub_types keeps the value a
      // new ListingType starts with.
      if (loadLookups) {
        String listingTypeId = Integer.toString(listingType.id);
        RESDbListingTypeSubType dbListingTypeSubType = RESApplicationBase.getDbHelperBase().getDbListingTypeSubType();
        // Selects by the parent column rather than by the sub-type id, and passes loadLookups on.
        List<ListingTypeSubType> listingTypeSubtypes = dbListingTypeSubType.getSelectedItems(RESDbListingTypeSubType.LISTINGTYPESUBTYPE_LISTINGTYPE_ID,
            listingTypeId, db, loadLookups);
        listingType.sub_types = listingTypeSubtypes;
      }
    }
    return listingType;
  }

  @Override
  public void createTable(SQLiteDatabase db) throws Exception {
    if (db == null || !db.isOpen()) {
      throw new Exception("unable to create table: " + TABLE_LISTING_TYPE);
    }
    // LISTINGTYPE_ID is UNIQUE, so a second row with the same server id cannot be inserted.
    db.execSQL("CREATE TABLE " + getTableName() + " ("
        + LISTINGTYPE_INTERNAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + LISTINGTYPE_ID + " INTEGER UNIQUE, "
        + LISTINGTYPE_NAME + " TEXT, "
        + LISTINGTYPE_SORTKEY + " INTEGER" + ");");
  }

  /**
   * No migrations: every version change leaves this table as createTable made it.
   */
  @Override
  public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception{
  }
}
