/*
 * Keeps a set of listings by storing only each listing's id, with the full details held in the
 * listing-detail table. A shallow read returns a FullListing with just its id set. A deep read
 * also fetches the listing-detail row for that id and fills the same object from it through the
 * application's db helper. The base class matches rows on the listing id, and no upgrade step
 * changes the table.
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

public final class RESDbRecentPropertyListing extends RESDbBase.SimpleDbBase<RESListing.FullListing> {
	
	public final static String INTERNAL_ID = "recentpropertylisting_internal_id";
	/**
	 * Holds the listing's own id and is UNIQUE, so a listing appears at most once.
	 */
	public final static String ID = "recentpropertylisting_listing_id";
	public final static String TABLE_NAME = "recentpropertylisting";
	
	public RESDbRecentPropertyListing() {
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String getUniqueColumnName() {
		return ID;
	}
	
	@Override
	protected String getUniqueId(RESListing.FullListing item) {
		return Integer.toString(item.id);
	}
	
	@Override
	protected ContentValues getContentValuesForInsert(RESListing.FullListing item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	@Override
	protected ContentValues getContentValuesForUpdate(RESListing.FullListing item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	/**
	 * Only the listing id is written, for both insert and update.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate(RESListing.FullListing item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		ContentValues cv = new ContentValues();
		
		try {
			cv.put(ID, item.id);
		} catch (Exception ex) {
		}
		
		return cv;
	}
	
	@Override
	public RESListing.FullListing loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		RESListing.FullListing item = null;
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}
		
		item = new RESListing.FullListing();
		
		item.id = c.getInt(c.getColumnIndex(ID));
		
		// load the full listing details from db
		if (deep) {
			// The detail cursor is closed in finally, so it is released even if loading into the
			// item throws.
			Cursor ldCursor = RESApplicationBase.getDbHelperBase().getDbListingDetail().getItemCursor(Integer.toString(item.id), db, deep);
			try {
				// Fills the item created above rather than returning a new object.
				RESApplicationBase.getDbHelperBase().getDbListingDetail().loadIntoItemFromCursor(item, ldCursor, db, deep);
			} finally {
				ldCursor.close();
			}
		}
		
		return item;
	}
	
	@Override
	public void createTable(SQLiteDatabase db) throws Exception {
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to create table: "+TABLE_NAME);
		}
		
		// Only two columns: the AUTOINCREMENT key and the UNIQUE listing id.
		List<JSATuple<String, String>> columns = new ArrayList<JSATuple<String, String>>();
		columns.add(new JSATuple<String, String>(INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
		columns.add(new JSATuple<String, String>(ID, "INTEGER UNIQUE"));
		
		db.execSQL(buildCreateTableSQL(columns));
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
	}
}
