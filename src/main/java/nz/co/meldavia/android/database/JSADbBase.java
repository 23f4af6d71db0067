package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Wraps one database table. A subclass names the table and its unique column, turns an item into
 * content values and back, and creates and upgrades the table; this class supplies the inserts,
 * updates, deletes and queries on top of that. Rows are found by the unique column, whose value
 * for an item is given by getUniqueId.
 *
 * @param <T> the item stored in a row
 * @param <Q> extra parameters passed to loadItemFromCursor
 * @param <U> extra parameters passed when building the content values of an insert or update
 */
public abstract class JSADbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> {

	private static final String TAG = "JSADbBase";

	/** When true, failed statements are logged */
	private final boolean mDebug;

	/**
	 * @param debug true to log failed statements
	 */
	public JSADbBase(boolean debug) {
		mDebug = debug;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// table description, implemented by each table
	////////////////////////////////////////////////////////////////////////////////////////////////

	public abstract String getTableName();

	/** The column that identifies a row; getUniqueId gives its value for an item */
	protected abstract String getUniqueColumnName();

	protected abstract String getUniqueId(T item);

	protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase db, U params);

	protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase db, U params);

	/**
	 * Builds the item of the row the cursor stands on.
	 *
	 * @param extended true to load the data held in other tables as well
	 */
	public abstract T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, boolean extended, Q params);

	public abstract void createTable(SQLiteDatabase db) throws Exception;

	public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// SQL builders
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @param namesAndTypes column names (A) with their SQL types and constraints (B), in order
	 * @return the CREATE TABLE statement of this table
	 */
	protected String buildCreateTableSQL(List<JSATuple<String, String>> namesAndTypes) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + getTableName() + " (");
		for (int i = 0; i < namesAndTypes.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(namesAndTypes.get(i).getA()).append(" ").append(namesAndTypes.get(i).getB());
		}
		return sql.append(");").toString();
	}

	/**
	 * @return the CREATE INDEX statement for an index on the given column, named after the table
	 *         and the column
	 */
	protected String buildCreateIndexSQL(String column) {
		return "CREATE INDEX " + getTableName() + "_" + column + "_index ON " + getTableName() + " (" + column + ");";
	}

	/**
	 * @return the names of the table's columns as they are in the database
	 */
	public List<String> getColumnNames(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		try {
			return new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		} finally {
			cursor.close();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// insert and update
	////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean insertItem(T item, SQLiteDatabase db) {
		return insertItem(item, db, null);
	}

	/**
	 * Inserts a new row. The unique id of the item is not read, so items whose id is not known yet
	 * can be inserted.
	 *
	 * @return true when the row was inserted
	 */
	public boolean insertItem(T item, SQLiteDatabase db, U params) {
		return insertItemReturningRowId(item, db, params) != -1;
	}

	/**
	 * @return the row id of the new row, or -1 when the insert failed
	 */
	public long insertItemReturningRowId(T item, SQLiteDatabase db) {
		return insertItemReturningRowId(item, db, null);
	}

	private long insertItemReturningRowId(T item, SQLiteDatabase db, U params) {
		long rowId = db.insert(getTableName(), null, getContentValuesForInsert(item, db, params));
		if (rowId == -1 && mDebug) {
			Log.w(TAG, "insert into " + getTableName() + " failed");
		}
		return rowId;
	}

	/**
	 * Inserts the items in one transaction, which is kept only when every insert succeeds.
	 */
	public boolean insertItems(List<? extends T> items, SQLiteDatabase db) {
		db.beginTransaction();
		try {
			for (T item : items) {
				if (!insertItem(item, db)) {
					return false;
				}
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	public boolean updateItem(T item, SQLiteDatabase db) {
		return updateItem(item, db, null);
	}

	/**
	 * Updates the row whose unique column holds the item's unique id.
	 *
	 * @return true when a row was updated
	 */
	public boolean updateItem(T item, SQLiteDatabase db, U params) {
		int count = db.update(getTableName(), getContentValuesForUpdate(item, db, params),
				getUniqueColumnName() + " = ?", new String[] { getUniqueId(item) });
		if (count == 0 && mDebug) {
			Log.w(TAG, "update of " + getTableName() + " changed no row");
		}
		return count > 0;
	}

	public boolean insertOrUpdateItem(T item, SQLiteDatabase db) {
		return insertOrUpdateItem(item, db, null);
	}

	/**
	 * Updates the item's row when one exists, and inserts it otherwise.
	 */
	public boolean insertOrUpdateItem(T item, SQLiteDatabase db, U params) {
		return exists(getUniqueId(item), db) ? updateItem(item, db, params) : insertItem(item, db, params);
	}

	public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db) {
		return insertOrUpdateItems(items, db, null);
	}

	/**
	 * Inserts or updates the items in one transaction, which is kept only when every item was
	 * written. A null list writes nothing.
	 */
	public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase db, U params) {
		if (items == null) {
			return true;
		}
		db.beginTransaction();
		try {
			for (T item : items) {
				if (!insertOrUpdateItem(item, db, params)) {
					return false;
				}
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts or updates many items in a series of transactions, so that other threads can use the
	 * database while a long list is written. A transaction is committed once it has been open for
	 * chunkOperationMs, and the thread then sleeps chunkSleepMs before the next one.
	 *
	 * @return true when every item was written; writing stops at the first failure, keeping the
	 *         chunks committed before it
	 */
	public boolean insertOrUpdateChunkedItems(List<? extends T> items, SQLiteDatabase db, long chunkOperationMs, long chunkSleepMs) {
		int index = 0;
		while (index < items.size()) {
			long chunkStart = SystemClock.uptimeMillis();
			db.beginTransaction();
			try {
				while (index < items.size() && SystemClock.uptimeMillis() - chunkStart < chunkOperationMs) {
					if (!insertOrUpdateItem(items.get(index), db)) {
						return false;
					}
					index++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			if (index < items.size()) {
				SystemClock.sleep(chunkSleepMs);
			}
		}
		return true;
	}

	/**
	 * @return the number of rows whose column holds the value that were updated
	 */
	public int updateSelectedRows(String column, String value, ContentValues values, SQLiteDatabase db) {
		return db.update(getTableName(), values, column + " = ?", new String[] { value });
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// delete
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the number of rows deleted
	 */
	public int deleteRow(String uniqueId, SQLiteDatabase db) {
		return deleteSelectedRows(getUniqueColumnName(), uniqueId, db);
	}

	/**
	 * Deletes the rows of the unique ids in one transaction.
	 *
	 * @return the number of rows deleted
	 */
	public int deleteRows(List<String> uniqueIds, SQLiteDatabase db) {
		int count = 0;
		db.beginTransaction();
		try {
			for (String uniqueId : uniqueIds) {
				count += deleteRow(uniqueId, db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * @return the number of rows deleted
	 */
	public int deleteItem(T item, SQLiteDatabase db) {
		return deleteRow(getUniqueId(item), db);
	}

	/**
	 * @return the number of rows deleted
	 */
	public int deleteAllRows(SQLiteDatabase db) {
		return db.delete(getTableName(), null, null);
	}

	/**
	 * @return the number of rows whose column holds the value that were deleted
	 */
	public int deleteSelectedRows(String column, String value, SQLiteDatabase db) {
		return db.delete(getTableName(), column + " = ?", new String[] { value });
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// query
	////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean exists(String uniqueId, SQLiteDatabase db) {
		return DatabaseUtils.queryNumEntries(db, getTableName(), getUniqueColumnName() + " = ?", new String[] { uniqueId }) > 0;
	}

	public Cursor getItemCursor(String uniqueId, SQLiteDatabase db, boolean extended) {
		return getItemCursor(uniqueId, db, extended, null);
	}

	/**
	 * @return a cursor over the row of the unique id, already moved to that row; its count is 0
	 *         when there is no such row. The caller closes it.
	 */
	public Cursor getItemCursor(String uniqueId, SQLiteDatabase db, boolean extended, Q params) {
		Cursor cursor = db.query(getTableName(), null, getUniqueColumnName() + " = ?", new String[] { uniqueId }, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public T getItem(String uniqueId, SQLiteDatabase db, boolean extended) {
		return getItem(uniqueId, db, extended, null);
	}

	/**
	 * @return the item of the unique id, or null when there is no such row
	 */
	public T getItem(String uniqueId, SQLiteDatabase db, boolean extended, Q params) {
		Cursor cursor = getItemCursor(uniqueId, db, extended, params);
		try {
			return cursor.getCount() == 0 ? null : loadItemFromCursor(cursor, db, extended, params);
		} finally {
			cursor.close();
		}
	}

	/**
	 * @return the items of the unique ids that have a row, in the order of the ids
	 */
	public List<T> getItems(List<String> uniqueIds, SQLiteDatabase db, boolean extended) {
		List<T> items = new ArrayList<T>();
		for (String uniqueId : uniqueIds) {
			T item = getItem(uniqueId, db, extended);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * @return a cursor over every row, in insertion order, not yet moved to a row. The caller
	 *         closes it.
	 */
	public Cursor getAllItemsCursor(SQLiteDatabase db, boolean extended) {
		return db.query(getTableName(), null, null, null, null, null, null);
	}

	public int getAllItemsCount(SQLiteDatabase db, boolean extended) {
		return (int) DatabaseUtils.queryNumEntries(db, getTableName());
	}

	/**
	 * @return the items of every row, in insertion order; a row that does not load gives null
	 */
	public List<T> getAllItems(SQLiteDatabase db, boolean extended) {
		return loadItems(getAllItemsCursor(db, extended), db, extended, null);
	}

	public List<T> getSelectedItems(String column, String value, SQLiteDatabase db, boolean extended) {
		return getSelectedItems(new String[] { column }, new String[] { value }, db, extended, null);
	}

	/**
	 * @return the items of the rows in which every column holds its value, in insertion order
	 */
	public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase db, boolean extended, Q params) {
		StringBuilder selection = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				selection.append(" AND ");
			}
			selection.append(columns[i]).append(" = ?");
		}
		Cursor cursor = db.query(getTableName(), null, selection.toString(), values, null, null, null);
		return loadItems(cursor, db, extended, params);
	}

	/**
	 * Moves the cursor to the position and loads the item there, with no query parameters.
	 */
	public T loadItemFromCursor(Cursor cursor, SQLiteDatabase db, int position, boolean extended) {
		cursor.moveToPosition(position);
		return loadItemFromCursor(cursor, db, extended, null);
	}

	private List<T> loadItems(Cursor cursor, SQLiteDatabase db, boolean extended, Q params) {
		List<T> items = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				items.add(loadItemFromCursor(cursor, db, extended, params));
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// parameters
	////////////////////////////////////////////////////////////////////////////////////////////////

	/** Extra parameters for loading items; tables subclass it to pass their own */
	public static class QueryParams {
		public QueryParams() {
		}
	}

	/** Extra parameters for writing items; tables subclass it to pass their own */
	public static class UpdateParams {
		public UpdateParams() {
		}
	}
}
