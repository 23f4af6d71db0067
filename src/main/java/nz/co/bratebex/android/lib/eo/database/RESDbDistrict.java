/*
 * Maps district records from the server resource to and from a SQLite table keyed by the server
 * district id. Inserts and updates share one ContentValues builder, and rows are read back into
 * District objects. Bounds are stored as encoded text and the updated flag as 0 or 1. New tables
 * get every column, and databases from before version 4 gain the updated column through an ALTER
 * TABLE.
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
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource;

public final class RESDbDistrict extends RESDbBase.SimpleDbBase<RESDistrictResource.District>
{
    ///////////////
    // constants
    ///////////////
    public static final String TABLE_DISTRICT = "district";
    /**
     * A local autoincrement key; the server id has its own UNIQUE column.
     */
    public static final String DISTRICT_INTERNAL_ID = "district_internal_id";
    public static final String DISTRICT_ID = "district_id";
    public static final String DISTRICT_NAME = "district_name";
    public static final String DISTRICT_REGION_ID = "district_region_id";
    public static final String DISTRICT_BOUNDS = "district_bounds";
    public static final String DISTRICT_UPDATED = "district_updated";

    //////////////////////////////
    // abstract dbbase implementation
    //////////////////////////////
    @Override
    public String getTableName()
    {
        return TABLE_DISTRICT;
    }
    @Override
    protected String getUniqueColumnName()
    {
        return DISTRICT_ID;
    }
    @Override
    protected String getUniqueId (RESDistrictResource.District serverItem)
    {
        // The id becomes a string to act as the base class's unique key, matched against the
        // DISTRICT_ID column.
        return Integer.toString (serverItem.id);
    }
    @Override
    protected long getTableRefreshFrequency()
    {
        // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, which still fits in an int before it widens
        // to long.
        return 14 * 24 * 60 * 60 * 1000; // 14 days
    }
    @Override
    protected ContentValues getContentValuesForInsert (RESDistrictResource.District serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
    {
        return getContentValuesForInsertOrUpdate (serverItem, database, updateParams);
    }
    @Override
    protected ContentValues getContentValuesForUpdate (RESDistrictResource.District serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
    {
        return getContentValuesForInsertOrUpdate (serverItem, database, updateParams);
    }
    /**
     * Both insert and update use this method, so both write the same five columns; the internal id
     * is never set here.
     */
    protected ContentValues getContentValuesForInsertOrUpdate (RESDistrictResource.District serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
    {
    	ContentValues cv = new ContentValues ();
    	// If any put throws, for example while encoding the bounds, the values added so far are
    	// returned without the rest.
    	try
    	{
    		cv.put (DISTRICT_ID, serverItem.id);
    		cv.put (DISTRICT_NAME, serverItem.name);
    		cv.put (DISTRICT_REGION_ID, serverItem.region_id);
    		cv.put (DISTRICT_BOUNDS, RESDbUtil.encodeObject (serverItem.bounds));
    		// Stored as 1 or 0 because SQLite has no boolean type; on reading, any non-zero value
    		// means true.
    		cv.put (DISTRICT_UPDATED, serverItem.updated ? 1 : 0);
    	}
        catch (Exception e)
        {
        }
        return cv;
    }
    @Override
    public RESDistrictResource.District loadItemFromCursor (Cursor cursor, SQLiteDatabase database, boolean fullDatabaseLookup, JSADbBase.QueryParams queryParams)
    {
    	RESDistrictResource.District district = null;
    	// Returns null for a null cursor or one with no columns. Otherwise it returns a District,
    	// which may be only partly filled if a read throws.
    	if (cursor != null && cursor.getColumnCount () != 0)
    	{
    		district = new RESDistrictResource.District ();
    		try
    		{
        		district.id = cursor.getInt (cursor.getColumnIndex (DISTRICT_ID));
        		district.name = cursor.getString (cursor.getColumnIndex (DISTRICT_NAME));
        		district.region_id = cursor.getInt (cursor.getColumnIndex (DISTRICT_REGION_ID));
        		// Bounds are read back through decodeBounds, the counterpart of the encodeObject
        		// call used when writing.
        		district.bounds = RESDbUtil.decodeBounds (cursor.getString (cursor.getColumnIndex (DISTRICT_BOUNDS)));
                district.updated = cursor.getInt (cursor.getColumnIndex (DISTRICT_UPDATED)) != 0;
    		}
            catch (Exception e)
            {
            }
    	}
        return district;
    }
    @Override
    public void createTable (SQLiteDatabase database) throws Exception
    {
        if (database == null || !database.isOpen ())
        {
            throw new Exception ("unable to create table: " + getTableName ());
        }
        List<JSATuple<String,String>> columns = new ArrayList<JSATuple<String,String>> ();
        columns.add (new JSATuple<String,String> (DISTRICT_INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
        columns.add (new JSATuple<String,String> (DISTRICT_ID, "INTEGER UNIQUE"));
        columns.add (new JSATuple<String,String> (DISTRICT_NAME, "TEXT"));
        columns.add (new JSATuple<String,String> (DISTRICT_REGION_ID, "INTEGER"));
        columns.add (new JSATuple<String,String> (DISTRICT_BOUNDS, "TEXT"));
        // Uses the same default as upgradeTable3_4, so new and upgraded tables end up with the
        // same column definition.
        columns.add (new JSATuple<String,String> (DISTRICT_UPDATED, "INTEGER NOT NULL DEFAULT 1"));
        database.execSQL (buildCreateTableSQL (columns));
    }
    @Override
    public void upgradeTable (SQLiteDatabase db, int oldVersion, int newVersion) throws Exception
    {
        // Runs for any upgrade that crosses from 3 or below to 4 or above, such as 2→5. A 4→5
        // upgrade skips it, because a version 4 table already has the column.
        if (oldVersion <= 3 && newVersion >= 4)
        {
            upgradeTable3_4 (db);
        }
    }
    private void upgradeTable3_4 (SQLiteDatabase db) throws Exception
    {
        if (db == null || !db.isOpen ())
        {
            throw new Exception ("unable to update table: " + getTableName ());
        }
        // Existing rows take 1 from the NOT NULL DEFAULT, so every migrated district reads back as
        // updated.
        db.execSQL ("ALTER TABLE " + getTableName () + " ADD COLUMN " + DISTRICT_UPDATED + " INTEGER NOT NULL DEFAULT 1;");
    }
}
