/*
 * Maps saved-property comments between RESListing.MyPropertyComment objects and the
 * mypropertycomment SQLite table by filling in the RESDbBase hooks for table name, unique key, row
 * conversion and schema steps. Every write goes through getContentValuesForInsertOrUpdate. That
 * method takes the comment fields from the item but the listing id from UpdateParams, so each
 * write needs an UpdateParams built for the owning listing. Reads rebuild an item from the
 * cursor's current row and leave out the listing id. The table is created when upgrading to
 * database version 5, and its listing index is added at version 6.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

/**
 * database wrapper for comments on saved properties
 */
@SuppressWarnings("ConstantConditions")
public final class RESDbMyPropertyComment extends RESDbBase<RESListing.MyPropertyComment, JSADbBase.QueryParams, RESDbMyPropertyComment.UpdateParams> {

    public static final String TABLE_NAME = "mypropertycomment";

    /**
     * Local autoincrement key, kept apart from ID, which holds the comment's own id and is
     * declared UNIQUE.
     */
    public static final String INTERNAL_ID = "mypropertycomment_internal_id";
    public static final String ID = "mypropertycomment_id";
    public static final String LISTING_ID = "mypropertycomment_listing_id";
    public static final String CATEGORY = "mypropertycomment_category";
    public static final String COMMENT = "mypropertycomment_comment";
    public static final String UPDATE_TIMESTAMP = "mypropertycomment_update_timestamp";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Rows are matched on the ID column, and getUniqueId supplies the value to match as the
     * decimal string of item.id.
     */
    @Override
    protected String getUniqueColumnName() {
        return ID;
    }

    @Override
    protected String getUniqueId(RESListing.MyPropertyComment item) {
        return Integer.toString(item.id);
    }

    @Override
    protected ContentValues getContentValuesForInsert(RESListing.MyPropertyComment item, SQLiteDatabase database, UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(RESListing.MyPropertyComment item, SQLiteDatabase database, UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    /**
     * Insert and update share this mapping, so both write all five data columns. INTERNAL_ID is
     * left out so SQLite assigns it. LISTING_ID comes from param, not from the item. Any exception
     * is logged and the values put so far are returned, so a null param yields values holding only
     * ID.
     */
    protected ContentValues getContentValuesForInsertOrUpdate(RESListing.MyPropertyComment item, SQLiteDatabase database, UpdateParams param) {
        ContentValues out = new ContentValues();
        try {
            out.put(ID, item.id);
            out.put(LISTING_ID, param.mListingId);
            out.put(CATEGORY, item.category);
            out.put(COMMENT, item.comment);
            out.put(UPDATE_TIMESTAMP, item.updated_at);
        } catch (Exception e) {
            JSALogUtil.e("error compiling content values", e);
        }
        return out;
    }

    @Override
    public RESListing.MyPropertyComment loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean extended, JSADbBase.QueryParams param) {

        // Reads the row the cursor is already positioned on. A null cursor, or one with no
        // columns, gives null instead of an item. The listing id column is not read back.
        if (cursor == null || cursor.getColumnCount() == 0)
            return null;

        RESListing.MyPropertyComment out = new RESListing.MyPropertyComment();
        // Both keys are checked with isNull first, so a NULL key stays null instead of going
        // through getInt.
        out.internal_id = cursor.isNull(cursor.getColumnIndex(INTERNAL_ID)) ? null : cursor.getInt(cursor.getColumnIndex(INTERNAL_ID));
        out.id = cursor.isNull(cursor.getColumnIndex(ID)) ? null : cursor.getInt(cursor.getColumnIndex(ID));
        out.category = cursor.getInt(cursor.getColumnIndex(CATEGORY));
        out.comment = cursor.getString(cursor.getColumnIndex(COMMENT));
        out.updated_at = cursor.getString(cursor.getColumnIndex(UPDATE_TIMESTAMP));

        return out;
    }

    /**
     * Builds a new comment with no id and a null timestamp. The listing id goes through
     * UpdateParams because the mapping reads it only from the params.
     */
    public boolean insertItem(int listing_id, int category, String comment, SQLiteDatabase database) {
        UpdateParams options = new UpdateParams(listing_id);

        RESListing.MyPropertyComment item = new RESListing.MyPropertyComment();
        item.category = category;
        item.comment = comment;
        item.updated_at = null;

        return super.insertItem(item, database, options);
    }

    /**
     * Carries the owning listing id into getContentValuesForInsertOrUpdate, where it is the only
     * source of LISTING_ID on writes.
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
        table.add(new JSATuple<String, String>(ID, "INTEGER UNIQUE"));
        table.add(new JSATuple<String, String>(LISTING_ID, "INTEGER"));
        table.add(new JSATuple<String, String>(CATEGORY, "INTEGER"));
        table.add(new JSATuple<String, String>(COMMENT, "TEXT"));
        table.add(new JSATuple<String, String>(UPDATE_TIMESTAMP, "TEXT"));
        database.execSQL(buildCreateTableSQL(table));

        // Indexes LISTING_ID, the column RESDbMyPropertyListing selects on when it loads a
        // listing's comments.
        database.execSQL(buildCreateIndexSQL(LISTING_ID));
    }

    /**
     * Steps run by version range. An upgrade from 4 or lower to 6 or higher runs only createTable,
     * which already builds the index. The second step fires only when starting at exactly 5, so an
     * upgrade from 5 to 6 adds just the index.
     */
    @Override
    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {

        // version 5
        if (oldVersion <= 4 && newVersion >= 5) {
            createTable(database);
        }

        // version 6
        if (oldVersion == 5 && newVersion >= 6) {
            upgradeTableCreateListingIndex(database);
        }
    }

    private void upgradeTableCreateListingIndex(SQLiteDatabase database) {
        database.execSQL(buildCreateIndexSQL(LISTING_ID));
    }
}
