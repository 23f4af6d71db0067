/*
 * Collects the ids of listings in the open-home table whose detail data needs a refresh, loading
 * each row as a full listing. The ids are then handed to RESExpireListingsJob, run inline, whose
 * result is returned. Ids are de-duplicated because the same listing id can appear on more than
 * one row. The cursor is closed in a finally block, even if loading or checking a row throws. An
 * empty list still reaches the expire job, which then returns 0 without a request.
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
import nz.co.bratebex.android.lib.eo.database.RESDbOpenHome;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESExpireOpenHomesListingsJob extends RESServerRequestJob<Integer> {
	@Override
	public Integer execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
		final RESDbOpenHome dbOpenHome = RESApplicationBase.getDbHelperBase().getDbOpenHome();
		final SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();

		final Cursor cursor = dbOpenHome.getAllItemsCursor(db, true);

		final List<Integer> listingIds = new ArrayList<Integer>();

		try {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				// Each row is turned into a full listing only to read its id.
				final RESListing.FullListing fullListing = dbOpenHome.loadListingFromCursor(cursor, db, true);

				// Skips ids already collected. An id that did not need a refresh is checked again
				// on every row where it appears, and the contains scan is linear in the list size.
				if (!listingIds.contains(fullListing.id)) {
					if (RESApplicationBase.getDbHelperBase().getDbListingDetail().isDataRefreshRequired(fullListing.id, db)) {
						listingIds.add(fullListing.id);
					}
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
