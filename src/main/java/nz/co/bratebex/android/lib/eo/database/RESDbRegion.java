/*
 * Caches regions with their id, name, bounds and an updated flag. Bounds are encoded to text by
 * RESDbUtil.encodeObject on write and decoded back with decodeBounds on read. The flag is stored
 * as 1 or 0. Rows are matched on the server region id, and the table is due for refresh after two
 * weeks. The updated column was added for database version 4 with a default of 1.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;

public class RESDbRegion extends RESDbBase.SimpleDbBase<RESRegionResource.Region> {
	
	public final static String REGION_INTERNAL_ID = "region_internal_id";
	public final static String REGION_ID = "region_id";
	public final static String REGION_NAME = "region_name";
	public final static String REGION_BOUNDS = "region_bounds";
	public final static String REGION_UPDATED = "region_updated";
	public final static String TABLE_REGION = "region";
	
	public RESDbRegion() {
	}

	@Override
	public String getTableName() {
		return TABLE_REGION;
	}

	@Override
	protected String getUniqueColumnName() {
		return REGION_ID;
	}
	
	@Override
	protected String getUniqueId(RESRegionResource.Region item) {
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
	protected ContentValues getContentValuesForInsert(RESRegionResource.Region item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	@Override
	protected ContentValues getContentValuesForUpdate(RESRegionResource.Region item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	/**
	 * SQLite has no boolean type, so updated becomes 1 or 0, and bounds becomes text through
	 * encodeObject, which decodeBounds reverses on read.
	 */
	protected ContentValues getContentValuesForInsertOrUpdate(RESRegionResource.Region item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		ContentValues cv = new ContentValues();
		
		try {
			cv.put(REGION_ID, item.id);
			cv.put(REGION_NAME, item.name);
			cv.put(REGION_BOUNDS, RESDbUtil.encodeObject(item.bounds));
			cv.put(REGION_UPDATED, item.updated ? 1 : 0);
		} catch (Exception ex) {
		}
		
		return cv;
	}
	
	@Override
	public RESRegionResource.Region loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		RESRegionResource.Region item = null;
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}
		
		item = new RESRegionResource.Region();
		
		// Each field is read by column name from the row the cursor is positioned on.
		try {
			item.id = c.getInt(c.getColumnIndex(REGION_ID));
			item.name = c.getString(c.getColumnIndex(REGION_NAME));
			item.bounds = RESDbUtil.decodeBounds(c.getString(c.getColumnIndex(REGION_BOUNDS)));
			// Any nonzero value reads as true, matching the 1 written for true.
			item.updated = c.getInt(c.getColumnIndex(REGION_UPDATED)) != 0;
		} catch (Exception ex) {
		}
		
		return item;
	}
	
	@Override
	public void createTable(SQLiteDatabase db) throws Exception {
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to create table: "+TABLE_REGION);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE "+TABLE_REGION+" (");
		sb.append(REGION_INTERNAL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(REGION_ID+" INTEGER UNIQUE, ");
		sb.append(REGION_NAME+" TEXT, ");
		sb.append(REGION_BOUNDS+" TEXT, ");
		// DEFAULT 1 means a row inserted without this column reads back as updated.
		sb.append(REGION_UPDATED+" INTEGER NOT NULL DEFAULT 1");
		sb.append(");");
		
		db.execSQL(sb.toString());
		
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
		// Runs only when an upgrade crosses from 3 or below to 4 or above. For example, 2 to 5
		// adds the column but 4 to 5 does not.
		if ((oldVersion <= 3) && (newVersion >= 4)) {
			upgradeTable3_4(db);
		}
	}
	
	private void upgradeTable3_4(SQLiteDatabase db) throws Exception {
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to update table: "+TABLE_REGION);
		}

		// SQLite accepts adding a NOT NULL column only with a non-null default; existing rows
		// receive 1 and so read as updated.
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN "+REGION_UPDATED+" INTEGER NOT NULL DEFAULT 1;");
	}
	
}
