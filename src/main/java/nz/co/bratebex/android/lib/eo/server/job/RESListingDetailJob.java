/*
 * Fetches one listing's full details by listing id. In ping mode it only checks that the details
 * service answers for that id. The two bundle builders differ only in the request-type string they
 * store. execute picks the mode from that string and builds the URL from the request's listing id.
 * In details mode it decodes the response into a FullListing, writes it to the listing detail
 * table and broadcasts "getListingDetailsComplete"; a ping returns null without reading the body.
 * handleException shows an error toast, logs the exception and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingDetailResource.ListingDetailsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingDetailResource.Url;

import org.apache.http.HttpResponse;

@SuppressWarnings("serial")
public final class RESListingDetailJob extends RESServerRequestJob<FullListing> {

	/**
	 * Bundle key that selects the mode; its value is REQUEST_TYPE_DETAILS or REQUEST_TYPE_PING.
	 */
	private static final String REQUEST_TYPE = "requestType";
	private static final String REQUEST_TYPE_DETAILS = "details";
	private static final String REQUEST_TYPE_PING = "ping";
	private static final String LISTING_DETAILS_REQUEST = "listingDetailsRequest";

	public static Bundle buildBundleGetListingDetails(ListingDetailsRequest request) {

		Bundle bundle = new Bundle();
		bundle.putString(REQUEST_TYPE, REQUEST_TYPE_DETAILS);
		bundle.putSerializable(LISTING_DETAILS_REQUEST, request);
		return bundle;
	}

	public static Bundle buildBundlePingService(ListingDetailsRequest request) {

		Bundle bundle = new Bundle();
		bundle.putString(REQUEST_TYPE, REQUEST_TYPE_PING);
		bundle.putSerializable(LISTING_DETAILS_REQUEST, request);
		return bundle;
	}

	@Override
	public FullListing execute(Context context, Bundle data, Handler handler) throws Exception {

		ListingDetailsRequest request = (data != null) ? (ListingDetailsRequest) data.getSerializable(LISTING_DETAILS_REQUEST) : null;
		String requestType = data.getString(REQUEST_TYPE);
		// A bundle without a request type falls back to details mode.
		requestType = (requestType != null) ? requestType : REQUEST_TYPE_DETAILS;
		FullListing result = null;

		Map<String, String> params = new HashMap<String, String>();
		params.putAll(ListingDetailsRequest.getDefaultProperties());

		// ping listing details service to check it is available?
		if (requestType.equals(REQUEST_TYPE_PING)) {

			// request results in id only if exists
			params.put("format", "id");
		}

		// In ping mode, format=id was put after the defaults, so it overrides any default format
		// value. In both modes the path is built from request.getListingId().
		String url = constructUrlHttp(Url.getRequestPath(request.getListingId()), params);
		HttpResponse response = get(url, true);

		// Ping mode stops here: the response is fetched but never unzipped, decoded or stored, and
		// result stays null.
		if (!requestType.equals(REQUEST_TYPE_PING)) {

			result = mapResult(FullListing.class, unzip(response));

			// insert or update listing details
			SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

			// A false return becomes an exception, so the completion broadcast below is skipped
			// and the failure path runs.
			boolean success = RESApplicationBase.getDbHelperBase().getDbListingDetail().insertOrUpdateItem(result, db);
			if (!success) {
				throw new Exception("error inserting listing details");
			}

			// broadcast
			JSABroadcastSender.sendBroadcast(context, "getListingDetailsComplete");
		}

		// In details mode this is the decoded and stored listing; in ping mode it is null.
		return result;
	}

	@Override
	public FullListing handleException(Context context, Bundle data, Exception e, Handler handler) {

		handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_listing_details), Toast.LENGTH_LONG));
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
