/*
 * Stores an image URL with an optional width and height in a SQLite table, using the URL as the
 * unique key. Inserts and updates share one ContentValues builder. Reads turn SQL NULL sizes back
 * into null Integers. The table is indexed on the URL, and databases older than version 3 get the
 * table built during upgrade.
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

public class RESDbImage extends RESDbBase.SimpleDbBase<RESDbImage.Image>
{
	///////////////
    // constants
    ///////////////
	public static final String TABLE_NAME = "image";
	public static final String IMAGE_ID = "image_id";
	public static final String IMAGE_URL = "image_url";
	public static final String IMAGE_WIDTH= "image_width";
	public static final String IMAGE_HEIGHT= "image_height";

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
		// Rows are matched by URL, not by the autoincrement id.
		return IMAGE_URL;
	}
	@Override
	protected String getUniqueId (RESDbImage.Image serverItem)
	{
		return serverItem.url;
	}
	@Override
    protected long getTableRefreshFrequency()
    {
        // Integer.MAX_VALUE ms is about 24.8 days, the longest period an int constant can express
        // here.
        return Integer.MAX_VALUE;
    }
	@Override
	protected ContentValues getContentValuesForInsert (RESDbImage.Image serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
	{
		return getContentValuesForInsertOrUpdate (serverItem, database, updateParams);
	}
	@Override
	protected ContentValues getContentValuesForUpdate (Image serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
	{
		return getContentValuesForInsertOrUpdate (serverItem, database, updateParams);
	}
	/**
	 * The id column is left to SQLite's autoincrement. A null width or height is stored as SQL
	 * NULL.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate (RESDbImage.Image serverItem, SQLiteDatabase database, JSADbBase.UpdateParams updateParams)
	{
		ContentValues cv = new ContentValues ();
		try
		{
			cv.put (IMAGE_URL, serverItem.url);
			cv.put (IMAGE_WIDTH, serverItem.width);
			cv.put (IMAGE_HEIGHT, serverItem.height);
		}
	    catch (Exception e)
	    {
	    }
	    return cv;
	}
    @Override
    public RESDbImage.Image loadItemFromCursor (Cursor cursor, SQLiteDatabase database, boolean fullDatabaseLookup, JSADbBase.QueryParams queryParams)
    {
    	RESDbImage.Image image = null;
    	// Returns null for a null cursor or one with no columns; otherwise an Image is returned
    	// even if a read throws partway.
    	if (cursor != null && cursor.getColumnCount () != 0)
    	{
    		image = new RESDbImage.Image ();
    		try
    		{
	    		image.id = cursor.getInt (cursor.getColumnIndex (IMAGE_ID));
	    		image.url = cursor.getString (cursor.getColumnIndex (IMAGE_URL));
	    		// isNull is checked first because getInt alone cannot report a missing value, so a
	    		// NULL size would come back as a number instead of null.
	    		image.width = cursor.isNull (cursor.getColumnIndex (IMAGE_WIDTH)) ? null : Integer.valueOf (cursor.getInt (cursor.getColumnIndex (IMAGE_WIDTH)));
	    		image.height = cursor.isNull (cursor.getColumnIndex (IMAGE_HEIGHT)) ? null : Integer.valueOf (cursor.getInt (cursor.getColumnIndex (IMAGE_HEIGHT)));
    		}
    		catch (Exception e)
    		{
    		}
    	}
        return image;
    }
    @Override
    public void createTable (SQLiteDatabase database) throws Exception
    {
        if (database == null || !database.isOpen ())
        {
            throw new Exception ("unable to create table: " + getTableName ());
        }
        List<JSATuple<String,String>> columns = new ArrayList<JSATuple<String,String>> ();
        columns.add (new JSATuple<String,String> (IMAGE_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
        columns.add (new JSATuple<String,String> (IMAGE_URL, "TEXT "));
        columns.add (new JSATuple<String,String> (IMAGE_WIDTH, "INTEGER"));
        columns.add (new JSATuple<String,String> (IMAGE_HEIGHT, "INTEGER"));
        database.execSQL (buildCreateTableSQL (columns));
        // Lookups by URL use this index on the URL column.
        database.execSQL (buildCreateIndexSQL (IMAGE_URL));
    }
    @Override
    public void upgradeTable (SQLiteDatabase db, int oldVersion, int newVersion) throws Exception
    {
        // For old versions 1 and 2 the table is created from scratch; versions 3 and later run no
        // steps.
        if (oldVersion < 3)
        {
            upgradeTableOneOrTwoToNow (db, oldVersion, newVersion);
        }
    }
    private void upgradeTableOneOrTwoToNow (SQLiteDatabase db, int oldVersion, int newVersion) throws Exception
    {
        createTable (db);
    }

	//////////////////////////////
	// static inner class
	//////////////////////////////
	public static final class Image
	{
		/**
		 * Filled only when the row is read from the database; the three-argument constructor
		 * leaves it at 0.
		 */
		public int id;
		public String url;
		/**
		 * Boxed so that an unknown size can be null rather than 0.
		 */
		public Integer width;
		public Integer height;
		public Image ()
		{
		}
		public Image (String url, Integer width, Integer height)
		{
			this.url = url;
			this.width = width;
			this.height = height;
		}
	}
}
