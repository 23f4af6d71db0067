/*
 * Downloads the featured listings and makes them the current featured set, both in the session
 * model and in the local database. A caller packs a FeaturedListingsRequest with
 * buildBundleGetFeaturedListings. execute reads it back, merges its properties over the defaults,
 * and fetches and decodes a JSON list. It then stores the list and sends the
 * "getFeaturedListingsComplete" broadcast. On failure, handleException shows an error toast, logs
 * the exception and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESFeaturedListingResource.FeaturedListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESFeaturedListingResource.FeaturedListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESFeaturedListingResource.Url;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

@SuppressWarnings("serial")
public final class RESFeaturedListingJob extends RESServerRequestJob<List<FeaturedListing>> {

	/**
	 * The builder and execute both use this bundle key, so the request written by one is the
	 * request read by the other.
	 */
	private static final String FEATURED_LISTINGS_REQUEST = "featuredListingsRequest";

	public static Bundle buildBundleGetFeaturedListings(FeaturedListingsRequest request) {

		Bundle bundle = new Bundle();
		bundle.putSerializable(FEATURED_LISTINGS_REQUEST, request);
		return bundle;
	}

	@Override
	public List<FeaturedListing> execute(Context context, Bundle data, Handler handler) throws Exception {

		FeaturedListingsRequest request = (data != null) ? (FeaturedListingsRequest) data.getSerializable(FEATURED_LISTINGS_REQUEST) : null;

		Map<String, String> params = new HashMap<String, String>();
		// Defaults go in first so that request properties override them: if both set the same key,
		// the request's value is the one sent.
		params.putAll(FeaturedListingsRequest.getDefaultProperties());
		params.putAll(request.getProperties());
		String url = constructUrlHttp(Url.getRequestPath(), params);
		HttpResponse response = get(url, true);
		String json = unzip(response);

		// The anonymous TypeReference subclass keeps List<FeaturedListing> available at runtime,
		// so the JSON array is decoded into FeaturedListing objects rather than untyped maps.
		TypeReference<List<FeaturedListing>> typeReference = new TypeReference<List<FeaturedListing>>(){};
		List<FeaturedListing> result = mapListResult(typeReference, json);

		// update downloaded listings in current session
		RESApplicationBase.getApplicationModelBase().setCurrentFeaturedListings(result);

		// The session model was set before this point, so it already holds the new list even if a
		// write below throws. Listing details are written first; the featured table is then
		// cleared and refilled, and because deletion comes before insertion, a failed insert
		// leaves that table without rows.
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

		// insert all listing details
		boolean success = RESApplicationBase.getDbHelperBase().getDbListingDetail().insertOrUpdateItems(result, db);
		// A false result ends the job before the featured table is touched, so the old featured
		// rows remain.
		if (!success) {
			throw new Exception("unable to insert listing details");
		}

		// replace all featured listings
		RESApplicationBase.getDbHelperBase().getDbFeaturedListing().deleteAllRows(db);

		success = RESApplicationBase.getDbHelperBase().getDbFeaturedListing().insertItems(result, db);
		if (!success) {
			throw new Exception("unable to insert featured listings");
		}

		// broadcast
		JSABroadcastSender.sendBroadcast(context, "getFeaturedListingsComplete");

		return result;
	}

	@Override
	public List<FeaturedListing> handleException(Context context, Bundle data, Exception e, Handler handler) {

		// Posting through the handler shows the toast on the handler's thread instead of the
		// thread running the job.
		handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_listings), Toast.LENGTH_LONG));
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
