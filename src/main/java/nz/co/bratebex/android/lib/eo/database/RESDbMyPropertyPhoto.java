/*
 * Stores photos attached to saved properties in the mypropertyphoto table. Unlike the comment and
 * rating tables, it has no separate id column, so the autoincrement INTERNAL_ID serves as the
 * unique key. Writes take category, file URL and timestamp from the item and the listing id from
 * UpdateParams. Reads rebuild an item from the cursor's current row. The table is created when
 * upgrading across version 7, and no listing index is built for it.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

/**
 * database wrapper for photos of saved properties
 */
@SuppressWarnings("ConstantConditions")
public final class RESDbMyPropertyPhoto extends RESDbBase<RESListing.MyPropertyPhoto, JSADbBase.QueryParams, RESDbMyPropertyPhoto.UpdateParams> {

    public static final String TABLE_NAME = "mypropertyphoto";

    public static final String INTERNAL_ID = "mypropertyphoto_internal_id";
    public static final String LISTING_ID = "mypropertyphoto_listing_id";
    public static final String CATEGORY = "mypropertyphoto_category";
    public static final String FILE_URL = "mypropertyphoto_file_url";
    public static final String UPDATE_TIMESTAMP = "mypropertyphoto_update_timestamp";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Matching rests on the autoincrement INTERNAL_ID, so an item can only be matched for update
     * once it carries the internal_id assigned on insert, for example one read back through
     * loadItemFromCursor.
     */
    @Override
    protected String getUniqueColumnName() {
        return INTERNAL_ID;
    }

    @Override
    protected String getUniqueId(RESListing.MyPropertyPhoto item) {
        return Integer.toString(item.internal_id);
    }

    @Override
    protected ContentValues getContentValuesForInsert(RESListing.MyPropertyPhoto item, SQLiteDatabase database, UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(RESListing.MyPropertyPhoto item, SQLiteDatabase database, UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    /**
     * INTERNAL_ID is never written, so SQLite assigns it on insert and an update leaves it
     * unchanged. The listing id comes only from param. Exceptions are swallowed, and the values
     * put before the failure are returned.
     */
    protected ContentValues getContentValuesForInsertOrUpdate(RESListing.MyPropertyPhoto item, SQLiteDatabase database, UpdateParams param) {
        ContentValues out = new ContentValues();
        try {
            out.put(LISTING_ID, param.mListingId);
            out.put(CATEGORY, item.category);
            out.put(FILE_URL, item.file_url);
            out.put(UPDATE_TIMESTAMP, item.updated_at);
        } catch (Exception ignored) {
        }
        return out;
    }

    @Override
    public RESListing.MyPropertyPhoto loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean extended, JSADbBase.QueryParams param) {

        // Returns null for a null cursor or one with no columns. LISTING_ID is not read back, so
        // loaded photos carry no link to their listing.
        if (cursor == null || cursor.getColumnCount() == 0)
            return null;

        RESListing.MyPropertyPhoto out = new RESListing.MyPropertyPhoto();
        // The key is checked with isNull first, so a NULL key stays null instead of going through
        // getInt.
        out.internal_id = cursor.isNull(cursor.getColumnIndex(INTERNAL_ID)) ? null : cursor.getInt(cursor.getColumnIndex(INTERNAL_ID));
        out.category = cursor.getInt(cursor.getColumnIndex(CATEGORY));
        out.file_url = cursor.getString(cursor.getColumnIndex(FILE_URL));
        out.updated_at = cursor.getString(cursor.getColumnIndex(UPDATE_TIMESTAMP));

        return out;
    }

    /**
     * Creates a new photo row for the listing with a null timestamp. The internal id is left unset
     * for SQLite to assign.
     */
    public boolean insertItem(int listing_id, int category, String file_url, SQLiteDatabase database) {
        UpdateParams options = new UpdateParams(listing_id);

        RESListing.MyPropertyPhoto item = new RESListing.MyPropertyPhoto();
        item.category = category;
        item.file_url = file_url;
        item.updated_at = null;

        return super.insertItem(item, database, options);
    }

    /**
     * Supplies LISTING_ID for writes, since the mapping does not take it from the item.
     */
    public static class UpdateParams extends JSADbBase.UpdateParams {

        private int mListingId;

        public UpdateParams(int listing_id) {
            this.mListingId = listing_id;
        }
    }

    @Override
    public void createTable(SQLiteDatabase database) throws Exception {

        // Fails fast on a null or closed database before any SQL runs.
        if (database == null || !database.isOpen()) throw new Exception("unable to create table: " + TABLE_NAME);

        List<JSATuple<String, String>> table = new ArrayList<JSATuple<String, String>>();
        table.add(new JSATuple<String, String>(INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
        table.add(new JSATuple<String, String>(LISTING_ID, "INTEGER"));
        table.add(new JSATuple<String, String>(CATEGORY, "INTEGER"));
        table.add(new JSATuple<String, String>(FILE_URL, "TEXT"));
        table.add(new JSATuple<String, String>(UPDATE_TIMESTAMP, "TEXT"));
        database.execSQL(buildCreateTableSQL(table));
    }

    /**
     * Creating the table when moving from 6 or lower to 7 or higher covers every older database,
     * whatever version it starts from.
     */
    @Override
    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {

        // version 7
        if (oldVersion <= 6 && newVersion >= 7) {
            createTable(database);
        }
    }
}
