/*
 * Background job that loads the suburbs of one district from the local database, sorts them with
 * SuburbComparator and stores them in the application model's cache under that district. The
 * district comes from a Bundle built by buildBundle, and suburbs are selected by matching the
 * district's id in the suburb_district_id column. An empty or null result throws, so nothing is
 * cached in that case.
 */
package nz.co.bratebex.android.lib.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource;

public class RESCacheSuburbsJob extends JSABackgroundJob.SimpleBackgroundJob<List<RESSuburbResource.Suburb>>
{
	private static final String DISTRICT = "district";

	public static Bundle buildBundle(RESDistrictResource.District district)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(DISTRICT, district);
		return bundle;
	}

	@Override
	public List<RESSuburbResource.Suburb> execute(Context context,
			Bundle bundle,
			Handler uiThreadHandler) throws Exception
	{
		// With no bundle, district stays null and the district.id lookup below throws.
		RESDistrictResource.District district = null;
		if (bundle != null)
			district = (RESDistrictResource.District) bundle.getSerializable(DISTRICT);

		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();

		// The id is passed as a string because the selection takes a column name and a text value.
		List<RESSuburbResource.Suburb> suburbs
				= RESApplicationBase.getDbHelperBase().getDbSuburb().getSelectedItems(
						"suburb_district_id", Integer.toString(district.id), db, true);
		// An empty result counts as a failure, so the cache never holds an empty suburb list for a
		// district.
		if (suburbs == null || suburbs.size() == 0)
			throw new Exception("invalid suburbs retrieved");

		// Sorted before caching, so the cache and the return value share one order.
		Collections.sort(suburbs, new RESSuburbResource.SuburbComparator());

		// Cached under the district object that was passed in.
		RESApplicationBase.getApplicationModelBase().addCachedSuburbs(district, suburbs);

		return suburbs;
	}

	@Override
	public List<RESSuburbResource.Suburb> handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler uiThreadHandler)
	{
		// The error toast is shown only in debug builds.
		if (RESApplicationBase.isDebugging())
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_suburbs), Toast.LENGTH_LONG));

		return null;
	}
}
