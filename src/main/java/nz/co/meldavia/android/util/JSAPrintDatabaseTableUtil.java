package nz.co.meldavia.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug menu's "print database table": a dialog listing the tables of a database, which
 * prints the chosen table's rows to the log and shows them.
 */
public class JSAPrintDatabaseTableUtil {

	/**
	 * Creates the dialog listing the tables of the database, sorted by name. Choosing a table
	 * prints its columns and rows to the log, one row to a line with the values separated by
	 * <code>" | "</code>, and shows the same text in a second dialog.
	 * 
	 * @param activity The activity showing the dialogs.
	 * @param database The database whose tables are listed.
	 * @return The dialog, not yet shown.
	 */
	public static Dialog createPrintDatabaseTableDialog(final Activity activity, final SQLiteDatabase database) {
		final String[] tableNames = getTableNames(database);

		return new AlertDialog.Builder(activity)
				.setTitle("Print database table")
				.setItems(tableNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String table = printTable(database, tableNames[which]);
						JSALogUtil.v(tableNames[which] + "\n" + table, JSAPrintDatabaseTableUtil.class);

						new AlertDialog.Builder(activity)
								.setTitle(tableNames[which])
								.setMessage(table)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	// The names of the database's tables, sorted
	private static String[] getTableNames(SQLiteDatabase database) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] { "table" });

		try {
			while(cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		}
		finally {
			cursor.close();
		}

		return names.toArray(new String[names.size()]);
	}

	// The table's column names and rows as text, one line each
	private static String printTable(SQLiteDatabase database, String tableName) {
		StringBuilder text = new StringBuilder();
		Cursor cursor = database.query(tableName, null, null, null, null, null, null);

		try {
			text.append(join(cursor.getColumnNames())).append('\n');

			String[] values = new String[cursor.getColumnCount()];
			while(cursor.moveToNext()) {
				for(int i = 0; i < values.length; i++) {
					// A blob cannot be read as a string, so only its size is shown
					values[i] = (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB)
							? "<" + cursor.getBlob(i).length + " bytes>"
							: cursor.getString(i);
				}
				text.append(join(values)).append('\n');
			}

			text.append(cursor.getCount()).append(" rows");
		}
		finally {
			cursor.close();
		}

		return text.toString();
	}

	// The values separated by " | "
	private static String join(String[] values) {
		StringBuilder text = new StringBuilder();

		for(int i = 0; i < values.length; i++) {
			text.append((i == 0) ? "" : " | ").append(values[i]);
		}

		return text.toString();
	}
}
