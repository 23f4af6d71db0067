/*
 * Background job that loads the districts of one region from the local database, sorts them with
 * DistrictComparator and stores them in the application model's cache under that region. The
 * region comes from a Bundle built by buildBundle, and districts are selected by matching the
 * region's id in the district_region_id column. An empty or null result throws, so nothing is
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
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;

public class RESCacheDistrictsJob extends JSABackgroundJob.SimpleBackgroundJob<List<RESDistrictResource.District>>
{
	private static final String REGION = "region";

	public static Bundle buildBundle(RESRegionResource.Region region)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(REGION, region);
		return bundle;
	}

	@Override
	public List<RESDistrictResource.District> execute(Context context,
			Bundle bundle,
			Handler uiThreadHandler) throws Exception
	{
		// With no bundle, region stays null and the region.id lookup below throws.
		RESRegionResource.Region region = null;
		if (bundle != null)
			region = (RESRegionResource.Region) bundle.getSerializable(REGION);

		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();

		// The id is passed as a string because the selection takes a column name and a text value.
		List<RESDistrictResource.District> districts
				= RESApplicationBase.getDbHelperBase().getDbDistrict().getSelectedItems(
						"district_region_id", Integer.toString(region.id), db, true);
		// An empty result counts as a failure, so the cache never holds an empty district list for
		// a region.
		if (districts == null || districts.size() == 0)
			throw new Exception("invalid districts retrieved");

		// Sorted before caching, so the cache and the return value share one order.
		Collections.sort(districts, new RESDistrictResource.DistrictComparator());

		// Cached under the region object that was passed in.
		RESApplicationBase.getApplicationModelBase().addCachedDistricts(region, districts);

		return districts;
	}

	@Override
	public List<RESDistrictResource.District> handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler uiThreadHandler)
	{
		// The error toast is shown only in debug builds.
		if (RESApplicationBase.isDebugging())
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_districts), Toast.LENGTH_LONG));

		return null;
	}
}
