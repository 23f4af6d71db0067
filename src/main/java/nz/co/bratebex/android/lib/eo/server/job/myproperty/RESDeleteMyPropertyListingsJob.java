/*
 * Deletes the user's whole my-property listings collection with one HTTP DELETE to
 * /1/my-property/listings/ and returns true only when the server replies 204. The Bundle from
 * buildBundle carries credentials and a channel, and the channel is sent as a query parameter. The
 * credentialed URL and DELETE calls are chosen only when both username and password are set;
 * handleException logs the failure and returns false.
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

public final class RESDeleteMyPropertyListingsJob extends
		RESServerRequestJob<Boolean> {

	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String CHANNEL = "channel";

	/**
	 * A null username or password makes execute send the unauthenticated request. The channel is
	 * always stored here, so the default channel applies only to bundles built some other way.
	 */
	public static Bundle buildBundle(String username, String password,
			int channel) {

		final Bundle bundle = new Bundle();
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
		// The application default channel applies when the bundle is null or lacks the channel
		// key.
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
		// Both credentials must be non-null for the authenticated URL and DELETE to be used.
		final boolean isAuthenticate = (username != null && password != null);

		// request url
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put(CHANNEL, Integer.toString(channel));
		// No id is appended, so the request targets the whole listings collection rather than a
		// single listing.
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
			response = deleteAuthenticated(requestUrl, null, username, password);
		else
			response = deleteAuthenticated(requestUrl);

		// process response
		final int statusCode = response.getStatusLine().getStatusCode();
		boolean result;
		// 204 is the only success; every other status returns false.
		if (statusCode != HttpStatus.SC_NO_CONTENT)
			result = false;
		else
			// 204 = remote property listings is deleted
			result = true;

		// return
		return result;

	}

	/**
	 * Failures are logged, shown as a toast only in debug mode, and mapped to false.
	 */
	@Override
	public Boolean handleException(Context context, Bundle bundle,
			Exception exception, Handler uiThreadHandler) {

		// conditionally, make some toast
		final boolean isDebugging = RESApplicationBase.isDebugging();
		if (isDebugging)
			uiThreadHandler.post(new JSAShowToastRunnable(context,
					"error deleting my property listings", Toast.LENGTH_LONG));

		// log
		JSALogUtil.e("error in " + RESDeleteMyPropertyListingsJob.this
				.getClass().getSimpleName(), exception);

		// return
		return false;

	}

}
