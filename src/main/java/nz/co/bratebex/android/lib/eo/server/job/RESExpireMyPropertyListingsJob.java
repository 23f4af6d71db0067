/*
 * Collects the ids of the user's stored property listings whose detail data needs a refresh, by
 * walking the my-property table with a cursor. It then hands those ids to RESExpireListingsJob,
 * run inline, and returns that job's result. The cursor is closed in a finally block, so it is
 * released even if a refresh check throws. An empty id list is still passed on, and the expire job
 * then returns 0 without contacting the server.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyListing;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

public final class RESExpireMyPropertyListingsJob extends RESServerRequestJob<Integer> {
	@Override
	public Integer execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
		final RESDbMyPropertyListing dbMyPropertyListing = RESApplicationBase.getDbHelperBase().getDbMyPropertyListing();
		final SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();

		final Cursor cursor = dbMyPropertyListing.getAllItemsCursor(db, false);

		final List<Integer> listingIds = new ArrayList<Integer>();
		try {

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// The column index is looked up by name on every row; the id column must exist in the
			// cursor.
			final int listingId = cursor.getInt(cursor.getColumnIndex("mypropertylisting_listing_id"));

			// Only listings whose stored detail needs a refresh are sent on to be checked for
			// expiry.
			if (RESApplicationBase.getDbHelperBase().getDbListingDetail().isDataRefreshRequired(listingId, db)) {
				listingIds.add(listingId);
			}

			cursor.moveToNext();
		}
		} finally {
			cursor.close();
		}

		return JSABackgroundJob.Helper.execute(new RESExpireListingsJob(), context, RESExpireListingsJob.buildBundle(listingIds), uiThreadHandler);
	}

	@Override
	public Integer handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
		// The toast shows only in debug builds; the error is always logged and null is returned.
		if (RESApplicationBase.isDebugging()) {
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_expiring_listings), Toast.LENGTH_LONG));
		}
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
