/*
 * Fetches the user's my-property open homes from the server with a GET to
 * /1/my-property/open-homes/ (query format=full) and returns them as a list of ListedOpenHome.
 * Callers build the argument Bundle with buildBundle. When both username and password are present,
 * the URL and the request use the credentialed overloads; otherwise they use the shorter ones. A
 * 204 reply or a body of just "[]" gives an empty list, and any other body is mapped into
 * JsonResponseBody and its open_homes list is returned. handleException logs the failure, shows a
 * toast only in debug mode, and returns null.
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
import nz.co.bratebex.android.lib.eo.server.object.RESListing.ListedOpenHome;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public final class RESGetMyPropertyOpenHomesJob extends RESServerRequestJob<List<ListedOpenHome>> {

    /*
     * Private constants
     */

    private static final String USERNAME = "username";
    /**
     * Together with USERNAME, these are the Bundle keys that buildBundle writes and execute reads
     * back. Changing a string on only one side makes execute read null and fall back to the
     * unauthenticated requests.
     */
    private static final String PASSWORD = "password";

    /*
     * Inner classes
     */

    private static final class JsonResponseBody {

        /*
         * Public fields. Names must match those in the JSON response.
         */

        public List<ListedOpenHome> open_homes;
    }

    /*
     * Public static methods
     */

    public static Bundle buildBundle(final String username,
                                     final String password) {
        // A null username or password is stored as given, and execute then treats the request as
        // unauthenticated.
        final Bundle result = new Bundle();
        result.putString(USERNAME, username);
        result.putString(PASSWORD, password);
        return result;
    }

    /*
     * Public methods
     */

    @Override
    public List<ListedOpenHome> execute(final Context context,
                                        final Bundle arguments,
                                        final Handler uiThreadHandler) throws Exception {
        // Every branch below either assigns a list or throws, so a normal return from execute is
        // never null.
        List<ListedOpenHome> result = null;

        // parse arguments
        final String username = (arguments != null) ? arguments.getString(USERNAME): null;
        final String password = (arguments != null) ? arguments.getString(PASSWORD): null;

        // Authentication counts as provided only when both values are non-null. A single missing
        // value sends the request through the anonymous overloads, and the other value is ignored.
        final boolean isAuthenticationProvided = (username != null)
                && (password != null);

        // build url
        final Map<String, String> keyValuePairs = new HashMap<>();
        // This is the only query parameter; the credentials, when present, go through the
        // authenticated overloads rather than this map.
        keyValuePairs.put("format",
                          "full");

        String url;
        final String urlPath = "/1/my-property/open-homes/";
        if (isAuthenticationProvided) {
            // The body argument is null because a GET sends none. The same
            // isAuthenticationProvided test chooses both this URL and the request below, so the
            // two always use matching overloads.
            url = constructUrlHttpAuthenticated(urlPath,
                                                keyValuePairs,
                                                null, // body
                                                username,
                                                password);
        } else {
            url = constructUrlHttpAuthenticated(urlPath,
                                                keyValuePairs);
        }

        // initialise http connection and set options
        final HttpResponse response;
        if (isAuthenticationProvided) {
            response = getAuthenticated(url,
                                        true,
                                        null,
                                        username,
                                        password);
        } else {
            response = getAuthenticated(url,
                                        true);
        }

        // get result
        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        // A 204 carries no body to unzip or map, so it is answered with an empty list directly.
        if (statusCode == HttpStatus.SC_NO_CONTENT) {
            // no content means no open homes
            result = new ArrayList<>();

        } else {
            final String responseText = unzip(response);

            // A bare empty JSON array, even with surrounding whitespace, is treated as no open
            // homes rather than mapped, because it has no open_homes object to map into
            // JsonResponseBody.
            if (responseText.trim().equals("[]")) {
                result = new ArrayList<>();

            } else {
                final JsonResponseBody responseBodyObject = mapResult(JsonResponseBody.class,
                                                                      responseText);

                // A body that maps to nothing, or has no open_homes field, throws instead of
                // returning an empty list, so a malformed reply is not mistaken for having no open
                // homes.
                if ((responseBodyObject == null) || (responseBodyObject.open_homes == null)) {
                    throw new IllegalArgumentException();

                } else {
                    result = responseBodyObject.open_homes;
                }
            }
        }

        return result;
    }

    /**
     * Returns null rather than an empty list, so a caller can tell a failed fetch apart from a
     * user who has no open homes.
     */
    @Override
    public List<ListedOpenHome> handleException(final Context context,
                                                final Bundle arguments,
                                                final Exception exception,
                                                final Handler uiThreadHandler) {
        // if we're in debug mode, show a toast
        if (RESApplicationBase.isDebugging()) {
            // The toast is posted through uiThreadHandler because a Toast must be shown on the UI
            // thread. This happens only while isDebugging reports true.
            uiThreadHandler.post(new JSAShowToastRunnable(context,
                                                          "error getting my property open homes",
                                                          Toast.LENGTH_LONG));
        }

        // log exception
        JSALogUtil.e("error in " + getClass().getSimpleName(),
                     exception);

        // return
        return null;
    }
}
