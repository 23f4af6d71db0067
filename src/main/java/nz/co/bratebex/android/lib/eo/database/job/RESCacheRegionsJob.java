/*
 * Background job that loads every stored region from the local database, sorts them with
 * RegionComparator and replaces the application model's cached region list. It then broadcasts
 * "getRegionsComplete". It takes no bundle input.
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
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbRegion;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;

public class RESCacheRegionsJob extends JSABackgroundJob.SimpleBackgroundJob<List<RESRegionResource.Region>>
{
	@Override
	public List<RESRegionResource.Region> execute(Context context,
			Bundle bundle,
			Handler handler) throws Exception
	{
		RESDbRegion dbRegion = RESApplicationBase.getDbHelperBase().getDbRegion();
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();

		// Loads all rows. Unlike the district and suburb jobs, an empty list is not rejected here
		// and is cached as it is.
		List<RESRegionResource.Region> regions = dbRegion.getAllItems(db, true);
		// Sorted before caching, so the cache holds the list in comparator order.
		Collections.sort(regions, new RESRegionResource.RegionComparator());

		// Sets the whole cached list, rather than adding to it as the district and suburb caches
		// do.
		RESApplicationBase.getApplicationModelBase().setCachedRegions(regions);

		// Sent only after the cache is set, so code that handles it can read the new regions from
		// the model.
		JSABroadcastSender.sendBroadcast(context, "getRegionsComplete");

		return regions;
	}

	@Override
	public List<RESRegionResource.Region> handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler handler)
	{
		// Shows an error toast only in debug builds and returns null.
		if (RESApplicationBase.isDebugging())
			handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_regions), Toast.LENGTH_LONG));

		return null;
	}
}
