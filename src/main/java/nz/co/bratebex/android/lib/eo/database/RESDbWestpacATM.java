/*
 * Caches ATM locations, one row per ATM, each holding its location encoded to text by
 * RESDbUtil.encodeObject and decoded with decodeLocation. There is no server id column, so the
 * unique column is the AUTOINCREMENT internal id. The table is due for refresh after two weeks,
 * and no upgrade step changes it.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;

public class RESDbWestpacATM extends RESDbBase.SimpleDbBase<RESWestpacResource.ATM> {
	
	public final static String WESTPACATM_INTERNAL_ID = "westpacatm_internal_id";
	public final static String WESTPACATM_LOCATION = "westpacatm_location";
	public final static String TABLE_WESTPACATM = "westpacatm";
	
	public RESDbWestpacATM() {
	}
	
	@Override
	public String getTableName() {
		return TABLE_WESTPACATM;
	}

	@Override
	protected String getUniqueColumnName() {
		return WESTPACATM_INTERNAL_ID;
	}
	
	/**
	 * Every item yields the same key "0", whatever its location.
	 */
	@Override
	protected String getUniqueId(RESWestpacResource.ATM item) {
		// hard coded id
		return "0";
	}

	/**
	 * 1,209,600,000 ms (14 days), which fits in int before widening to long.
	 */
	@Override
	protected long getTableRefreshFrequency() {
		// update every 2 weeks
		return 14*24*3600*1000;
	}
	
	@Override
	protected ContentValues getContentValuesForInsert(RESWestpacResource.ATM item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	@Override
	protected ContentValues getContentValuesForUpdate(RESWestpacResource.ATM item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	/**
	 * Only the location is written; the internal id is assigned by SQLite.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate(RESWestpacResource.ATM item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		ContentValues cv = new ContentValues();
		
		try {
			cv.put(WESTPACATM_LOCATION, RESDbUtil.encodeObject(item.location));
		} catch (Exception ex) {
		}
		
		return cv;
	}
	
	@Override
	public RESWestpacResource.ATM loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		RESWestpacResource.ATM item = null;
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}
		
		item = new RESWestpacResource.ATM();
		
		try {
			// decodeLocation reverses the encodeObject call made when the row was written.
			item.location = RESDbUtil.decodeLocation(c.getString(c.getColumnIndex(WESTPACATM_LOCATION)));
		} catch (Exception ex) {
		}
		
		return item;
	}
	
	@Override
	public void createTable(SQLiteDatabase db) throws Exception {
		
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to create table: "+TABLE_WESTPACATM);
		}
		
		String createSql = "CREATE TABLE "+TABLE_WESTPACATM+" ("+
				WESTPACATM_INTERNAL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				WESTPACATM_LOCATION+" TEXT);";
		
		db.execSQL(createSql);
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
	}
}
