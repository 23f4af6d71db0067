/*
 * Runs a paged listings search. The request and an optional offset come from the bundle and are
 * turned into query parameters. The response is decoded in one of two formats chosen by the
 * request: basic listings are only validated and returned, while full listings are also written to
 * the listing detail table. Either way, a "getListingsComplete" broadcast follows a successful
 * decode. In debug builds, timing checkpoints are logged at the start, after network access and
 * after JSON decoding. handleException shows an error toast, logs the exception and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.FullListingsResult;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.ListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.ListingsResult;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.Url;

import org.apache.http.HttpResponse;

@SuppressWarnings("serial")
public final class RESListingJob extends RESServerRequestJob<ListingsResult> {

	private static final String LISTINGS_REQUEST = "listingsRequest";
	/**
	 * Used both as the bundle key and as the query parameter name for the offset.
	 */
	private static final String OFFSET = "offset";

	/**
	 * The int offset is stored boxed as an Integer through putSerializable; execute reads it back
	 * with getInt.
	 */
	public static Bundle buildBundleGetListings(ListingsRequest request, int offset) {

		Bundle bundle = new Bundle();
		bundle.putSerializable(LISTINGS_REQUEST, request);
		bundle.putSerializable(OFFSET, offset);
		return bundle;
	}

	/**
	 * Leaves the offset out, so execute's getInt returns the Bundle default of 0 and the first
	 * page is requested.
	 */
	public static Bundle buildBundleGetListings(ListingsRequest request) {

		Bundle bundle = new Bundle();
		bundle.putSerializable(LISTINGS_REQUEST, request);
		return bundle;
	}

	@Override
	public ListingsResult execute(Context context, Bundle data, Handler handler) throws Exception {

		ListingsRequest request = (data != null) ? (ListingsRequest) data.getSerializable(LISTINGS_REQUEST) : null;
		int offset = (data != null) ? data.getInt(OFFSET) : 0;
		if (RESApplicationBase.isDebugging()) {
			// The timer is reset first so that the "start" checkpoint and the later ones are
			// measured from this call.
			JSALogUtil.resetTime(getClass());
		}
		if (RESApplicationBase.isDebugging()) {
			JSALogUtil.logTime(getClass(), "start");
		}

		Map<String, String> params = new HashMap<String, String>();

		// The offset goes in before the defaults and the request properties, so if either of them
		// sets an "offset" key, that value replaces the one passed in. Example: an offset of 20 is
		// sent as "20" unless it is overridden.
		params.put(OFFSET, Integer.toString(offset));
		params.putAll(ListingsRequest.getDefaultProperties());
		if (request != null) {
			params.putAll(request.getProperties());
		}

		// The listing id, sub-type id and listing number parameters are appended as tuples after
		// the map entries; a tuple list, unlike the map, can hold several entries with the same
		// name. Each null list is replaced by an empty one before addAll.
		List<JSATuple<String, String>> tuples = formatParameters(params);
		List<JSATuple<String, String>> listingIdParams = request != null ? request.getListingIdParams() : null;
		tuples.addAll((listingIdParams != null) ? listingIdParams : new ArrayList<JSATuple<String, String>>());
		List<JSATuple<String, String>> listingSubTypeIdParams = request != null ? request.getListingSubTypeIdParams() : null;
		tuples.addAll((listingSubTypeIdParams != null) ? listingSubTypeIdParams : new ArrayList<JSATuple<String, String>>());
		List<JSATuple<String, String>> listingNumberParams = request != null ? request.getListingNumberParams() : null;
		tuples.addAll((listingNumberParams != null) ? listingNumberParams : new ArrayList<JSATuple<String, String>>());

		String url = constructUrlHttp(Url.getRequestPath(), tuples);
		HttpResponse response = get(url, true);

		if (RESApplicationBase.isDebugging()) {
			JSALogUtil.logTime(getClass(), "network access complete");
		}

		ListingsResult result = null;

		// The request chooses the format. Both branches yield a ListingsResult, and the full one
		// is a FullListingsResult.
		if (request.isResponseFormatFull()) {
			result = parseFullListingsResult(response);
		} else {
			result = parseBasicListingsResult(response);
		}

		// broadcast
		JSABroadcastSender.sendBroadcast(context, "getListingsComplete");

		return result;
	}

	/**
	 * Decodes the body as a basic ListingsResult. A null result or a null listings field becomes
	 * an exception, so execute sends no broadcast for it.
	 */
	private ListingsResult parseBasicListingsResult(HttpResponse response) throws Exception {

		String json = unzip(response);
		ListingsResult result = mapResult(ListingsResult.class, json);

		// debugging
		if (RESApplicationBase.isDebugging()) {
			JSALogUtil.logTime(getClass(), "json complete");
		}

		if ((result == null) || (result.listings == null)) {
			throw new Exception("invalid listings result");
		}

		return result;
	}

	/**
	 * Applies the same validation as the basic parser, but decodes the larger FullListingsResult
	 * and stores its listings before returning it.
	 */
	private ListingsResult parseFullListingsResult(HttpResponse response) throws Exception {

		String json = unzip(response);
		FullListingsResult result = mapResult(FullListingsResult.class, json);

		// debugging
		if (RESApplicationBase.isDebugging()) {
			JSALogUtil.logTime(getClass(), "json complete");
		}

		if ((result == null) || (result.listings == null)) {
			throw new Exception("invalid listings result");
		}

		// inserting full listings result
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

		// insert or update listing details
		RESApplicationBase.getDbHelperBase().getDbListingDetail().insertOrUpdateItems(result.listings, db);

		return result;
	}

	@Override
	public ListingsResult handleException(Context context, Bundle data, Exception e, Handler handler) {

		// The handler posts the toast so it is shown on the handler's thread rather than on the
		// thread running the job.
		handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_listings), Toast.LENGTH_LONG));
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
