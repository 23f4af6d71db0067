/*
 * Applies one local edit to a "my property" listing in the SQLite database, then refreshes the
 * in-memory cached copy and starts server synchronisation; the edit is adding, updating or
 * deleting a comment or photo, or setting a rating. Callers build the job's input Bundle with one
 * of the static builders, and each builder stores the action value plus the listing and category
 * ids and that action's own fields. execute reads these back, makes sure the listing row exists,
 * dispatches on the action string to one private helper, and throws on any failure so that no
 * caching or synchronisation happens. Helpers that target an existing comment or photo select it
 * by its position among the rows matching the listing and category, then act on that row's
 * internal id.
 */
package nz.co.bratebex.android.lib.eo.database.job;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyComment;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyListing;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyPhoto;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyRating;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;

/**
 * Job that edits my property details
 */
public class RESUpdateMyPropertyDetailsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * Bundle keys shared by the builders and execute; renaming a value breaks any Bundle built
     * with the old key.
     */
    private static final String ACTION = "action";
    private static final String LISTING_ID = "listing_id";
    private static final String CATEGORY_ID = "category_id";
    private static final String COMMENT = "comment";
    private static final String INDEX = "index";
    private static final String PHOTO = "photo";
    private static final String RATING = "rating";

    /**
     * Values stored under ACTION; execute tells them apart with equals, so each must stay
     * distinct.
     */
    private static final String ACTION_ADD_COMMENT = "add_comment";
    private static final String ACTION_UPDATE_COMMENT = "update_comment";
    private static final String ACTION_DELETE_COMMENT = "delete_comment";
    private static final String ACTION_ADD_PHOTO = "add_photo";
    private static final String ACTION_UPDATE_PHOTO = "update_photo";
    private static final String ACTION_DELETE_PHOTO = "delete_photo";
    private static final String ACTION_SET_RATING = "set_rating";

    /**
     * execute treats a listing or category id of -1 as missing and rejects the Bundle, so -1
     * cannot be used as a real id.
     */
    public static Bundle buildBundleAddComment(int new_listing_id, int new_category_id,
            String new_comment) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_ADD_COMMENT);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putString(COMMENT, new_comment);
        return data;
    }

    /**
     * new_index is a position within the comments of this listing and category as getSelectedItems
     * returns them, not a row id.
     */
    public static Bundle buildBundleUpdateComment(int new_listing_id, int new_category_id,
            int new_index, String new_comment) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_UPDATE_COMMENT);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putInt(INDEX, new_index);
        data.putString(COMMENT, new_comment);
        return data;
    }

    /**
     * Carries no comment text, because the row to remove is found by position alone.
     */
    public static Bundle buildBundleDeleteComment(int new_listing_id, int new_category_id,
            int new_index) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_DELETE_COMMENT);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putInt(INDEX, new_index);
        return data;
    }

    /**
     * new_photo is written unchanged as the photo's file url when the row is inserted.
     */
    public static Bundle buildBundleAddPhoto(int new_listing_id, int new_category_id,
            String new_photo) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_ADD_PHOTO);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putString(PHOTO, new_photo);
        return data;
    }

    /**
     * Like the comment update, new_index is a position in the matching photo list, and new_photo
     * replaces that row's file url.
     */
    public static Bundle buildBundleUpdatePhoto(int new_listing_id, int new_category_id,
            int new_index, String new_photo) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_UPDATE_PHOTO);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putInt(INDEX, new_index);
        data.putString(PHOTO, new_photo);
        return data;
    }

    /**
     * Carries only the position of the photo to remove.
     */
    public static Bundle buildBundleDeletePhoto(int new_listing_id, int new_category_id,
            int new_index) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_DELETE_PHOTO);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putInt(INDEX, new_index);
        return data;
    }

    /**
     * new_rating is passed unchanged to the rating table's insert-or-update.
     */
    public static Bundle buildBundleSetRating(int new_listing_id, int new_category_id,
            int new_rating) {
        Bundle data = new Bundle();
        data.putSerializable(ACTION, ACTION_SET_RATING);
        data.putInt(LISTING_ID, new_listing_id);
        data.putInt(CATEGORY_ID, new_category_id);
        data.putInt(RATING, new_rating);
        return data;
    }

    /**
     * The order of steps matters: listing row first, then the child change, then a re-read into
     * the cache, then the sync request. Any failing step throws before the later steps run.
     */
    @Override
    public Boolean execute(Context context, Bundle data, Handler uiThreadHandler) throws Exception {

        // extract parameters
        String action = data.getString(ACTION);
        // -1 is the default that getInt returns for an absent key, and the check below treats it
        // as missing.
        int listing_id = data.getInt(LISTING_ID, -1);
        int category_id = data.getInt(CATEGORY_ID, -1);

        // assert parameters
        if ((action == null) || (listing_id == -1) || (category_id == -1)) {
            throw new IllegalArgumentException();
        }

        // Holds the listing write's result first. If the action matches none of the known values,
        // it keeps that result and the job still caches and syncs.
        boolean success;

        // update database with edited details
        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();

        RESDbMyPropertyListing database_listing = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyListing();
        // Ensures the parent listing row exists before any comment, photo or rating row is written
        // for it.
        success = database_listing.insertOrUpdateItem(listing_id, database);

        if (!success) {
            // Thrown before any child change, so nothing is cached or synchronised.
            throw new IllegalStateException();
        }

        // INDEX and RATING are read with getInt, which gives 0 when the key is absent, so a Bundle
        // missing its index targets the first matching row.
        if (action.equals(ACTION_ADD_COMMENT)) {
            success = addComment(listing_id, category_id, data.getString(COMMENT));
        } else if (action.equals(ACTION_UPDATE_COMMENT)) {
            success = updateComment(listing_id, category_id, data.getInt(INDEX),
                    data.getString(COMMENT));
        } else if (action.equals(ACTION_DELETE_COMMENT)) {
            success = deleteComment(listing_id, category_id, data.getInt(INDEX));
        } else if (action.equals(ACTION_ADD_PHOTO)) {
            success = addPhoto(listing_id, category_id, data.getString(PHOTO));
        } else if (action.equals(ACTION_UPDATE_PHOTO)) {
            success = updatePhoto(listing_id, category_id, data.getInt(INDEX), data.getString(PHOTO));
        } else if (action.equals(ACTION_DELETE_PHOTO)) {
            success = deletePhoto(listing_id, category_id, data.getInt(INDEX));
        } else if (action.equals(ACTION_SET_RATING)) {
            success = setRating(listing_id, category_id, data.getInt(RATING));
        }

        if (!success) {
            // A false result here means an out-of-range index, no affected row, or a failed insert
            // in a helper.
            throw new IllegalStateException();
        }

        // cache database object in application model base
        RESListing.MyPropertyListing cached_listing = database_listing.getItem(
                Integer.toString(listing_id), database, true);
        // The listing is read back after the write, so the cache holds the edited state rather
        // than the Bundle's values.
        RESApplicationBase.getApplicationModelBase().addCachedMyPropertyListing(listing_id,
                cached_listing);

        // submit task to synchronise with server
        RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.startServiceOnUiThread(context);

        // Failures never reach this line; they leave by exception.
        return true;
    }

    /**
     * Hands listing, category and value straight to the rating table; its boolean result becomes
     * the job's success flag.
     */
    private boolean setRating(int listing_id, int category_id, int new_rating) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyRating database_rating = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyRating();

        return database_rating.insertOrUpdateItem(listing_id, category_id, new_rating, database);
    }

    /**
     * Loads the photos for this listing and category, picks one by position and deletes it by
     * internal id. With 3 matching photos, index 1 deletes the second one's row and index 3
     * returns false without touching the table.
     */
    private boolean deletePhoto(int listing_id, int category_id, int index) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyPhoto database_photo = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyPhoto();
        String[] where_columns = new String[] {
                "mypropertyphoto_listing_id", "mypropertyphoto_category"
        };
        String[] where_values = new String[] {
                Integer.toString(listing_id), Integer.toString(category_id)
        };
        List<RESListing.MyPropertyPhoto> photos = database_photo.getSelectedItems(where_columns,
                where_values, database, false, null);

        // check index is within bounds
        if (index < photos.size()) {
            // Deleting by internal id rather than by position removes exactly the chosen row, even
            // if other rows share the listing and category.
            int count = database_photo.deleteSelectedRows("mypropertyphoto_internal_id",
                    Integer.toString(photos.get(index).internal_id), database);

            // true only when at least one row was deleted.
            return ((count != 0) ? true : false);
        }

        return false;
    }

    /**
     * Same selection by position as deletePhoto, but rewrites the chosen row's file url instead of
     * removing it.
     */
    private boolean updatePhoto(int listing_id, int category_id, int index, String new_photo) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyPhoto database_photo = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyPhoto();
        String[] where_columns = new String[] {
                "mypropertyphoto_listing_id", "mypropertyphoto_category"
        };
        String[] where_values = new String[] {
                Integer.toString(listing_id), Integer.toString(category_id)
        };
        List<RESListing.MyPropertyPhoto> photos = database_photo.getSelectedItems(where_columns,
                where_values, database, false, null);

        // check index is within bounds
        if (index < photos.size()) {

            // photo file url is updated, update timestamp is nulled
            ContentValues update_values = new ContentValues();
            update_values.put("mypropertyphoto_file_url", new_photo);
            // The (String) cast selects the ContentValues.put(String, String) overload, so the
            // column is stored as SQL NULL.
            update_values.put("mypropertyphoto_update_timestamp", (String) null);

            int count = database_photo.updateSelectedRows("mypropertyphoto_internal_id",
                    Integer.toString(photos.get(index).internal_id), update_values, database);

            // A count of 0 means the internal id matched no row, which is reported as failure.
            return ((count != 0) ? true : false);
        }

        return false;
    }

    /**
     * No position is involved: a new row is inserted, and the insert's boolean result is returned.
     */
    private boolean addPhoto(int listing_id, int category_id, String new_photo) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyPhoto database_photo = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyPhoto();

        return database_photo.insertItem(listing_id, category_id, new_photo, database);
    }

    /**
     * Mirrors deletePhoto against the comment table: it lists the comments for this listing and
     * category, takes the one at index, and deletes it by its internal id.
     */
    private boolean deleteComment(int listing_id, int category_id, int index) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyComment database_comment = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyComment();
        String[] where_columns = new String[] {
                "mypropertycomment_listing_id", "mypropertycomment_category"
        };
        String[] where_values = new String[] {
                Integer.toString(listing_id), Integer.toString(category_id)
        };
        List<RESListing.MyPropertyComment> comments = database_comment.getSelectedItems(
                where_columns, where_values, database, false, null);

        // check index is within bounds
        if (index < comments.size()) {
            // With 2 matching comments, index 0 deletes the first row's internal id; index 2 skips
            // this and returns false.
            int count = database_comment.deleteSelectedRows("mypropertycomment_internal_id",
                    Integer.toString(comments.get(index).internal_id), database);

            return ((count != 0) ? true : false);
        }

        return false;
    }

    /**
     * Mirrors updatePhoto against the comment table, replacing the text of the comment at the
     * given position.
     */
    private boolean updateComment(int listing_id, int category_id, int index, String new_comment) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyComment database_comment = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyComment();
        String[] where_columns = new String[] {
                "mypropertycomment_listing_id", "mypropertycomment_category"
        };
        String[] where_values = new String[] {
                Integer.toString(listing_id), Integer.toString(category_id)
        };
        List<RESListing.MyPropertyComment> comments = database_comment.getSelectedItems(
                where_columns, where_values, database, false, null);

        // check index is within bounds
        if (index < comments.size()) {

            // comment is updated, update timestamp is nulled
            ContentValues update_values = new ContentValues();
            update_values.put("mypropertycomment_comment", new_comment);
            // The cast picks the String overload of put, storing SQL NULL in the update timestamp
            // column.
            update_values.put("mypropertycomment_update_timestamp", (String) null);

            int count = database_comment.updateSelectedRows("mypropertycomment_internal_id",
                    Integer.toString(comments.get(index).internal_id), update_values, database);

            // true when the update touched at least one row.
            return ((count != 0) ? true : false);
        }

        return false;
    }

    /**
     * Inserts a new comment row for the listing and category and returns the insert's boolean
     * result.
     */
    private boolean addComment(int listing_id, int category_id, String new_comment) {

        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESDbMyPropertyComment database_comment = RESApplicationBase.getDbHelperBase()
                .getDbMyPropertyComment();

        return database_comment.insertItem(listing_id, category_id, new_comment, database);
    }

    /**
     * Turns any exception from execute into a false job result. Only debug builds show a toast.
     */
    @Override
    public Boolean handleException(Context context, Bundle data, Exception e, Handler uiThreadHandler) {
        if (RESApplicationBase.isDebugging()) {
            // The toast is posted through uiThreadHandler because Android toasts must be shown
            // from a thread with a Looper, normally the UI thread.
            uiThreadHandler.post(new JSAShowToastRunnable(context,
                    "error updating my property details", Toast.LENGTH_LONG));
        }
        return false;
    }
}
