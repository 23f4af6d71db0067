/*
 * Registers an open home in the user's my-property list with a body-less POST to that open home's
 * path, returning true for HTTP 200. Unlike the listing and comment jobs, it sends no channel
 * parameter. Authentication is used only when both username and password are in the bundle. A
 * missing id or a null response throws, and handleException turns any exception into false after
 * logging, with a toast in debugging builds.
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

public final class RESAddMyPropertyOpenHomeJob extends
        RESServerRequestJob<Boolean> {

    private static final String OPEN_HOME_ID = "open_home_id";

    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    /**
     * With no credentials, execute makes the unauthenticated request.
     */
    public static Bundle buildBundle(
            int a_openHomeId) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_HOME_ID, a_openHomeId);
        return bundle;
    }

    public static Bundle buildBundle(
            int a_openHomeId,
            String a_username,
            String a_password) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_HOME_ID, a_openHomeId);
        bundle.putString(USERNAME, a_username);
        bundle.putString(PASSWORD, a_password);
        return bundle;
    }

    @Override
    public Boolean execute(
            Context a_context,
            Bundle a_bundleParams,
            Handler a_handlerUiThread)
            throws Exception {

        String username = a_bundleParams != null ? a_bundleParams
                .getString(USERNAME)
                : null;
        String password = a_bundleParams != null ? a_bundleParams
                .getString(PASSWORD)
                : null;
        boolean authenticate =
                username != null
                        && password != null;

        // -1 marks a missing id, so an explicit -1 is rejected too.
        int openHomeId = a_bundleParams.getInt(OPEN_HOME_ID, -1);
        if (openHomeId == -1) {
            throw new IllegalArgumentException();
        }

        // Left empty, so no query parameters are sent.
        Map<String, String> parameters = new HashMap<String, String>();

        String path = "/1/my-property/open-homes/" + openHomeId + "/";

        // There is no request body, so null is passed both when building the URL and when posting.
        String url = authenticate ?
                constructUrlHttpAuthenticated(path,
                        parameters, null, username, password)
                : constructUrlHttpAuthenticated(path,
                        parameters, null);

        HttpResponse response = authenticate ? postStringEncodedAuthenticated(
                url, null, null, username, password)
                : postStringEncodedAuthenticated(url, null);
        // A null response becomes an exception, which handleException reports as false.
        if (response == null) {
            throw new IllegalStateException();
        }

        boolean success;

        // successfully added open home
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            success =
                    response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        }

        else {
            success = false;
        }

        return success;
    }

    @Override
    public Boolean handleException(
            Context a_context,
            Bundle a_bundleParams,
            Exception a_exception,
            Handler a_handlerUiThread) {

        boolean debugging = RESApplicationBase.isDebugging();

        if (debugging) {
            a_handlerUiThread.post(new JSAShowToastRunnable(a_context,
                    "error adding my property open home", Toast.LENGTH_LONG));
        }

        JSALogUtil.e("error in " + getClass().getSimpleName(), a_exception);

        // The same false as a non-200 reply, so callers cannot tell an error from a rejection.
        return false;
    }

}
