/*
 * Stores per-category ratings of saved properties in the mypropertyrating table. Each row has a
 * UNIQUE id column, used for matching, next to the autoincrement internal id. Writes map the
 * item's fields plus the listing id from UpdateParams; reads rebuild an item from the cursor's
 * current row. insertOrUpdateItem looks up an existing row for a listing and category and rewrites
 * only its rating and timestamp instead of adding another row. The table is created when upgrading
 * to database version 5, and its listing index is added at version 6.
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
 * database wrapper for ratings of saved properties
 */
@SuppressWarnings("ConstantConditions")
public final class RESDbMyPropertyRating extends RESDbBase<RESListing.MyPropertyRating, JSADbBase.QueryParams, RESDbMyPropertyRating.UpdateParams> {

    public static final String TABLE_NAME = "mypropertyrating";

    public static final String INTERNAL_ID = "mypropertyrating_internal_id";
    public static final String ID = "mypropertyrating_id";
    public static final String LISTING_ID = "mypropertyrating_listing_id";
    public static final String CATEGORY = "mypropertyrating_category";
    public static final String RATING = "mypropertyrating_rating";
    public static final String UPDATE_TIMESTAMP = "mypropertyrating_update_timestamp";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Rows are matched on the ID column, using the decimal string of item.id as the value.
     */
    @Override
    protected String getUniqueColumnName() {
        return ID;
    }

    @Override
    protected String getUniqueId(RESListing.MyPropertyRating item) {
        return Integer.toString(item.id);
    }

    @Override
    protected ContentValues getContentValuesForInsert(RESListing.MyPropertyRating item, SQLiteDatabase database, UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(RESListing.MyPropertyRating item, SQLiteDatabase database, UpdateParams param) {
        return getContentValuesForInsertOrUpdate(item, database, param);
    }

    /**
     * Shared by insert and update, so both write every data column. A failure is logged and the
     * values put up to that point are returned, for example only ID when param is null.
     */
    protected ContentValues getContentValuesForInsertOrUpdate(RESListing.MyPropertyRating item, SQLiteDatabase database, UpdateParams param) {
        ContentValues out = new ContentValues();
        try {
            out.put(ID, item.id);
            out.put(LISTING_ID, param.mListingId);
            out.put(CATEGORY, item.category);
            out.put(RATING, item.rating);
            out.put(UPDATE_TIMESTAMP, item.updated_at);
        } catch (Exception e) {
            JSALogUtil.e("error compiling content values", e);
        }
        return out;
    }

    @Override
    public RESListing.MyPropertyRating loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean extended, JSADbBase.QueryParams param) {

        // A null cursor, or one with no columns, returns null.
        if (cursor == null || cursor.getColumnCount() == 0)
            return null;

        RESListing.MyPropertyRating out = new RESListing.MyPropertyRating();
        // The autoincrement key is read directly, while id is checked with isNull so a NULL id
        // stays null.
        out.internal_id = cursor.getInt(cursor.getColumnIndex(INTERNAL_ID));
        out.id = cursor.isNull(cursor.getColumnIndex(ID)) ? null : cursor.getInt(cursor.getColumnIndex(ID));
        out.category = cursor.getInt(cursor.getColumnIndex(CATEGORY));
        out.rating = cursor.getInt(cursor.getColumnIndex(RATING));
        out.updated_at = cursor.getString(cursor.getColumnIndex(UPDATE_TIMESTAMP));

        return out;
    }

    /**
     * Inserts a new rating with no id and a null timestamp. It does not look for an existing
     * rating in the same category.
     */
    public boolean insertItem(int listing_id, int category, int rating, SQLiteDatabase database) {
        UpdateParams options = new UpdateParams(listing_id);

        RESListing.MyPropertyRating item = new RESListing.MyPropertyRating();
        item.category = category;
        item.rating = rating;
        item.updated_at = null;

        return super.insertItem(item, database, options);
    }

    /**
     * Looks up rows where both LISTING_ID and CATEGORY equal the given values. If none match, a
     * new row is inserted. Otherwise only RATING and the timestamp of the first returned row are
     * rewritten, addressed by its internal id. Example: listing 12, category 3, rating 4 inserts a
     * row; a later call with rating 5 finds that row and sets its rating to 5 and its timestamp to
     * null.
     */
    public boolean insertOrUpdateItem(int listing_id, int category, int rating, SQLiteDatabase database) {

        String whereArgs[] = { LISTING_ID, CATEGORY };
        String whereValues[] = { Integer.toString(listing_id), Integer.toString(category) };
        List<RESListing.MyPropertyRating> rowList = getSelectedItems(whereArgs, whereValues, database, false, null);
        if (rowList.size() == 0) {
            return insertItem(listing_id, category, rating, database);
        } else {
            ContentValues values = new ContentValues();
            values.put(RATING, rating);
            // The cast selects ContentValues.put(String, String); a bare null would be ambiguous
            // among put's overloads.
            values.put(UPDATE_TIMESTAMP, (String)null);
            // True when at least one row was updated.
            return super.updateSelectedRows(INTERNAL_ID, Integer.toString(rowList.get(0).internal_id), values, database) != 0 ? true : false;
        }
    }

    /**
     * Carries the listing id into the mapping, which takes LISTING_ID only from here.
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
        table.add(new JSATuple<String, String>(RATING, "INTEGER"));
        table.add(new JSATuple<String, String>(UPDATE_TIMESTAMP, "TEXT"));
        database.execSQL(buildCreateTableSQL(table));

        database.execSQL(buildCreateIndexSQL(LISTING_ID));

    }

    /**
     * As in the comment table: an upgrade from 4 or lower to 6 or higher runs only createTable,
     * which builds the index itself. Starting at exactly 5 adds just the index.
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
