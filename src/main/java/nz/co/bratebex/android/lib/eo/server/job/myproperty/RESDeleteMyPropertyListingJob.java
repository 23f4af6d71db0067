/*
 * Deletes a single my-property listing with an HTTP DELETE to /1/my-property/listings/{id}/ and
 * returns true only on a 204 reply. The listing id, optional credentials and optional channel come
 * from a Bundle built by buildBundle. The channel is sent as a query parameter and falls back to
 * the application default when absent. The credentialed URL and DELETE variants are used only when
 * both username and password are non-null. handleException shows a toast in debug mode, logs the
 * exception and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class RESDeleteMyPropertyListingJob extends
		RESServerRequestJob<Boolean> {

	private static final String LISTING_ID = "listing_id";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String CHANNEL = "channel";

	/**
	 * With only an id, execute uses the default channel and the unauthenticated URL and DELETE
	 * calls.
	 */
	public static Bundle buildBundle(int listing_id) {

		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listing_id);
		return bundle;
	}

	public static Bundle buildBundle(int listing_id, String username,
			String password, int channel) {

		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listing_id);
		bundle.putString(USERNAME, username);
		bundle.putString(PASSWORD, password);
		bundle.putInt(CHANNEL, channel);
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle bundle,
			Handler uiThreadHandler) throws Exception {

		// resolve, channel id is from request or default
		final int channel;
		// Only a missing channel key triggers the application default; a stored value is used
		// whatever it is.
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
		// Requires both credentials; one without the other sends the request unauthenticated.
		final boolean isAuthenticate = (username != null && password != null);

		final int listing_id;
		// get and validate
		listing_id = bundle.getInt(LISTING_ID, -1);
		// -1 is the default passed to getInt for an absent key, so a missing listing id throws
		// IllegalArgumentException before any request is made.
		if (listing_id == -1)
			throw new IllegalArgumentException();

		// request url
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put(CHANNEL, Integer.toString(channel));
		// Example: listing 42 gives the path /1/my-property/listings/42/.
		final String requestPath = "/1/my-property/listings/" + listing_id
				+ "/";
		final String requestUrl;
		if (isAuthenticate)
			requestUrl = constructUrlHttpAuthenticated(requestPath,
					queryParams, null, username, password);
		else
			requestUrl = constructUrlHttpAuthenticated(requestPath, queryParams);

		// execute request
		final HttpResponse response;
		if (isAuthenticate)
			response = deleteAuthenticated(requestUrl, null, username, password);
		else
			response = deleteAuthenticated(requestUrl);

		// process response
		final int statusCode = response.getStatusLine().getStatusCode();
		boolean result;
		// Any status but 204 is reported as false, not thrown.
		if (statusCode != HttpStatus.SC_NO_CONTENT)
			result = false;
		else
			// 204 = remote property listing is deleted
			result = true;

		// return
		return result;

	}

	@Override
	public Boolean handleException(Context context, Bundle bundle,
			Exception exception, Handler uiThreadHandler) {

		// conditionally, make some toast
		final boolean isDebugging = RESApplicationBase.isDebugging();
		if (isDebugging)
			uiThreadHandler.post(new JSAShowToastRunnable(context,
					"error deleting my property listing", Toast.LENGTH_LONG));

		// log
		JSALogUtil.e("error in " + RESDeleteMyPropertyListingJob.this.getClass()
				.getSimpleName(), exception);

		// return
		return null;

	}

}
