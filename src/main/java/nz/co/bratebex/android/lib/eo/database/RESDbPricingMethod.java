/*
 * Caches pricing methods as rows of id, name and sort key. Each PricingMethod is turned into
 * ContentValues on write and rebuilt from the current cursor row on read. Rows are matched on the
 * server pricing-method id, and the base class is told the table is due for refresh after two
 * weeks. No upgrade step changes this table.
 */
package nz.co.bratebex.android.lib.eo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESPricingMethodResource;

public class RESDbPricingMethod extends RESDbBase.SimpleDbBase<RESPricingMethodResource.PricingMethod> {
	
	public final static String PRICINGMETHOD_INTERNAL_ID = "pricingmethod_internal_id";
	/**
	 * Holds the server id and is declared UNIQUE, unlike PRICINGMETHOD_INTERNAL_ID, which SQLite
	 * assigns.
	 */
	public final static String PRICINGMETHOD_ID = "pricingmethod_id";
	public final static String PRICINGMETHOD_NAME = "pricingmethod_name";
	public final static String PRICINGMETHOD_SORT_KEY = "pricingmethod_sort_key";
	public final static String TABLE_PRICINGMETHOD = "pricingmethod";
	
	public RESDbPricingMethod() {
	}

	@Override
	public String getTableName() {
		return TABLE_PRICINGMETHOD;
	}

	@Override
	protected String getUniqueColumnName() {
		return PRICINGMETHOD_ID;
	}
	
	@Override
	protected String getUniqueId(RESPricingMethodResource.PricingMethod item) {
		return Integer.toString(item.id);
	}
	
	/**
	 * 14*24*3600*1000 is 1,209,600,000 ms. It is computed in int arithmetic and stays below
	 * Integer.MAX_VALUE (2,147,483,647), so it does not overflow before widening to long; a period
	 * over about 24.8 days would.
	 */
	@Override
	protected long getTableRefreshFrequency() {
		// update every 2 weeks
		return 14*24*3600*1000;
	}

	@Override
	protected ContentValues getContentValuesForInsert(RESPricingMethodResource.PricingMethod item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	@Override
	protected ContentValues getContentValuesForUpdate(RESPricingMethodResource.PricingMethod item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		return getContentValuesForInsertOrUpdate(item, db, params);
	}
	
	/**
	 * Insert and update share these values, and the internal id is left to AUTOINCREMENT.
	 */
	public ContentValues getContentValuesForInsertOrUpdate(RESPricingMethodResource.PricingMethod item, SQLiteDatabase db, JSADbBase.UpdateParams params) {
		
		ContentValues cv = new ContentValues();
		
		cv.put(PRICINGMETHOD_ID, item.id);
		cv.put(PRICINGMETHOD_NAME, item.name);
		cv.put(PRICINGMETHOD_SORT_KEY, item.sort_key);
		
		return cv;
	}
	
	@Override
	public RESPricingMethodResource.PricingMethod loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean deep, JSADbBase.QueryParams params) {
		RESPricingMethodResource.PricingMethod item = null;
		
		if ((c == null) || (c.getColumnCount() == 0)) {
			return null;
		}
		
		item = new RESPricingMethodResource.PricingMethod();
		
		item.id = c.getInt(c.getColumnIndex(PRICINGMETHOD_ID));
		item.name = c.getString(c.getColumnIndex(PRICINGMETHOD_NAME));
		item.sort_key = c.getInt(c.getColumnIndex(PRICINGMETHOD_SORT_KEY));
		
		
		return item;
	}
	
	@Override
	public void createTable(SQLiteDatabase db) throws Exception {
		if ((db == null) || (!db.isOpen())) {
			throw new Exception("unable to create table: "+TABLE_PRICINGMETHOD);
		}
		
		// Built by hand rather than with buildCreateTableSQL; the column names must stay in step
		// with the constants read in loadItemFromCursor.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE "+TABLE_PRICINGMETHOD+" (");
		sb.append(PRICINGMETHOD_INTERNAL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(PRICINGMETHOD_ID+" INTEGER UNIQUE, ");
		sb.append(PRICINGMETHOD_NAME+" TEXT, ");
		sb.append(PRICINGMETHOD_SORT_KEY+" INTEGER");
		sb.append(");");
		
		db.execSQL(sb.toString());
		
	}

	/**
	 * No database version changes this table's schema, so any upgrade leaves it as created.
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
	}
	
}
