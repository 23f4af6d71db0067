/*
 * Posts a comment on a listing to the my-property comments endpoint and returns a
 * MyPropertyComment. That object is built from the values sent plus the id the server assigns.
 * Callers create the bundle with buildBundle, adding credentials and a channel if needed. execute
 * validates the bundle, serializes a JSON body with the application's object mapper, builds the
 * URL, posts, and maps the response. A non-200 status returns null, and handleException also
 * returns null after logging, so callers get null for either kind of failure.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.util.RESListingUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class RESAddMyPropertyCommentJob extends
        RESServerRequestJob<RESListing.MyPropertyComment> {

    /**
     * These keys are shared by buildBundle and execute and must match on both sides.
     */
    private static final String LISTING_ID = "listing_id";

    private static final String CATEGORY_ID = "category_id";

    private static final String COMMENT = "comment";

    private static final String DATE = "date";

    private static final String CHANNEL = "channel";

    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    /**
     * Serialized by the application's object mapper, so these public field names become the JSON
     * keys.
     */
    private static final class JsonRequestBody {

        public int channel;

        public int comment_category_id;

        public String comment;

        public String date;
    }

    private static final class JsonResponseBody {

        /**
         * The only value read from the server's reply.
         */
        public int comment_id;
    }

    /**
     * Has no channel or credentials, so execute uses the application's channel and the
     * unauthenticated request.
     */
    public static Bundle buildBundle(

            int a_listingId,
            int a_commentCategoryId,
            String a_comment,
            Date a_date) {

        if (a_date == null) {
            throw new IllegalArgumentException();
        }

        Bundle bundle = new Bundle();
        bundle.putInt(LISTING_ID, a_listingId);
        bundle.putInt(CATEGORY_ID, a_commentCategoryId);
        bundle.putString(COMMENT, a_comment);
        bundle.putSerializable(DATE, a_date);
        return bundle;
    }

    /**
     * Authentication happens only when both username and password are non-null.
     */
    public static Bundle buildBundle(

            int a_listingId,
            int a_commentCategoryId,
            String a_comment,
            Date a_date,
            String a_username,
            String a_password,
            int a_channel) {

        if (a_date == null) {
            throw new IllegalArgumentException();
        }

        Bundle bundle = new Bundle();
        bundle.putInt(LISTING_ID, a_listingId);
        bundle.putInt(CATEGORY_ID, a_commentCategoryId);
        bundle.putString(COMMENT, a_comment);
        bundle.putSerializable(DATE, a_date);
        bundle.putString(USERNAME, a_username);
        bundle.putString(PASSWORD, a_password);
        bundle.putInt(CHANNEL, a_channel);
        return bundle;
    }

    @Override
    public RESListing.MyPropertyComment execute(
            Context a_context,
            Bundle a_bundleParams,
            Handler a_handlerUiThread)
            throws Exception {

        // An explicit channel in the bundle wins. Otherwise the application model supplies it.
        int channel = a_bundleParams != null
                && a_bundleParams.containsKey(CHANNEL)
                ? a_bundleParams.getInt(CHANNEL) : RESApplicationBase
                        .getApplicationModelBase().getMyPropertyChannel();

        String username = a_bundleParams != null ? a_bundleParams
                .getString(USERNAME) : null;
        String password = a_bundleParams != null ? a_bundleParams
                .getString(PASSWORD) : null;
        // If only one of username and password is present, the request goes out unauthenticated.
        boolean authenticate = username != null && password != null;

        // -1 marks a missing value, so a listing or category id of -1 is rejected even when it is
        // passed explicitly.
        int listingId = a_bundleParams.getInt(LISTING_ID, -1);
        int commentCategoryId = a_bundleParams.getInt(CATEGORY_ID, -1);
        String comment = a_bundleParams.getString(COMMENT);
        Date date = (Date) a_bundleParams.getSerializable(DATE);

        if (listingId == -1 || commentCategoryId == -1 || comment == null) {
            throw new IllegalArgumentException();
        }

        if (date == null) {
            throw new IllegalArgumentException();
        }

        JsonRequestBody requestBodyObject = new JsonRequestBody();
        requestBodyObject.channel = channel;
        requestBodyObject.comment_category_id = commentCategoryId;
        requestBodyObject.comment = comment;
        // The same encodeDate form is stored in updated_at on the returned comment.
        requestBodyObject.date = RESListingUtil.encodeDate(date);

        String requestBody = RESApplicationBase.getObjectMapper()
                .writeValueAsString(requestBodyObject);

        Map<String, String> parameters = new HashMap<String, String>();
        // The channel goes both in the query parameters and in the JSON body.
        parameters.put("channel", Integer.toString(channel));

        // For example, listing 77 gives "/1/my-property/listings/77/comments/".
        String path = "/1/my-property/listings/" + listingId + "/comments/";

        // The body is passed to the URL builder as well as to the POST. Both calls take the
        // credentials when authenticating.
        String url = authenticate ? constructUrlHttpAuthenticated(path,
                parameters, requestBody, username, password)
                : constructUrlHttpAuthenticated(path,
                        parameters, requestBody);

        HttpResponse response = authenticate ? postStringEncodedAuthenticated(
                url, requestBody, null, username, password)
                : postStringEncodedAuthenticated(url, requestBody);
        if (response == null) {
            throw new IllegalStateException();
        }

        RESListing.MyPropertyComment listingComment = null;

        // A non-200 status returns null without throwing.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            listingComment = null;
        }
        else {
            JsonResponseBody responseBody = mapResult(
                    JsonResponseBody.class, unzip(response));

            // Only the id comes from the server. The other fields echo the request values.
            listingComment = new RESListing.MyPropertyComment();
            listingComment.id = responseBody.comment_id;
            listingComment.category = commentCategoryId;
            listingComment.comment = comment;
            listingComment.updated_at = RESListingUtil.encodeDate(date);
        }

        return listingComment;
    }

    @Override
    public RESListing.MyPropertyComment handleException(
            Context a_context,
            Bundle a_bundleParams,
            Exception a_exception,
            Handler a_handlerUiThread) {

        // The toast appears only in debugging builds and is posted through the UI-thread handler.
        if (RESApplicationBase.isDebugging()) {
            a_handlerUiThread.post(new JSAShowToastRunnable(a_context,
                    "error adding my property comment", Toast.LENGTH_LONG));
        }

        JSALogUtil.e("error in " + getClass().getSimpleName(), a_exception);

        return null;
    }
}
