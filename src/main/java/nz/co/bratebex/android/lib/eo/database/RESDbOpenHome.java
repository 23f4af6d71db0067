/*
 * Stores one row per open home, holding its server id, the id of the listing it belongs to and an
 * update timestamp, but none of the open-home details. Reading a row goes back through the
 * listing-detail table. loadItemFromCursor loads the owning listing by LISTING_ID, searches its
 * open_homes for the row's ID, and wraps the match together with the listing and the stored
 * timestamp. Writes take the listing id from UpdateParams, because the OpenHome item supplies only
 * its own id and timestamp. The timestamp column was added for database version 6.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESDbOpenHome extends RESDbBase<RESListing.OpenHome, JSADbBase.QueryParams, RESDbOpenHome.UpdateParams> {
	
	/**
	 * Carries the owning listing's id into a write; the outer class reads mListingId directly and
	 * stores it in LISTING_ID.
	 */
	public static class UpdateParams extends JSADbBase.UpdateParams {
		private int mListingId;
		
		public UpdateParams(int listingId) {
			mListingId = listingId;
		}
	};
	
	public final static String INTERNAL_ID = "openhome_internal_id";
	public final static String ID = "openhome_id";
	public final static String LISTING_ID = "openhome_listing_id";
	public final static String UPDATE_TIMESTAMP = "openhome_update_timestamp";
	public final static String TABLE_NAME = "openhome";
	
	public RESDbOpenHome() {
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String getUniqueColumnName() {
		return ID;
	}
	
	/**
	 * Rows are matched on the server open-home id in ID, not on the AUTOINCREMENT INTERNAL_ID.
	 */
	@Override
	protected String getUniqueId(RESListing.OpenHome item) {
		return Integer.toString(item.id);
	}

	@Override
	protected ContentValues getContentValuesForInsert(RESListing.OpenHome item, SQLiteDatabase db, UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	@Override
	protected ContentValues getContentValuesForUpdate(RESListing.OpenHome item, SQLiteDatabase db, UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	/**
	 * Insert and update write the same three columns. The listing id comes from params and the id
	 * and timestamp from the item, while INTERNAL_ID is assigned by SQLite.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate(RESListing.OpenHome item, SQLiteDatabase db, UpdateParams params) {
		ContentValues cv = new ContentValues();
		
		try {
			cv.put(ID, item.id);
			cv.put(LISTING_ID, params.mListingId);
			cv.put(UPDATE_TIMESTAMP, item.updated_at);
		} catch (Exception ex) {
		}
		
		return cv;
	}
	
	public RESListing.FullListing loadListingFromCursor(Cursor c, SQLiteDatabase db, boolean deep) {
		return loadListingFromCursor(c, db, deep, null);
	}
	
	/**
	 * Expects the cursor to be positioned on a row. Returns null for a null or column-less cursor;
	 * otherwise it fetches the whole listing from the listing-detail table, keyed by LISTING_ID
	 * converted to a string.
	 */
	public RESListing.FullListing loadListingFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}

		int listingId = c.getInt(c.getColumnIndex(LISTING_ID));
		
		return RESApplicationBase.getDbHelperBase().getDbListingDetail().getItem(Integer.toString(listingId), db, deep);
	}
	
	@Override
	public RESListing.ListedOpenHome loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		RESListing.ListedOpenHome item = null;
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}

		final int id = c.getInt(c.getColumnIndex(ID));
		
		final RESListing.FullListing listing = loadListingFromCursor(c, db, deep, params);
		if ((listing == null) || (listing.open_homes == null) || (listing.open_homes.size() == 0)) {
			return null;
		}
		
		// Keeps the open home whose id equals this row's ID; id is final so the anonymous matcher
		// can capture it.
		RESListing.OpenHome oh = JSAArrayUtil.find(listing.open_homes, new JSAArrayUtil.FindFunction<RESListing.OpenHome>() {
			@Override
			public boolean matches(RESListing.OpenHome item) {
				return item.id == id;
			}
		});
		
		if (oh != null) {
			// The timestamp is taken from this table's row, not from the listing, so it reflects
			// the value stored at the last write.
			String timestamp = c.getString(c.getColumnIndex(UPDATE_TIMESTAMP));
			item = new RESListing.ListedOpenHome(oh, listing, timestamp);
		}
		
		return item;
	}
	
	@Override
	public void createTable(SQLiteDatabase db) throws Exception {
		
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to create table: "+TABLE_NAME);
		}
		
		// ID is UNIQUE so each open home is stored once, while LISTING_ID is not, so one listing
		// can own many rows.
		List<JSATuple<String, String>> columns = new ArrayList<JSATuple<String, String>>();
		columns.add(new JSATuple<String, String>(INTERNAL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"));
		columns.add(new JSATuple<String, String>(ID, "INTEGER UNIQUE"));
		columns.add(new JSATuple<String, String>(LISTING_ID, "INTEGER"));
		columns.add(new JSATuple<String, String>(UPDATE_TIMESTAMP, "TEXT"));
		
		db.execSQL(buildCreateTableSQL(columns));
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
		// Runs only when an upgrade crosses from 5 or below to 6 or above. For example, 4 to 7
		// adds the column but 6 to 7 does not; tables built by createTable already have it.
		if ((oldVersion <= 5) && (newVersion >= 6)) {
			upgradeTableTimestamp(db);
		}
	}
	
	private void upgradeTableTimestamp(SQLiteDatabase db) {
		String alterSQL = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+UPDATE_TIMESTAMP+" TEXT;";
		db.execSQL(alterSQL);
	}
	
}
