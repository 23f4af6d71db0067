/*
 * Adds a listing to the user's my-property list with a POST to that listing's path, and reports
 * success as true for HTTP 200. The bundle carries the listing id and, optionally, credentials and
 * a channel. The channel falls back to the application's my-property channel. Both username and
 * password are needed for the authenticated request. Exceptions are logged, toasted in debugging
 * builds, and returned as false, so callers see the same false for errors and for non-200 replies.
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

public final class RESAddMyPropertyListingJob extends
        RESServerRequestJob<Boolean> {

    private static final String LISTING_ID = "listing_id";

    private static final String CHANNEL = "channel";

    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    /**
     * With only the listing id, execute uses the application channel and the unauthenticated
     * request.
     */
    public static Bundle buildBundle(
            int a_listingId) {

        Bundle bundle = new Bundle();
        bundle.putInt(LISTING_ID, a_listingId);
        return bundle;
    }
    
    /**
     * Supplies credentials and an explicit channel, which overrides the application default.
     */
    public static Bundle buildBundle(
            int a_listingId,
            String a_username,
            String a_password,
            int a_channel) {

        Bundle bundle = new Bundle();
        bundle.putInt(LISTING_ID, a_listingId);
        bundle.putString(USERNAME, a_username);
        bundle.putString(PASSWORD, a_password);
        bundle.putInt(CHANNEL, a_channel);
        return bundle;
    }

    @Override
    public Boolean execute(
            Context a_context,
            Bundle a_bundleParams,
            Handler a_handlerUiThread)
            throws Exception {

        int channel = a_bundleParams != null
                && a_bundleParams.containsKey(CHANNEL)
                ? a_bundleParams.getInt(CHANNEL) : RESApplicationBase
                        .getApplicationModelBase().getMyPropertyChannel();

        String username = a_bundleParams != null ? a_bundleParams
                .getString(USERNAME) : null;
        String password = a_bundleParams != null ? a_bundleParams
                .getString(PASSWORD) : null;
        boolean authenticate = username != null
                && password != null;

        // -1 stands for a missing id, so an explicit -1 is rejected as well.
        int listingId = a_bundleParams.getInt(LISTING_ID, -1);
        if (listingId == -1) {
            throw new IllegalArgumentException();
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("channel", Integer.toString(channel));

        String path = "/1/my-property/listings/" + listingId + "/";
        // Built by hand. For example, channel 3 gives {"channel": 3}.
        String requestBody = "{\"channel\": " + channel + "}";

        // The URL builder receives the same body that is posted.
        String url = authenticate ? constructUrlHttpAuthenticated(path,
                parameters, requestBody, username, password)
                : constructUrlHttpAuthenticated(path,
                        parameters, requestBody);

        HttpResponse response = authenticate ? postStringEncodedAuthenticated(
                url, requestBody, null, username, password)
                : postStringEncodedAuthenticated(url, requestBody);

        // True only for status 200. Any other status gives false rather than an exception.
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    @Override
    public Boolean handleException(
            Context a_context,
            Bundle a_bundleParams,
            Exception a_exception,
            Handler a_handlerUiThread) {

        if (RESApplicationBase.isDebugging()) {
            a_handlerUiThread.post(new JSAShowToastRunnable(a_context,
                    "error adding my property listing", Toast.LENGTH_LONG));
        }

        JSALogUtil.e("error in " + getClass().getSimpleName(), a_exception);

        // The same false as a non-200 reply, so callers cannot tell the two apart.
        return false;
    }
}
