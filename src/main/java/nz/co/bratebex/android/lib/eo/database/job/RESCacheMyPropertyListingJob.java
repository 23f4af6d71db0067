/*
 * Background job that reads one of the user's property listings from the local database by its id
 * and stores it in the application model's cache under that id. The id travels in a Bundle built
 * by buildBundle. A missing id is rejected before any database access.
 */
package nz.co.bratebex.android.lib.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public class RESCacheMyPropertyListingJob extends JSABackgroundJob.SimpleBackgroundJob<RESListing.MyPropertyListing>
{
	private static final String LISTING_ID = "listing_id";

	public static Bundle buildBundle(int listingId)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listingId);
		return bundle;
	}

	@Override
	public RESListing.MyPropertyListing execute(Context context,
			Bundle bundle,
			Handler handler) throws Exception
	{
		// -1 is the default when the key is absent, so a listing id of -1 cannot be loaded and is
		// treated as missing.
		int listingId = bundle.getInt(LISTING_ID, -1);
		if (listingId == -1)
			throw new IllegalArgumentException();

		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
		// The id is converted to a string for the lookup, and the same int id is used as the cache
		// key below.
		RESListing.MyPropertyListing listing
				= RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().getItem(Integer.toString(listingId), db, true);

		RESApplicationBase.getApplicationModelBase().addCachedMyPropertyListing(listingId, listing);

		return listing;
	}

	@Override
	public RESListing.MyPropertyListing handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler handler)
	{
		// This message is a literal string rather than a string resource, and it is shown only in
		// debug builds.
		if (RESApplicationBase.isDebugging())
			handler.post(new JSAShowToastRunnable(context, "error caching my property listings", Toast.LENGTH_LONG));

		return null;
	}
}
