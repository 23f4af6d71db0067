/*
 * Marks stored listings as expired when the server no longer returns them. It looks up the listing
 * numbers for the given ids in the listing detail table and asks the server for those listings by
 * running RESListingJob inline. Each requested id that is absent from the server's answer is
 * marked expired in the database. An empty id array returns 0 before any request is made, and
 * "getExpireListingsComplete" is broadcast only after the marking is done. The expire jobs for
 * my-property, open-home and recent listings build their id lists and delegate here.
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

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbListingDetail;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;

public final class RESExpireListingsJob extends RESServerRequestJob<Integer> {
	/**
	 * The ids travel in the bundle as a serialized Integer[], which execute casts back.
	 */
	private static final String LISTING_IDS = "listingIds";

	public static Bundle buildBundle(final List<Integer> listingIds) {
		final Bundle bundle = new Bundle();
		bundle.putSerializable(LISTING_IDS, JSAArrayUtil.toArray(listingIds, Integer.class));
		return bundle;
	}

	@Override
	public Integer execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
		final Integer[] listingIds = bundle.containsKey(LISTING_IDS) ? (Integer[]) bundle.getSerializable(LISTING_IDS) : null;

		final RESDbListingDetail dbListingDetail = RESApplicationBase.getDbHelperBase().getDbListingDetail();
		final SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

		// An empty array ends the job with 0, sending no request and no broadcast.
		if (listingIds.length == 0)
			return 0;

		// Ids are mapped to strings for the lookup. An id with no detail row yields no listing
		// number, so it is never requested and is marked expired below.
		final List<RESListing.FullListing> fullListings = dbListingDetail.getItems(JSAArrayUtil.map(listingIds, new JSAFilterUtil.ObjectToStringMapFunction()), db, false);

		final List<String> listingNumbers = JSAArrayUtil.map(fullListings, new ListingToListingNumberMapFunction());

		final RESListingResource.ListingsRequest listingsRequest = new RESListingResource.ListingsRequest();
		listingsRequest.setListingNumbers(listingNumbers);

		// Runs the listing job in the current call, so this job waits for its result. A null
		// result throws, and handleException then handles the failure.
		final RESListingResource.ListingsResult listingsResult = JSABackgroundJob.Helper.execute(new RESListingJob(), context, RESListingJob.buildBundleGetListings(listingsRequest), uiThreadHandler);
		if (listingsResult == null)
			throw new Exception("listings result invalid");

		// Keyed by id, so the check below is a lookup rather than a scan of the result list.
		final Map<Integer, RESListing.BasicListing> resultListingIdMap = new HashMap<Integer, RESListing.BasicListing>();
		for (final RESListing.BasicListing basicListing : listingsResult.listings) {
			resultListingIdMap.put(basicListing.id, basicListing);
		}

		// Loops over the requested ids, not over the loaded listings: with ids 5 and 7 requested
		// and only 5 returned, listing 7 is marked expired.
		for (final Integer listingId : listingIds) {
			if (!resultListingIdMap.containsKey(listingId)) {
				dbListingDetail.markExpired(listingId, true, db);
			}
		}

		JSABroadcastSender.sendBroadcast(context, "getExpireListingsComplete");

		return 0;
	}

	@Override
	public Integer handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
		if (RESApplicationBase.isDebugging()) {
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_expiring_listings), Toast.LENGTH_LONG));
		}

		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}

	/**
	 * Maps each full listing to its listing_no; it is used to build the server request.
	 */
	public static class ListingToListingNumberMapFunction implements JSAArrayUtil.MapFunction<RESListing.FullListing, String> {
		@Override
		public String map(RESListing.FullListing item) {
			return item.listing_no;
		}
	}
}
