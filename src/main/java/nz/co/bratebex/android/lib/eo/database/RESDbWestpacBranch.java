/*
 * Maps Branch objects to and from rows of one SQLite table, giving the generic base class the
 * table name, unique column, item key, refresh interval, row values and row decoding it needs.
 * Inserts and updates share one conversion that stores the name, the phone, a 0/1 weekend flag,
 * and the location and contacts as encoded text. Loading reverses each of these steps with the
 * matching decode calls. The branch name is returned both as the unique column and as each item's
 * unique id, and the table declares that column UNIQUE. createTable needs an open database and
 * must run before any row is written.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;

public class RESDbWestpacBranch extends RESDbBase.SimpleDbBase<RESWestpacResource.Branch>
{
	/**
	 * Table name, also returned by getTableName.
	 */
	public static final String TABLE_WESTPACBRANCH = "westpacbranch";

	/**
	 * Filled in by SQLite through AUTOINCREMENT; the insert and update values never set it, and
	 * loading never reads it back.
	 */
	public static final String WESTPACBRANCH_INTERNAL_ID = "westpacbranch_internal_id"; //int
	public static final String WESTPACBRANCH_NAME = "westpacbranch_name"; //string
	/**
	 * Holds the text from RESDbUtil.encodeObject and is read back with RESDbUtil.decodeLocation,
	 * so both calls must keep the same format.
	 */
	public static final String WESTPACBRANCH_LOCATION = "westpacbranch_location"; //string, encoded
	public static final String WESTPACBRANCH_CONTACTS = "westpacbranch_contacts"; //string, encoded
	public static final String WESTPACBRANCH_CONTACT_PHONE = "westpacbranch_contact_phone"; //string
	/**
	 * Stored as 1 or 0 on write, and read back as true for any non-zero value.
	 */
	public static final String WESTPACBRANCH_OPEN_WEEKENDS = "westpacbranch_open_weekends"; //int (bool)

	@Override
	public String getTableName()
	{
		return TABLE_WESTPACBRANCH;
	}

	@Override
	protected String getUniqueColumnName()
	{
		// Must name the column declared UNIQUE in createTable, and must agree with getUniqueId,
		// which returns the value stored in that column.
		return WESTPACBRANCH_NAME;
	}

	@Override
	protected String getUniqueId(RESWestpacResource.Branch item)
	{
		return item.name;
	}

	@Override
	protected long getTableRefreshFrequency()
	{
		// Two weeks in milliseconds, which isTableRefreshRequired compares against the stored
		// timestamp.
		return TABLE_REFRESH_TWO_WEEKS;
	}

	@Override
	protected ContentValues getContentValuesForInsert(RESWestpacResource.Branch item,
			SQLiteDatabase database,
			JSADbBase.UpdateParams updateParams)
	{
		return getContentValuesForInsertOrUpdate(item, database, updateParams);
	}

	@Override
	protected ContentValues getContentValuesForUpdate(RESWestpacResource.Branch item,
			SQLiteDatabase database,
			JSADbBase.UpdateParams updateParams)
	{
		return getContentValuesForInsertOrUpdate(item, database, updateParams);
	}

	/**
	 * Builds one ContentValues used for both insert and update, so the two paths always write the
	 * same five columns. The internal id is never put.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate(RESWestpacResource.Branch item,
			SQLiteDatabase database,
			JSADbBase.UpdateParams updateParams)
	{
		ContentValues contentValues = new ContentValues();
		try
		{
			contentValues.put(WESTPACBRANCH_NAME, item.name);
			contentValues.put(WESTPACBRANCH_CONTACT_PHONE, item.contact_phone);
			// SQLite has no boolean column, so the flag is stored as an integer.
			contentValues.put(WESTPACBRANCH_OPEN_WEEKENDS, item.open_weekends ? 1 : 0);
			// Location and contacts are objects, so each is encoded to a single text value to fit
			// one column.
			contentValues.put(WESTPACBRANCH_LOCATION, RESDbUtil.encodeObject(item.location));
			contentValues.put(WESTPACBRANCH_CONTACTS, RESDbUtil.encodeObject(item.contacts));
		}
		catch (Exception ex) { }
		return contentValues;
	}

	@Override
	public RESWestpacResource.Branch loadItemFromCursor(Cursor cursor,
			SQLiteDatabase database,
			boolean extended,
			JSADbBase.QueryParams queryParams)
	{
		// A null cursor or one with no columns gives null instead of an empty Branch.
		if (cursor != null && cursor.getColumnCount() != 0)
		{
			RESWestpacResource.Branch branch = new RESWestpacResource.Branch();
			try
			{
				branch.name = cursor.getString(cursor.getColumnIndex(WESTPACBRANCH_NAME));
				branch.contact_phone = cursor.getString(cursor.getColumnIndex(WESTPACBRANCH_CONTACT_PHONE));
				// Any non-zero value reads as open on weekends, which matches the 1/0 written on
				// insert.
				branch.open_weekends = (0 != cursor.getInt(cursor.getColumnIndex(WESTPACBRANCH_OPEN_WEEKENDS)));
				branch.location = RESDbUtil.decodeLocation(cursor.getString(cursor.getColumnIndex(WESTPACBRANCH_LOCATION)));
				branch.contacts = RESDbUtil.decodeContacts(cursor.getString(cursor.getColumnIndex(WESTPACBRANCH_CONTACTS)));
			}
			catch (Exception ex) { }
			return branch;
		}
		return null;
	}

	@Override
	public void createTable(SQLiteDatabase database) throws Exception
	{
		// Throws instead of running SQL on a closed or missing database.
		if (database == null || !database.isOpen())
			throw new Exception("unable to create table: " + TABLE_WESTPACBRANCH);

		// The UNIQUE on the name column enforces one row per branch name, the same value returned
		// as the unique column and item key.
		String sql = "CREATE TABLE " + TABLE_WESTPACBRANCH
					 + " ("
					 + WESTPACBRANCH_INTERNAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					 + WESTPACBRANCH_NAME + " TEXT UNIQUE, "
					 + WESTPACBRANCH_LOCATION + " TEXT, "
					 + WESTPACBRANCH_CONTACTS + " TEXT, "
					 + WESTPACBRANCH_CONTACT_PHONE + " TEXT, "
					 + WESTPACBRANCH_OPEN_WEEKENDS + " INTEGER"
					 + ");";
		database.execSQL(sql);
	}

	@Override
	public void upgradeTable(SQLiteDatabase database,
			int oldVersion,
			int newVersion) throws Exception
	{
	}
}
