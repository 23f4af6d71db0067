/*
 * Keeps the set of featured listings in a table that holds only each listing's id. The full
 * listing data is written to and read from the listing detail table through the application's
 * database helper. Inserts and updates write the id row first and then insert or update the
 * detail. Reads look up the detail by the stored id.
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
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESDbFeaturedListing extends RESDbBase.SimpleDbBase<RESListing.FullListing>
{
	///////////////
    // constants
    ///////////////
	public static final String TABLE_NAME = "featuredlisting";
	public static final String INTERNAL_ID = "featuredlisting_internal_id";
	/**
	 * Resolves to "featuredlisting_listing_id".
	 */
	public static final String ID = TABLE_NAME + "_listing_id";

	//////////////////////////////
	// abstract dbbase implementation
	//////////////////////////////
	@Override
	public String getTableName ()
	{
		return TABLE_NAME;
	}
	@Override
	protected String getUniqueColumnName ()
	{
		return ID;
	}
	@Override
	protected String getUniqueId (RESListing.FullListing serverItem)
	{
		return Integer.toString (serverItem.id);
	}
	@Override
	protected ContentValues getContentValuesForInsert (RESListing.FullListing serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
	{
		return getContentValuesForInsertOrUpdate (serverItem, database, updateParams);
	}
	@Override
	protected ContentValues getContentValuesForUpdate (RESListing.FullListing serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
	{
		return getContentValuesForInsertOrUpdate (serverItem, database, updateParams);
	}
	/**
	 * Only the id is written here; all other listing fields go to the detail table.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate (RESListing.FullListing serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
	{
		ContentValues cv = new ContentValues ();
		try
		{
			cv.put (ID, serverItem.id);
		}
	    catch (Exception e)
	    {
	    }
	    return cv;
	}
    @Override
    public boolean insertItem (RESListing.FullListing serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
    {
    	// The detail table is touched only when the id row was written; a failed insert returns
    	// false at once.
    	boolean success = super.insertItem (serverItem, database, updateParams);
    	if (!success)
    	{
    		return false;
    	}
    	// The result is that of the detail write, so true means both tables were written with the
    	// same database and updateParams.
    	return RESApplicationBase.getDbHelperBase ().getDbListingDetail ().insertOrUpdateItem (serverItem, database, updateParams);
    }
    @Override
    public boolean updateItem (RESListing.FullListing serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
    {
    	// Same two-step order as insertItem: the id row first, then the detail.
    	boolean success = super.updateItem (serverItem, database, updateParams);
    	if (!success)
    	{
    		return false;
    	}
    	return RESApplicationBase.getDbHelperBase ().getDbListingDetail ().insertOrUpdateItem (serverItem, database, updateParams);
    }
    @Override
    public RESListing.FullListing loadItemFromCursor (Cursor cursor, SQLiteDatabase database, boolean fullDatabaseLookup, JSADbBase.QueryParams queryParams)
    {
    	// Stays null when the cursor is null or has no columns.
    	RESListing.FullListing dummy = null;
		if (cursor != null && cursor.getColumnCount () != 0)
		{
			// Read as a string because the detail table's getItem takes a string id.
			String id = cursor.getString (cursor.getColumnIndex (ID));
	        // The lookup flag and query params are passed unchanged to the detail table, and its
	        // result is returned as is.
	        return RESApplicationBase.getDbHelperBase ().getDbListingDetail ().getItem (id, database, fullDatabaseLookup, queryParams);
		}
        return dummy;
    }

    //////////////////////////////
    // abstract simpledbbase implementation
    //////////////////////////////
    @Override
    public void createTable (SQLiteDatabase database) throws Exception
    {
        if (database == null || !database.isOpen ())
        {
            throw new Exception ("unable to create table: " + getTableName ());
        }
        List<JSATuple<String,String>> columns = new ArrayList<JSATuple<String,String>> ();
        columns.add (new JSATuple<String,String> (INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
        // UNIQUE on the listing id means the same listing cannot be stored as featured twice.
        columns.add (new JSATuple<String,String> (ID, "INTEGER UNIQUE"));
        database.execSQL (buildCreateTableSQL (columns));
    }
    /**
     * No migration steps run for any version change.
     */
    @Override
    public void upgradeTable (SQLiteDatabase db, int oldVersion, int newVersion) throws Exception
    {
    }
}
