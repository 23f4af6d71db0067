/*
 * Sends an edited my-property comment to the server as a PUT to
 * /1/my-property/listings/{listingId}/comments/{commentId}/, with a JSON body holding the channel,
 * comment category id and text. buildBundle has two forms: the short one leaves out credentials
 * and channel, so execute takes the channel from the model and uses the anonymous URL and PUT
 * overloads. The long form carries credentials and channel, and the credentialed overloads are
 * used when both username and password are non-null. execute returns true only for a 204 reply and
 * false for any other status; missing ids or text make it throw. handleException logs, shows a
 * toast in debug mode, and returns false.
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

public final class RESUpdateMyPropertyCommentJob extends RESServerRequestJob<Boolean> {

    /*
     * Private constants
     */

    private static final String LISTING_ID = "listing_id";
    private static final String CATEGORY_ID = "category_id";
    private static final String COMMENT_ID = "comment_id";
    private static final String COMMENT = "comment";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    /**
     * This string serves both as the Bundle key and as the name of the URL query parameter built
     * in execute.
     */
    private static final String CHANNEL = "channel";

    /*
     * Private static classes
     */

    private static final class JsonRequestBody {

        /*
         * Public fields. Names must match those in the JSON request.
         */

        public int channel;
        /**
         * The application ObjectMapper serialises these fields, so each field name becomes a JSON
         * key in the PUT body.
         */
        public int comment_category_id;
        public String comment;
    }

    /*
     * Public static methods
     */

    public static Bundle buildBundle(final int listingId,
                                     final int commentCategoryId,
                                     final int commentId,
                                     final String comment) {
        // No CHANNEL key is stored here, so execute falls back to the model's channel.
        final Bundle result = new Bundle();
        result.putInt(LISTING_ID, listingId);
        result.putInt(CATEGORY_ID, commentCategoryId);
        result.putInt(COMMENT_ID, commentId);
        result.putString(COMMENT, comment);
        return result;
    }

    public static Bundle buildBundle(final int listingId,
                                     final int commentCategoryId,
                                     final int commentId,
                                     final String comment,
                                     final String username,
                                     final String password,
                                     final int channel) {
        // CHANNEL is always stored in this form, so the model's channel is not consulted even when
        // the value is 0.
        final Bundle result = new Bundle();
        result.putInt(LISTING_ID, listingId);
        result.putInt(CATEGORY_ID, commentCategoryId);
        result.putInt(COMMENT_ID, commentId);
        result.putString(COMMENT, comment);
        result.putString(USERNAME, username);
        result.putString(PASSWORD, password);
        result.putInt(CHANNEL, channel);
        return result;
    }

    /*
     * Public methods
     */

    @Override
    public Boolean execute(final Context context,
                           final Bundle arguments,
                           final Handler uiThreadHandler) throws Exception {
        Boolean result = null;

        // set channel
        final int channel;
        // containsKey is used rather than a getInt default, so any int value in the Bundle,
        // including 0, is honoured, and only a missing key falls back to the model.
        if ((arguments != null)
            && (arguments.containsKey(CHANNEL))) {
            channel = arguments.getInt(CHANNEL);
        } else {
            channel = RESApplicationBase.getApplicationModelBase().getMyPropertyChannel();
        }

        // parse arguments
        final String username = (arguments != null) ? arguments.getString(USERNAME): null;
        final String password = (arguments != null) ? arguments.getString(PASSWORD): null;

        final boolean isAuthenticationProvided = (username != null)
                && (password != null);

        // parse arguments
        final int listingId = arguments.getInt(LISTING_ID, -1);
        // -1 is the "missing" value for each id, so a real id of -1 is rejected below just like an
        // absent one.
        final int commentCategoryId = arguments.getInt(CATEGORY_ID, -1);
        final int commentId = arguments.getInt(COMMENT_ID, -1);
        final String comment = arguments.getString(COMMENT);

        // An empty comment string passes this check; only a null comment is rejected.
        if ((listingId == -1)
            || (commentCategoryId == -1)
            || (commentId == -1)
            || (comment == null)) {
            throw new IllegalArgumentException();
        }

        // build request
        final JsonRequestBody requestBodyObject = new JsonRequestBody();
        // The channel is sent twice, in this body and as the query parameter below, both from the
        // same value.
        requestBodyObject.channel = channel;
        requestBodyObject.comment_category_id = commentCategoryId;
        requestBodyObject.comment = comment;
        // This string is passed to constructUrlHttpAuthenticated and also sent as the PUT body, so
        // the two always match.
        final String requestBody = RESApplicationBase.getObjectMapper().writeValueAsString(requestBodyObject);

        // build url
        final Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put(CHANNEL,
                          Integer.toString(channel));

        String url;
        // Example: listingId 42 and commentId 7 give "/1/my-property/listings/42/comments/7/".
        final String urlPath = "/1/my-property/listings/" + listingId + "/comments/" + commentId + "/";
        if (isAuthenticationProvided) {
            url = constructUrlHttpAuthenticated(urlPath,
                                                keyValuePairs,
                                                requestBody,
                                                username,
                                                password);
        } else {
            url = constructUrlHttpAuthenticated(urlPath,
                                                keyValuePairs,
                                                requestBody);
        }

        // initialise http connection and set options
        final HttpResponse response;
        if (isAuthenticationProvided) {
            response = putStringEncodedAuthenticated(url,
                                                     requestBody, null,
                                                     username,
                                                     password);
        } else {
            response = putStringEncodedAuthenticated(url,
                                                     requestBody);
        }

        // get result
        if (response == null) {
            // A null response throws instead of returning false, so it is handled as an error
            // rather than as a rejected update.
            throw new IllegalStateException();
        }

        // Only 204 counts as success; any other status, including a 200 with a body, yields false
        // without throwing.
        result = (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT);

        return result;
    }

    /**
     * Returns false, the same value as a non-204 reply, so a caller sees a rejected update and a
     * thrown error alike.
     */
    @Override
    public Boolean handleException(final Context context,
                                   final Bundle arguments,
                                   final Exception exception,
                                   final Handler uiThreadHandler) {
        // if we're in debug mode, show a toast
        if (RESApplicationBase.isDebugging()) {
            uiThreadHandler.post(new JSAShowToastRunnable(context,
                                                          "error updating my property comment",
                                                          Toast.LENGTH_LONG));
        }

        // log exception
        JSALogUtil.e("error in " + getClass().getSimpleName(),
                     exception);

        // return
        return false;
    }
}
