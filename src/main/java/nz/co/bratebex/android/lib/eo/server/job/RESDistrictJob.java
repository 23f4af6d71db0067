/*
 * Returns the list of districts, sorted with DistrictComparator, refreshing the local district
 * table from the server only when isTableRefreshRequired reports it is due. A refresh fetches and
 * unzips the server list, then maps it from JSON. It then rewrites the table mark-and-sweep style:
 * it clears every row's updated flag, upserts the new rows in timed chunks, and deletes rows still
 * unflagged. Last, it records the refresh timestamp. Without a refresh, the table is read instead,
 * unless the caller said no result is needed, in which case null is returned.
 * "getDistrictsComplete" is broadcast whenever a list is produced.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbDistrict;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

public final class RESDistrictJob extends RESServerRequestJob<List<RESDistrictResource.District>> {
	private static final String RESULT_REQUIRED = "resultRequired";

	public static Bundle buildBundle(final boolean resultRequired) {
		final Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_REQUIRED, resultRequired);
		return bundle;
	}

	@Override
	public List<RESDistrictResource.District> execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
		// A null bundle or a missing key defaults to true, so callers that pass no bundle still
		// get a list.
		final boolean resultRequired = bundle != null && bundle.containsKey(RESULT_REQUIRED) ? bundle.getBoolean(RESULT_REQUIRED) : true;

		final List<RESDistrictResource.District> districts;
		final RESDbDistrict dbDistrict = RESApplicationBase.getDbHelperBase().getDbDistrict();
		final boolean refresh = dbDistrict.isTableRefreshRequired(context);
		if (refresh) {
			final String url = constructUrlHttp(RESDistrictResource.Url.getRequestPath());
			final HttpResponse response = get(url, true);

			final String content = unzip(response);

			districts = mapListResult(new TypeReference<List<RESDistrictResource.District>>() {
			}, content);

			// A null or empty response is rejected before the table is touched; otherwise the
			// sweep below would flag every row 0 and delete them all.
			if ((districts == null) || (districts.size() == 0))
				throw new Exception("invalid districts returned");

			// Set so the rows written from this response survive the delete of district_updated =
			// 0 rows below.
			for (final RESDistrictResource.District district : districts)
				district.updated = true;

			final SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

			// Mark-and-sweep step: with rows A, B and C stored and A and C returned, all three go
			// to 0, A and C are rewritten as updated, and B is deleted.
			db.execSQL("update district set district_updated = 0");

			// The two constants (1000 ms each) set how long each chunk of writes runs and how long
			// to pause between chunks.
			dbDistrict.insertOrUpdateChunkedItems(districts, db, DATABASE_CHUNK_OPERATION_TIME, DATABASE_CHUNK_SLEEP_TIME);

			dbDistrict.deleteSelectedRows("district_updated", "0", db);

			// Stamped only after the table is fully rewritten, so an exception in any earlier step
			// leaves a refresh still due on the next run.
			dbDistrict.updateTableRefreshTimestamp(context);

			JSABroadcastSender.sendBroadcast(context, "getDistrictsComplete");

			Collections.sort(districts, new RESDistrictResource.DistrictComparator());
		}
		else {
			// When no refresh is due and the caller needs no result, the database is not read at
			// all.
			if (!resultRequired) {
				districts = null;
			}
			else {
				final SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();

				districts = dbDistrict.getAllItems(db, true);

				Collections.sort(districts, new RESDistrictResource.DistrictComparator());

				JSABroadcastSender.sendBroadcast(context, "getDistrictsComplete");
			}
		}

		return districts;
	}

	@Override
	public List<RESDistrictResource.District> handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
		// The toast appears only in debug builds; the error is always logged and null is returned.
		if (RESApplicationBase.isDebugging()) {
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_districts), Toast.LENGTH_LONG));
		}
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}

	private static final long DATABASE_CHUNK_OPERATION_TIME = 1000;
	private static final long DATABASE_CHUNK_SLEEP_TIME = 1000;
}
