/*
 * Fetches the user's my-property listings from /1/my-property/listings/ and returns them as a list
 * of MyPropertyListing. The Bundle from buildBundle supplies credentials and a channel. The
 * request adds format=full and the channel as query parameters, and uses the credentialed GET only
 * when both username and password are non-null. A 204 reply becomes an empty list, while any other
 * reply is unzipped and mapped into MyPropertyResult; handleException returns null after logging.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class RESGetMyPropertyListingsJob
		extends
		RESServerRequestJob<List<RESListing.MyPropertyListing>> {

	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String CHANNEL = "channel";

	/**
	 * Storing null credentials here makes execute issue the unauthenticated GET.
	 */
	public static Bundle buildBundle(String username, String password,
			int channel) {

		Bundle bundle = new Bundle();
		bundle.putString(USERNAME, username);
		bundle.putString(PASSWORD, password);
		bundle.putInt(CHANNEL, channel);
		return bundle;
	}

	@Override
	public List<RESListing.MyPropertyListing> execute(Context context,
			Bundle bundle, Handler uiThreadHandler) throws Exception {

		// resolve, channel id is from request or default
		final int channel;
		// The default channel comes from the application model when the bundle is null or has no
		// channel key.
		if (bundle != null && bundle.containsKey(CHANNEL))
			channel = bundle.getInt(CHANNEL);
		else
			channel = RESApplicationBase.getApplicationModelBase()
					.getMyPropertyChannel();

		final String username;
		if (bundle != null)
			username = bundle.getString(USERNAME);
		else
			username = null;
		final String password;
		if (bundle != null)
			password = bundle.getString(PASSWORD);
		else
			password = null;
		final boolean isAuthenticate = (username != null && password != null);

		// request url
		final Map<String, String> queryParams = new HashMap<String, String>();
		// Two query parameters are sent: format set to full, and the resolved channel.
		queryParams.put("format", "full");
		queryParams.put(CHANNEL, Integer.toString(channel));
		final String requestPath = "/1/my-property/listings/";
		final String requestUrl;
		if (isAuthenticate)
			requestUrl = constructUrlHttpAuthenticated(requestPath,
					queryParams, null, username, password);
		else
			requestUrl = constructUrlHttpAuthenticated(requestPath, queryParams);

		// execute request
		final HttpResponse response;
		if (isAuthenticate)
			response = getAuthenticated(requestUrl, true, null, username,
					password);
		else
			response = getAuthenticated(requestUrl, true);

		// process response
		final List<RESListing.MyPropertyListing> result;
		final int statusCode = response.getStatusLine().getStatusCode();
		// 204 means there are no saved listings, so a new empty list is returned instead of
		// parsing an empty body.
		if (statusCode == HttpStatus.SC_NO_CONTENT)
			// 204 = remote user saved listings is empty
			result = new ArrayList<RESListing.MyPropertyListing>();
		else {
			// Every status other than 204 is treated as carrying a body and goes through unzip and
			// mapResult.
			final MyPropertyResult jsonObject = mapResult(
					MyPropertyResult.class, unzip(response));
			// A reply that maps to null or lacks saved_listings throws IllegalArgumentException
			// instead of returning an empty list.
			if (jsonObject == null || jsonObject.saved_listings == null)
				throw new IllegalArgumentException();
			else
				result = jsonObject.saved_listings;
		}

		// return
		return result;

	}

	/**
	 * Returns null, so callers can tell a failed fetch apart from an empty result, which arrives
	 * as an empty list.
	 */
	@Override
	public List<RESListing.MyPropertyListing> handleException(
			Context context, Bundle bundle, Exception exception,
			Handler uiThreadHandler) {

		// conditionally, make some toast
		final boolean isDebugging = RESApplicationBase.isDebugging();
		if (isDebugging)
			uiThreadHandler.post(new JSAShowToastRunnable(context,
					"error getting my propery listings", Toast.LENGTH_LONG));

		// log
		JSALogUtil.e("error in " + RESGetMyPropertyListingsJob.this.getClass()
				.getSimpleName(), exception);

		// return
		return null;

	}

	/**
	 * Mapping target for the response; only the saved_listings array is read, and it is returned
	 * as the result.
	 */
	private static final class MyPropertyResult {
		public List<RESListing.MyPropertyListing> saved_listings;
	}

}
