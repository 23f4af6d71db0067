/*
 * Posts a property rating for one listing to the server and turns a 200 reply into a
 * MyPropertyRating. Callers build the argument Bundle with one of the buildBundle overloads, and
 * execute reads it back under the same keys. execute then resolves the channel, serializes the
 * JSON body, builds the URL and POSTs it. It uses the credentialed URL and POST variants only when
 * both username and password are present. On failure, handleException shows a toast in debug mode,
 * logs the exception and returns null.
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
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class RESAddMyPropertyRatingJob extends
		RESServerRequestJob<RESListing.MyPropertyRating> {

	/**
	 * Bundle keys written by buildBundle and read by execute; both sides must use these same
	 * constants, or execute falls back to defaults or rejects the bundle.
	 */
	private static final String LISTING_ID = "listing_id";
	private static final String CATEGORY_ID = "category_id";
	private static final String RATING = "rating";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String CHANNEL = "channel";

	/**
	 * Without a channel key, execute uses the application's default my-property channel; without
	 * credentials, it uses the unauthenticated request variants.
	 */
	public static Bundle buildBundle(int listing_id, int category_id, int rating) {

		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listing_id);
		bundle.putInt(CATEGORY_ID, category_id);
		bundle.putInt(RATING, rating);
		return bundle;
	}

	public static Bundle buildBundle(int listing_id, int category_id,
			int rating, String username, String password, int channel) {

		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listing_id);
		bundle.putInt(CATEGORY_ID, category_id);
		bundle.putInt(RATING, rating);
		bundle.putString(USERNAME, username);
		bundle.putString(PASSWORD, password);
		bundle.putInt(CHANNEL, channel);
		return bundle;
	}

	@Override
	public RESListing.MyPropertyRating execute(Context context, Bundle bundle,
			Handler uiThreadHandler) throws Exception {

		// resolve, channel id is from request or default
		final int channel;
		// A channel stored in the bundle wins whatever its value, zero included; only an absent
		// key falls back to the application default.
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
		// Both credentials must be non-null; a bundle holding only a username, for example, sends
		// the unauthenticated request.
		final boolean isAuthenticate = (username != null && password != null);

		final int listing_id;
		final int category_id;
		final int rating;
		final String requestBody;
		// get and validate
		listing_id = bundle.getInt(LISTING_ID, -1);
		category_id = bundle.getInt(CATEGORY_ID, -1);
		rating = bundle.getInt(RATING, -1);
		// -1 is the absent-key default passed to getInt, so a missing listing id, category id or
		// rating throws here before any request; a genuine value of -1 is rejected the same way.
		if (listing_id == -1 || category_id == -1 || rating == -1)
			throw new IllegalArgumentException();

		// request body
		final JsonRequestBody jsonObject = new JsonRequestBody();
		// The same channel goes into the body here and into the query string below. Example:
		// buildBundle(12, 3, 5) yields a body with rating_category_id 3 and rating 5, and the path
		// /1/my-property/listings/12/ratings/.
		jsonObject.channel = channel;
		jsonObject.rating_category_id = category_id;
		jsonObject.rating = rating;
		requestBody = RESApplicationBase.getObjectMapper().writeValueAsString(
				jsonObject);

		// request url
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put(CHANNEL, Integer.toString(channel));
		final String requestPath = "/1/my-property/listings/" + listing_id
				+ "/ratings/";
		final String requestUrl;
		// The serialized body is handed to URL construction as well as to the POST itself.
		if (isAuthenticate)
			requestUrl = constructUrlHttpAuthenticated(requestPath,
					queryParams, requestBody, username, password);
		else
			requestUrl = constructUrlHttpAuthenticated(requestPath,
					queryParams, requestBody);

		// execute request
		final HttpResponse response;
		if (isAuthenticate)
			response = postStringEncodedAuthenticated(requestUrl, requestBody,
					null, username, password);
		else
			response = postStringEncodedAuthenticated(requestUrl, requestBody);

		// process response
		if (response == null)
			throw new IllegalStateException();
		final int statusCode = response.getStatusLine().getStatusCode();
		final RESListing.MyPropertyRating result;
		// Any status other than 200, including other 2xx codes, yields null rather than an
		// exception.
		if (statusCode != HttpStatus.SC_OK)
			result = null;
		else {
			final JsonResponseBody body = mapResult(JsonResponseBody.class,
					unzip(response));
			// Only the id comes from the server reply; category and rating are echoed from the
			// request, and updated_at is left null.
			result = new RESListing.MyPropertyRating();
			result.id = body.rating_id;
			result.category = category_id;
			result.rating = rating;
			result.updated_at = null;
		}

		// return
		return result;

	}

	/**
	 * The toast is posted through uiThreadHandler so that it runs on the UI thread. Returning null
	 * makes a thrown request look the same to callers as a non-200 reply from execute.
	 */
	@Override
	public RESListing.MyPropertyRating handleException(Context context, Bundle bundle,
			Exception exception, Handler uiThreadHandler) {

		// conditionally, make some toast
		final boolean isDebugging = RESApplicationBase.isDebugging();
		if (isDebugging)
			uiThreadHandler.post(new JSAShowToastRunnable(context,
					"error adding my property rating", Toast.LENGTH_LONG));

		// log
		JSALogUtil.e("error in " + RESAddMyPropertyRatingJob.this.getClass()
				.getSimpleName(), exception);

		// return
		return null;

	}

	/**
	 * Serialized by the object mapper; its public field names become the JSON keys of the request
	 * body.
	 */
	private static final class JsonRequestBody {
		public int channel;
		public int rating_category_id;
		public int rating;
	}

	/**
	 * Target of mapResult for a 200 reply; only rating_id is read from it.
	 */
	private static final class JsonResponseBody {
		public int rating_id;
	}

}
