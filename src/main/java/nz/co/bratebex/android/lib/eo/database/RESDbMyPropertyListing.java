/*
 * Keeps the list of saved properties in the mypropertylisting table, one row per listing id, and
 * puts together the full saved-property view on read. The listing id is both the stored value and
 * the unique key, so inserts, updates and existence checks all work from it. A read with extended
 * set pulls listing details from the listing-detail table through the shared db helper. It then
 * gathers comments, ratings and photos from the three child tables by the same id. The timestamp
 * column is added when upgrading to database version 5.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESDbHelperBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

/**
 * database wrapper for saved properties
 */
@SuppressWarnings("ConstantConditions")
public final class RESDbMyPropertyListing extends RESDbBase.SimpleDbBase<RESListing.MyPropertyListing> {

    public static final String TABLE_NAME = "mypropertylisting";

    public static final String INTERNAL_ID = "mypropertylisting_internal_id";
    /**
     * Despite the name ID, this column stores the listing id. It is also the unique column, so
     * each listing can be saved at most once.
     */
    public static final String ID = "mypropertylisting_listing_id";
    public static final String UPDATE_TIMESTAMP = "mypropertylisting_update_timestamp";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getUniqueColumnName() {
        return ID;
    }

    @Override
    protected String getUniqueId(RESListing.MyPropertyListing item) {
        return Integer.toString(item.listing_id);
    }

    @Override
    protected ContentValues getContentValuesForInsert(RESListing.MyPropertyListing item, SQLiteDatabase database, JSADbBase.UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(RESListing.MyPropertyListing item, SQLiteDatabase database, JSADbBase.UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    /**
     * Only the listing id and timestamp are written; INTERNAL_ID is left for SQLite to assign.
     * Exceptions are swallowed without logging, and whatever values were put before the failure
     * are returned.
     */
    protected ContentValues getContentValuesForInsertOrUpdate(RESListing.MyPropertyListing item, SQLiteDatabase database, JSADbBase.UpdateParams param) {
        ContentValues out = new ContentValues();
        try {
            out.put(ID, item.listing_id);
            out.put(UPDATE_TIMESTAMP, item.updated_at);
        } catch (Exception ignored) {
        }
        return out;
    }

    @Override
    public RESListing.MyPropertyListing loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean extended, JSADbBase.QueryParams param) {

        // A null cursor, or one with no columns, returns null; otherwise the cursor's current row
        // is read.
        if (cursor == null || cursor.getColumnCount() == 0)
            return null;

        RESDbHelperBase dbHelper = RESApplicationBase.getDbHelperBase();

        // load base details
        RESListing.MyPropertyListing out = new RESListing.MyPropertyListing();
        out.listing_id = cursor.getInt(cursor.getColumnIndex(ID));
        out.updated_at = cursor.getString(cursor.getColumnIndex(UPDATE_TIMESTAMP));

        // Without extended, only the id and timestamp are filled in; the nested listing, comments,
        // ratings and photos stay as the new object left them.
        if (extended) {

            // load full data from ListingDetail
            Cursor listingDetailCursor = dbHelper.getDbListingDetail().getItemCursor(Integer.toString(out.listing_id), database, extended, param);
            try {
                out.listing = dbHelper.getDbListingDetail().loadItemFromCursor(listingDetailCursor, database, extended, param);
            } finally {
                listingDetailCursor.close();
            }

            // load comments
            out.comments = dbHelper.getDbMyPropertyComment().getSelectedItems(RESDbMyPropertyComment.LISTING_ID, Integer.toString(out.listing_id), database, false);

            // load ratings
            out.ratings = dbHelper.getDbMyPropertyRating().getSelectedItems(RESDbMyPropertyRating.LISTING_ID, Integer.toString(out.listing_id), database, false);

            // load photos
            out.photos = dbHelper.getDbMyPropertyPhoto().getSelectedItems(RESDbMyPropertyPhoto.LISTING_ID, Integer.toString(out.listing_id), database, false);

        }

        return out;
    }

    /**
     * Inserts a new saved entry with a null timestamp. Unlike insertOrUpdateItem, it does not
     * check for an existing row for this listing first.
     */
    public boolean insertItem(int listing_id, SQLiteDatabase database) {

        RESListing.MyPropertyListing item = new RESListing.MyPropertyListing();
        item.listing_id = listing_id;
        item.updated_at = null;

        return insertItem(item, database);
    }

    /**
     * Checks for an existing row by listing id, then updates it or inserts a new one. Both paths
     * write a null timestamp, so saving an already-saved listing again clears its stored
     * timestamp.
     */
    public boolean insertOrUpdateItem(int listing_id, SQLiteDatabase database) {
        boolean exists = exists(Integer.toString(listing_id), database);

        RESListing.MyPropertyListing item = new RESListing.MyPropertyListing();
        item.listing_id = listing_id;
        item.updated_at = null;

        return exists ? updateItem(item, database) : insertItem(item, database);
    }

    @Override
    public void createTable(SQLiteDatabase database) throws Exception {

        if (database == null || !database.isOpen()) throw new Exception("unable to create table: " + TABLE_NAME);

        List<JSATuple<String, String>> table = new ArrayList<JSATuple<String, String>>();
        table.add(new JSATuple<String, String>(INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
        table.add(new JSATuple<String, String>(ID, "INTEGER UNIQUE"));
        table.add(new JSATuple<String, String>(UPDATE_TIMESTAMP, "TEXT"));
        database.execSQL(buildCreateTableSQL(table));
    }

    /**
     * Upgrading from version 4 or lower adds the timestamp column with ALTER TABLE, so on those
     * databases the table must already exist. createTable already declares the column.
     */
    @Override
    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {

        // version 5
        if (oldVersion <= 4 && newVersion >= 5) {
            upgradeTableTimestamp(database);
        }
    }

    private void upgradeTableTimestamp(SQLiteDatabase database) {
        String alter = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UPDATE_TIMESTAMP + " TEXT;";
        database.execSQL(alter);
    }
}
