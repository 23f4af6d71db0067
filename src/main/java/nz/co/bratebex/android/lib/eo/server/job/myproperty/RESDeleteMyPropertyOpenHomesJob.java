/*
 * Deletes all of the user's open homes with one HTTP DELETE to /1/my-property/open-homes/ and
 * returns true on a 204 reply. Only credentials travel in the Bundle; no channel or query
 * parameters are passed. The credentialed calls are used only when both username and password are
 * non-null.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class RESDeleteMyPropertyOpenHomesJob extends
		RESServerRequestJob<Boolean> {

	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * A null username or password here makes execute fall back to the unauthenticated calls.
	 */
	public static Bundle buildBundle(String username, String password) {

		final Bundle bundle = new Bundle();
		bundle.putString(USERNAME, username);
		bundle.putString(PASSWORD, password);
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle bundle,
			Handler uiThreadHandler) throws Exception {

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
		// Both credentials must be set; otherwise the unauthenticated URL and DELETE are used.
		final boolean isAuthenticate = (username != null && password != null);

		// request url
		final String requestPath = "/1/my-property/open-homes/";
		final String requestUrl;
		// No id is appended, so the DELETE addresses the whole open-homes collection.
		if (isAuthenticate)
			requestUrl = constructUrlHttpAuthenticated(requestPath, null, null,
					username, password);
		else
			requestUrl = constructUrlHttpAuthenticated(requestPath, null);

		// execute request
		final HttpResponse response;
		if (isAuthenticate)
			response = deleteAuthenticated(requestUrl, null, username, password);
		else
			response = deleteAuthenticated(requestUrl);

		// process response
		final int statusCode = response.getStatusLine().getStatusCode();
		boolean result;
		// 204 is the only success; any other status yields false.
		if (statusCode != HttpStatus.SC_NO_CONTENT)
			result = false;
		else
			// 204 = remote property open homes is deleted
			result = true;

		// return
		return result;

	}

	/**
	 * On failure it posts a debug-only toast to the UI thread, logs the error and returns false.
	 */
	@Override
	public Boolean handleException(Context context, Bundle bundle,
			Exception exception, Handler uiThreadHandler) {

		// conditionally, make some toast
		final boolean isDebugging = RESApplicationBase.isDebugging();
		if (isDebugging)
			uiThreadHandler.post(new JSAShowToastRunnable(context,
					"error deleting my property open homes", Toast.LENGTH_LONG));

		// log
		JSALogUtil.e("error in " + RESDeleteMyPropertyOpenHomesJob.this
				.getClass().getSimpleName(), exception);

		// return
		return false;

	}

}
