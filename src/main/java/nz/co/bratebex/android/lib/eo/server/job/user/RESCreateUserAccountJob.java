/*
 * Registers a new user account by POSTing JSON to "/1/accounts/register/" and turns the HTTP
 * status into a Result holding a success flag and an error code. Input goes from buildBundle into
 * execute, which rejects null arguments, trims every field and requires each one to be non-empty.
 * On 201 Created it stores the trimmed credentials as the logged-in user and starts the listing
 * and open-home sync services. handleException logs the error and returns null, so callers must
 * handle a null Result as well as an unsuccessful one.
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

public final class RESCreateUserAccountJob extends RESServerRequestJob<RESCreateUserAccountJob.Result> {

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String CHANNEL = "channel";

    /**
     * These codes go in Result.mErrorCode; on success that field is never set and stays 0.
     */
    public static final int ERROR_CODE_USER_ALREADY_EXISTS = 1;
    public static final int ERROR_CODE_EMAIL_ADDRESS_INVALID = 2;
    public static final int ERROR_CODE_UNKNOWN = 3;

    /**
     * All four fields are required here. The overload below checks only username and password, but
     * execute still rejects null names.
     */
    public static Bundle buildBundle(String username, String password, String firstName, String lastName) {
        if (username == null || password == null || firstName == null || lastName == null)
            throw new IllegalArgumentException();
        Bundle mResult = new Bundle();
        mResult.putString(USERNAME, username);
        mResult.putString(PASSWORD, password);
        mResult.putString(FIRST_NAME, firstName);
        mResult.putString(LAST_NAME, lastName);
        return mResult;
    }

    public static Bundle buildBundle(String username, String password, String firstName, String lastName, int channel) {
        if (username == null || password == null) throw new IllegalArgumentException();
        Bundle mResult = new Bundle();
        mResult.putString(USERNAME, username);
        mResult.putString(PASSWORD, password);
        mResult.putString(FIRST_NAME, firstName);
        mResult.putString(LAST_NAME, lastName);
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
        String firstName = bundle.getString(FIRST_NAME);
        String lastName = bundle.getString(LAST_NAME);
        final int channel;
        // A channel of -1 is rejected by the check below, whether the caller passed it or the
        // model returned it.
        if (bundle.containsKey(CHANNEL)) channel = bundle.getInt(CHANNEL, -1);
        else channel = RESApplicationBase.getApplicationModelBase().getMyPropertyChannel();

        if (username == null || password == null || firstName == null || lastName == null || channel == -1)
            throw new IllegalArgumentException();

        // Trimming comes before the emptiness check, so an input of only spaces is rejected. The
        // trimmed values are the ones sent to the server and saved as the logged-in user.
        username = username.trim();
        password = password.trim();
        firstName = firstName.trim();
        lastName = lastName.trim();

        if (username.length() == 0 || password.length() == 0 || firstName.length() == 0 || lastName.length() == 0)
            throw new IllegalArgumentException();

        JsonRequest request = new JsonRequest();
        request.email = username;
        request.password = password;
        request.first_name = firstName;
        request.last_name = lastName;
        // The channel is sent under the key subscriptions.
        request.subscriptions = channel;

        String requestString = RESApplicationBase.getObjectMapper().writeValueAsString(request);

        Map<String, String> parameters = new HashMap<String, String>();
        String requestPath = "/1/accounts/register/";
        // No query parameters are added; the serialized string goes only to URL construction, and
        // postJsonEncoded receives the request object itself.
        String requestUrl = constructUrlHttp(requestPath, parameters, requestString);

        HttpResponse response = postJsonEncoded(requestUrl, request);

        if (response == null) throw new IllegalStateException();

        Result mResult = new Result();

        // Status mapping, for example: 201 gives success; 409 gives code 1; 400 gives code 2;
        // anything else, such as 500, gives code 3.
        int statusCode = response.getStatusLine().getStatusCode();

        // 201 Created
        mResult.mSuccess = statusCode == HttpStatus.SC_CREATED;

        // 409 Conflict
        // 400 Bad Request
        if (!mResult.mSuccess)
            mResult.mErrorCode = statusCode == HttpStatus.SC_CONFLICT ? ERROR_CODE_USER_ALREADY_EXISTS
                    : (statusCode == HttpStatus.SC_BAD_REQUEST ? ERROR_CODE_EMAIL_ADDRESS_INVALID : ERROR_CODE_UNKNOWN);

        RESApplicationModelBase applicationModelBase;

        if (mResult.mSuccess) {
            applicationModelBase = RESApplicationBase.getApplicationModelBase();
            // If the model is null, the job still reports success but stores no logged-in user.
            if (applicationModelBase != null) applicationModelBase.setLoggedInUser(username, password);

            // Failures to start the sync services are swallowed, so an account that was created is
            // still reported as a success.
            try {
                RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.startServiceOnUiThread(context);
                RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.startServiceOnUiThread(context);
            } catch (Exception e) {}
        }

        return mResult;
    }

    @Override
    public Result handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
        if (RESApplicationBase.isDebugging())
            uiThreadHandler.post(new JSAShowToastRunnable(context, "error creating user account", Toast.LENGTH_LONG));
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        // Returning null here, instead of a Result with an error code, lets callers tell an
        // exception apart from a rejection by the server.
        return null;
    }

    /**
     * The snake_case names are kept because these fields are serialized as the registration
     * request body.
     */
    private static class JsonRequest {
        public String email;
        public String password;
        public String first_name;
        public String last_name;
        public int subscriptions;
    }

    public static class Result {
        public boolean mSuccess;
        public int mErrorCode;
    }
}
