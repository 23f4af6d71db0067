/*
 * Deletes one open home with an HTTP DELETE to /1/my-property/open-homes/{id}/ and returns true
 * when the server answers 204. Unlike the listing jobs it sends no channel: null is passed where
 * the query parameters would go. The Bundle from buildBundle carries the open-home id and optional
 * credentials. The credentialed URL and DELETE variants are used only when both credentials are
 * present, and handleException returns false after logging.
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

public final class RESDeleteMyPropertyOpenHomeJob extends
		RESServerRequestJob<Boolean> {

	private static final String OPEN_HOME_ID = "open_home_id";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * Without credentials, execute sends the unauthenticated URL and DELETE.
	 */
	public static Bundle buildBundle(int open_home_id) {

		final Bundle bundle = new Bundle();
		bundle.putInt(OPEN_HOME_ID, open_home_id);
		return bundle;
	}

	public static Bundle buildBundle(int open_home_id, String username,
			String password) {

		final Bundle bundle = new Bundle();
		bundle.putInt(OPEN_HOME_ID, open_home_id);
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
		// Requires username and password both non-null; otherwise no credentials are sent.
		final boolean isAuthenticate = (username != null && password != null);

		final int open_home_id;
		// get and validate
		open_home_id = bundle.getInt(OPEN_HOME_ID, -1);
		// A missing id comes back as the getInt default of -1 and throws before any request; a
		// real id of -1 is rejected the same way.
		if (open_home_id == -1)
			throw new IllegalArgumentException();

		// request url
		final String requestPath = "/1/my-property/open-homes/" + open_home_id
				+ "/";
		// Example: id 9 gives /1/my-property/open-homes/9/, with null passed for both query
		// parameters and body.
		final String requestUrl;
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
		// Only 204 means deleted; all other codes give false.
		if (statusCode != HttpStatus.SC_NO_CONTENT)
			result = false;
		else
			// 204 = remote property open home is deleted
			result = true;

		// return
		return result;

	}

	/**
	 * Logs the exception, shows a toast only in debug mode, and returns false.
	 */
	@Override
	public Boolean handleException(Context context, Bundle bundle,
			Exception exception, Handler uiThreadHandler) {

		// conditionally, make some toast
		final boolean isDebugging = RESApplicationBase.isDebugging();
		if (isDebugging)
			uiThreadHandler.post(new JSAShowToastRunnable(context,
					"error deleting my property open home", Toast.LENGTH_LONG));

		// log
		JSALogUtil.e("error in " + RESDeleteMyPropertyOpenHomeJob.this
				.getClass().getSimpleName(), exception);

		// return
		return false;

	}

}
