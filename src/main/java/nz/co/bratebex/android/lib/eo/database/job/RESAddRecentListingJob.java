/*
 * Background job that records a listing as the most recently viewed and keeps at most 50 recent
 * listings. It first removes any existing row for the same listing id, then deletes rows with the
 * lowest internal ids until fewer than 50 remain, then inserts the listing. After a successful
 * insert it broadcasts "addRecentListingComplete". The listing travels in a Bundle built by
 * buildBundle.
 */
package nz.co.bratebex.android.lib.eo.database.job;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbRecentPropertyListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public class RESAddRecentListingJob extends JSABackgroundJob.SimpleBackgroundJob<RESListing.FullListing>
{
	/**
	 * After each add, at most 50 rows remain: up to 49 kept plus the new one.
	 */
	public static final int MAX_RECENT_LISTINGS = 50;

	private static final String LISTING = "listing";

	public static Bundle buildBundle(RESListing.FullListing listing)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(LISTING, listing);
		return bundle;
	}

	@Override
	public RESListing.FullListing execute(Context context,
			Bundle bundle,
			Handler uiThreadHandler) throws Exception
	{
		RESListing.FullListing listing = (RESListing.FullListing) bundle.getSerializable(LISTING);

		RESDbRecentPropertyListing db = RESApplicationBase.getDbHelperBase().getDbRecentPropertyListing();
		SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();

		// Removing the listing's own row first means a repeat view moves it to the newest position
		// and is not counted as an old row.
		db.deleteRow(Integer.toString(listing.id), database);

		// drop the oldest entries until there is room for the new one
		for (int i = db.getAllItemsCount(database, false); i >= MAX_RECENT_LISTINGS; i--)
		{
			// The row with the lowest internal id is taken as the oldest, and its listing id is
			// used as the key for deleteRow.
			String oldestRecentListingId = DatabaseUtils.stringForQuery(
					database,
					"SELECT recentpropertylisting_listing_id "
							+ "FROM " + db.getTableName() + " "
							+ "ORDER BY recentpropertylisting_internal_id "
							+ "LIMIT 1", null);

			db.deleteRow(oldestRecentListingId, database);
		}

		// Inserted only after trimming, so the count never goes above the limit.
		boolean success = db.insertItem(listing, database);
		if (!success)
			throw new Exception("error inserting recent listing into database");
		else
			JSABroadcastSender.sendBroadcast(context, "addRecentListingComplete");

		return listing;
	}

	@Override
	public RESListing.FullListing handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler uiThreadHandler)
	{
		// The toast appears only in debug builds, and the job returns null on failure.
		if (RESApplicationBase.isDebugging())
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_adding_recent_listing), Toast.LENGTH_LONG));

		return null;
	}
}
