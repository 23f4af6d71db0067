/*
 * Checks a user's credentials by making an authenticated GET for their My Property listings and
 * treats 200 or 204 as a successful login. On success it stores the credentials in the application
 * model and starts the listing and open-home sync services. On failure it reads the response body
 * and picks an error code by searching the server's message for known phrases. handleException
 * logs the error and returns null, so callers see either a Result or null.
 */
package nz.co.bratebex.android.lib.eo.server.job.user;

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
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class RESLoginUserJob extends RESServerRequestJob<RESLoginUserJob.Result> {

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String CHANNEL = "channel";

    /**
     * These codes are set only when login fails; on success mErrorCode stays 0.
     */
    public static final int ERROR_CODE_INVALID_USERNAME_OR_PASSWORD = 1;
    public static final int ERROR_CODE_USERNAME_DOESNT_EXIST = 2;
    public static final int ERROR_CODE_UNKNOWN = 3;

    public static Bundle buildBundle(String username, String password) {
        if (username == null || password == null) throw new IllegalArgumentException();
        Bundle mResult = new Bundle();
        mResult.putString(USERNAME, username);
        mResult.putString(PASSWORD, password);
        return mResult;
    }

    public static Bundle buildBundle(String username, String password, int channel) {
        if (username == null || password == null) throw new IllegalArgumentException();
        Bundle mResult = new Bundle();
        mResult.putString(USERNAME, username);
        mResult.putString(PASSWORD, password);
        mResult.putInt(CHANNEL, channel);
        return mResult;
    }

    @Override
    public Result execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {

        if (context == null) throw new IllegalArgumentException();
        if (bundle == null) throw new IllegalArgumentException();
        if (uiThreadHandler == null) throw new IllegalArgumentException();

        String username = bundle.getString(USERNAME);
        String password = bundle.getString(PASSWORD);
        final int channel;
        // A channel of -1, whether from the caller or the model, is rejected by the check below.
        if (bundle.containsKey(CHANNEL)) channel = bundle.getInt(CHANNEL, -1);
        else channel = RESApplicationBase.getApplicationModelBase().getMyPropertyChannel();
        if (username == null || password == null || channel == -1) throw new IllegalArgumentException();

        Map<String, String> parameters = new HashMap<String, String>();
        // The listings request doubles as the credential check; the listings it returns are not
        // read by this job.
        parameters.put("format", "full");
        parameters.put("channel", Integer.toString(channel));
        String requestUrl = constructUrlHttpAuthenticated("/1/my-property/listings/", parameters, null, username,
                password);

        HttpResponse response = getAuthenticated(requestUrl, true, null, username, password);

        if (response == null) throw new IllegalStateException();

        Result mResult = new Result();

        int statusCode = response.getStatusLine().getStatusCode();

        // A 204 counts as success as well as 200, so a valid login with an empty reply still
        // succeeds.
        mResult.mSuccess = statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT;

        RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();

        // When the model is null, success is still reported but no user is stored.
        if (mResult.mSuccess && applicationModelBase != null)
            applicationModelBase.setLoggedInUser(username, password);

        // Separate try blocks mean a failure to start the listings service does not stop the
        // open-homes service from starting.
        try {
            if (mResult.mSuccess)
                RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.startServiceOnUiThread(context);
        } catch (Exception e) {}

        try {
            if (mResult.mSuccess)
                RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.startServiceOnUiThread(context);
        } catch (Exception e) {}

        if (!mResult.mSuccess) {
            JsonResponse jsonResponse = null;
            try {
                // The body is unzipped before mapping, and the message is lowercased so matching
                // ignores case; for example, "Unable to find user" gives code 2. A body that
                // cannot be read, or a null message, ends in the catch block and gives code 3.
                jsonResponse = mapResult(JsonResponse.class, unzip(response));
                final String message = jsonResponse.message.toLowerCase();
                mResult.mErrorCode = message.contains("invalid username") ? ERROR_CODE_INVALID_USERNAME_OR_PASSWORD
                        : (message.contains("unable to find") ? ERROR_CODE_USERNAME_DOESNT_EXIST : ERROR_CODE_UNKNOWN);
            } catch (Exception e) {
                mResult.mErrorCode = ERROR_CODE_UNKNOWN;
            }

        }

        return mResult;
    }

    @Override
    public Result handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
        if (RESApplicationBase.isDebugging())
            uiThreadHandler.post(new JSAShowToastRunnable(context, "error logging in user", Toast.LENGTH_LONG));
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return null;
    }

    /**
     * Only message is read; success is mapped from the body but not used here.
     */
    private static class JsonResponse {
        public boolean success;
        public String message;
    }

    /**
     * Callers read mSuccess first and look at mErrorCode only when mSuccess is false.
     */
    public static class Result {
        public boolean mSuccess;
        public int mErrorCode;
    }
}
