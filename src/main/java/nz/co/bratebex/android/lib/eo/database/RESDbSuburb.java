/*
 * Caches suburbs with their id, name, region and district ids, bounds and an updated flag. Bounds
 * go through RESDbUtil.encodeObject on write and decodeBounds on read. The flag is stored as 1 or
 * 0. Rows are matched on the server suburb id, and the table is due for refresh after two weeks.
 * The updated column was added for database version 4 with a default of 1.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource;

public class RESDbSuburb extends RESDbBase.SimpleDbBase<RESSuburbResource.Suburb> {
	
	public final static String SUBURB_INTERNAL_ID = "suburb_internal_id";
	public final static String SUBURB_ID = "suburb_id";
	public final static String SUBURB_NAME = "suburb_name";
	/**
	 * Holds the region id as a plain INTEGER; no foreign-key constraint ties it to the region
	 * table.
	 */
	public final static String SUBURB_REGION_ID = "suburb_region_id";
	public final static String SUBURB_DISTRICT_ID = "suburb_district_id";
	public final static String SUBURB_BOUNDS = "suburb_bounds";
	public final static String SUBURB_UPDATED = "suburb_updated";
	public final static String TABLE_SUBURB = "suburb";
	
	public RESDbSuburb() {
	}

	@Override
	public String getTableName() {
		return TABLE_SUBURB;
	}

	@Override
	protected String getUniqueColumnName() {
		return SUBURB_ID;
	}
	
	@Override
	protected String getUniqueId(RESSuburbResource.Suburb item) {
		return Integer.toString(item.id);
	}
	
	/**
	 * 1,209,600,000 ms (14 days), which still fits in int before widening to long.
	 */
	@Override
	protected long getTableRefreshFrequency() {
		// update every 2 weeks
		return 14*24*3600*1000;
	}

	@Override
	protected ContentValues getContentValuesForInsert(RESSuburbResource.Suburb item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	@Override
	protected ContentValues getContentValuesForUpdate(RESSuburbResource.Suburb item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	/**
	 * Insert and update write the same six columns, and the internal id is left to AUTOINCREMENT.
	 * Bounds become text through encodeObject, and updated becomes 1 or 0.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate(RESSuburbResource.Suburb item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		ContentValues cv = new ContentValues();
		
		try {
			cv.put(SUBURB_ID, item.id);
			cv.put(SUBURB_NAME, item.name);
			cv.put(SUBURB_REGION_ID, item.region_id);
			cv.put(SUBURB_DISTRICT_ID, item.district_id);
			cv.put(SUBURB_BOUNDS, RESDbUtil.encodeObject(item.bounds));
			cv.put(SUBURB_UPDATED, item.updated ? 1 : 0);
		} catch (Exception ex) {
		}
		
		return cv;
	}
	
	@Override
	public RESSuburbResource.Suburb loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		RESSuburbResource.Suburb item = null;
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}
		
		item = new RESSuburbResource.Suburb();
		
		try {
			item.id = c.getInt(c.getColumnIndex(SUBURB_ID));
			item.name = c.getString(c.getColumnIndex(SUBURB_NAME));
			item.region_id = c.getInt(c.getColumnIndex(SUBURB_REGION_ID));
			item.district_id = c.getInt(c.getColumnIndex(SUBURB_DISTRICT_ID));
			// decodeBounds reverses the encodeObject call made when the row was written.
			item.bounds = RESDbUtil.decodeBounds(c.getString(c.getColumnIndex(SUBURB_BOUNDS)));
			// Any nonzero value reads as true.
			item.updated = c.getInt(c.getColumnIndex(SUBURB_UPDATED)) != 0;
		} catch (Exception ex) {
		}
		
		return item;
	}
	
	@Override
	public void createTable(SQLiteDatabase db) throws Exception {
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to create table: "+TABLE_SUBURB);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE "+TABLE_SUBURB+" (");
		sb.append(SUBURB_INTERNAL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// UNIQUE on the server id means a suburb can be stored only once, while many suburbs may
		// share a region or district id.
		sb.append(SUBURB_ID+" INTEGER UNIQUE, ");
		sb.append(SUBURB_NAME+" TEXT, ");
		sb.append(SUBURB_REGION_ID+" INTEGER, ");
		sb.append(SUBURB_DISTRICT_ID+" INTEGER, ");
		sb.append(SUBURB_BOUNDS+" TEXT, ");
		// DEFAULT 1 means a row inserted without this column reads back as updated.
		sb.append(SUBURB_UPDATED+" INTEGER NOT NULL DEFAULT 1");
		sb.append(");");
		
		db.execSQL(sb.toString());
		
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
		// Runs only when an upgrade crosses from 3 or below to 4 or above. For example, 3 to 4
		// adds the column but 4 to 6 does not.
		if ((oldVersion <= 3) && (newVersion >= 4)) {
			upgradeTable3_4(db);
		}
	}
	
	private void upgradeTable3_4(SQLiteDatabase db) throws Exception {
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to update table: "+TABLE_SUBURB);
		}

		// SQLite allows adding a NOT NULL column only with a non-null default; existing rows get
		// 1.
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN "+SUBURB_UPDATED+" INTEGER NOT NULL DEFAULT 1;");
	}
	
}
