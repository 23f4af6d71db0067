/*
 * Sends a user's rating for one category of a listing to the server as an HTTP PUT and reports
 * whether the server answered 204 No Content. Callers build the input Bundle with one of the
 * buildBundle overloads. execute reads that Bundle back and falls back to the application model's
 * channel when none is given. It passes explicit credentials only when both username and password
 * are present. handleException logs the error, shows a toast when debugging is on and returns
 * false, so a caller always gets a Boolean.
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

public final class RESUpdateMyPropertyRatingJob extends RESServerRequestJob<Boolean> {

    private static final String LISTING_ID = "listing_id";
    private static final String CATEGORY_ID = "category_id";
    private static final String RATING = "rating";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String CHANNEL = "channel";

    /**
     * Builds input without a channel or credentials, so execute takes the channel from the
     * application model and calls the overloads that take no username and password.
     */
    public static Bundle buildBundle(int listingId, int categoryId, int rating) {
        Bundle mResult = new Bundle();
        mResult.putInt(LISTING_ID, listingId);
        mResult.putInt(CATEGORY_ID, categoryId);
        mResult.putInt(RATING, rating);
        return mResult;
    }

    /**
     * Both username and password must be non-null for them to be used; a null in either one makes
     * execute use the overloads without credentials.
     */
    public static Bundle buildBundle(int listingId, int categoryId, int rating, String username, String password,
            int channel) {
        Bundle mResult = new Bundle();
        mResult.putInt(LISTING_ID, listingId);
        mResult.putInt(CATEGORY_ID, categoryId);
        mResult.putInt(RATING, rating);
        mResult.putString(USERNAME, username);
        mResult.putString(PASSWORD, password);
        mResult.putInt(CHANNEL, channel);
        return mResult;
    }

    @Override
    public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {

        final int channel;
        // containsKey is checked instead of relying on a default, so any channel the caller
        // stored, even 0, overrides the model's channel.
        if (bundle != null && bundle.containsKey(CHANNEL)) channel = bundle.getInt(CHANNEL);
        else channel = RESApplicationBase.getApplicationModelBase().getMyPropertyChannel();

        final String username;
        if (bundle != null) username = bundle.getString(USERNAME);
        else username = null;
        final String password;
        if (bundle != null) password = bundle.getString(PASSWORD);
        else password = null;
        final boolean isAuthenticationProvided = username != null && password != null;

        // -1 marks a missing value, so a caller that passes -1 as a real id or rating is rejected
        // by the next check.
        final int listingId = bundle.getInt(LISTING_ID, -1);
        final int categoryId = bundle.getInt(CATEGORY_ID, -1);
        final int rating = bundle.getInt(RATING, -1);

        if (listingId == -1 || categoryId == -1 || rating == -1) throw new IllegalArgumentException();

        // Only channel and rating go in the JSON body, because the listing and category travel in
        // the path; for example, listing 42 and category 3 give
        // "/1/my-property/listings/42/ratings/3/".
        JsonRequestBody body = new JsonRequestBody();
        body.channel = channel;
        body.rating = rating;
        // The body is serialized once, and the same string goes to both URL construction and the
        // PUT.
        String requestBody = RESApplicationBase.getObjectMapper().writeValueAsString(body);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("channel", Integer.toString(channel));
        String requestPath = "/1/my-property/listings/" + listingId + "/ratings/" + categoryId + "/";
        String requestUrl;
        // The same flag picks the URL overload here and the PUT overload below, so the two calls
        // stay paired.
        if (isAuthenticationProvided) {
            requestUrl = constructUrlHttpAuthenticated(requestPath, parameters, requestBody, username, password);
        } else {
            requestUrl = constructUrlHttpAuthenticated(requestPath, parameters, requestBody);
        }

        HttpResponse response;
        if (isAuthenticationProvided) {
            response = putStringEncodedAuthenticated(requestUrl, requestBody, null, username, password);
        } else {
            response = putStringEncodedAuthenticated(requestUrl, requestBody);
        }

        // A null response is turned into an exception instead of being reported as a false result.
        if (response == null) throw new IllegalStateException();

        // Only 204 counts as success; for example, a 200 response still returns false.
        boolean success = response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT;

        return success;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
        // The toast is posted through uiThreadHandler because execute does not run on the UI
        // thread.
        if (RESApplicationBase.isDebugging())
            uiThreadHandler.post(new JSAShowToastRunnable(context, "error updating my property rating",
                    Toast.LENGTH_LONG));
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return false;
    }

    // JSON body sent to the server
    private static final class JsonRequestBody {
        /**
         * Public fields give the object mapper the values to write into the request body.
         */
        public int channel;
        public int rating;
    }
}
