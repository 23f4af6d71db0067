/*
 * Adds a time-based refresh check on top of JSADbBase. Each table's last refresh time is kept in
 * the default shared preferences under the table name followed by "_update". A table needs a
 * refresh when no time is stored or when the stored time is older than the subclass's refresh
 * interval. updateTableRefreshTimestamp writes the current time, and isTableRefreshRequired reads
 * it back.
 */
package nz.co.bratebex.android.lib.eo.database.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.bratebex.android.lib.core.RESApplicationBase;

public abstract class RESDbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> extends JSADbBase<T, Q, U>
{
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which still fits in an int before
	 * it is widened.
	 */
	protected static final long TABLE_REFRESH_ONE_DAY = 1000 * 60 * 60 * 24;
	protected static final long TABLE_REFRESH_TWO_WEEKS = TABLE_REFRESH_ONE_DAY * 14;
	/**
	 * With this value, now minus the interval is far below zero, so only a missing timestamp (0)
	 * asks for a refresh.
	 */
	protected static final long TABLE_REFRESH_NEVER = Long.MAX_VALUE;

	public RESDbBase()
	{
		super(RESApplicationBase.isDebugging());
	}

	protected long getTableRefreshFrequency()
	{
		return TABLE_REFRESH_NEVER;
	}

	public boolean isTableRefreshRequired(Context context)
	{
		long timestampLastUpdated = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(this.getTableName() + "_update", 0);

		// A stored 0 means the table has never been refreshed. For example, with a two-week
		// interval, a timestamp 15 days old is older than now minus 14 days, so the table needs a
		// refresh.
		return (timestampLastUpdated == 0 || timestampLastUpdated < (Calendar.getInstance().getTimeInMillis() - this.getTableRefreshFrequency()));
	}

	public void updateTableRefreshTimestamp(Context context)
	{
		long time = Calendar.getInstance().getTimeInMillis();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		sharedPrefsEditor.putLong(this.getTableName() + "_update", time);
		// commit writes the value synchronously before returning.
		sharedPrefsEditor.commit();
	}

	/**
	 * Fixes the query and update parameter types to the plain base types, for tables that need no
	 * extra parameters.
	 */
	public static abstract class SimpleDbBase<T> extends RESDbBase<T, QueryParams, UpdateParams> { };
}
