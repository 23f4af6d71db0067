/*
 * Downloads the initial listings for one listing type and hands them to the session model together
 * with that type's id. The request travels in the bundle made by buildBundleGetInitialListings.
 * execute merges its properties over the defaults, fetches and decodes a single InitialListing,
 * records it, and broadcasts "getInitialListingsComplete". Unlike the featured listings job,
 * nothing is written to the database. handleException shows an error toast, logs the exception and
 * returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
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
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource.InitialListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource.InitialListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource.Url;

import org.apache.http.HttpResponse;

@SuppressWarnings("serial")
public final class RESInitialListingJob extends RESServerRequestJob<InitialListing> {

	private static final String INITIAL_LISTINGS_REQUEST = "initialListingsRequest";

	public static Bundle buildBundleGetInitialListings(InitialListingsRequest request) {

		Bundle bundle = new Bundle();
		bundle.putSerializable(INITIAL_LISTINGS_REQUEST, request);
		return bundle;
	}

	@Override
	public InitialListing execute(Context context, Bundle data, Handler handler) throws Exception {

		InitialListingsRequest request = (data != null) ? (InitialListingsRequest) data.getSerializable(INITIAL_LISTINGS_REQUEST) : null;

		Map<String, String> params = new HashMap<String, String>();
		// Request properties are added after the defaults, so a key present in both is sent with
		// the request's value.
		params.putAll(InitialListingsRequest.getDefaultProperties());
		params.putAll(request.getProperties());
		String url = constructUrlHttp(Url.getRequestPath(), params);
		HttpResponse response = get(url, true);
		String json = unzip(response);
		// mapResult decodes the body as one InitialListing object, not a list.
		InitialListing result = mapResult(InitialListing.class, json);

		// update downloaded listings in current session
		RESApplicationBase.getApplicationModelBase().addCurrentInitialListing(request.getListingTypeId(), result);

		// broadcast
		JSABroadcastSender.sendBroadcast(context, "getInitialListingsComplete");

		// The broadcast above is reached only when every earlier step succeeded; any exception
		// skips both it and this return.
		return result;
	}

	@Override
	public InitialListing handleException(Context context, Bundle data, Exception e, Handler handler) {

		// The handler posts the toast so it is shown on the handler's thread rather than on the
		// thread running the job.
		handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_listings), Toast.LENGTH_LONG));
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
