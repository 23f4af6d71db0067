/*
 * Copies one listing's inspection-option entries from the application model into the four
 * my-property tables, then drops each copied entry from the model. execute first collects, for
 * each config of the current listing type, the Details the model holds for this listing. It then
 * writes each category in its own SQLite transaction: the listing row, one comment per note, one
 * photo per photo entry, and the converted rating. Only categories whose writes all succeed commit
 * and are removed from the model, so running the job again retries just the failed ones. execute
 * returns true once every category has been attempted; handleException logs and returns false.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyComment;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyListing;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyPhoto;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyRating;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption.Config;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption.Details;

/**
 * This job is used to migrate a single listing from "inspection options"
 * to "my property".
 */
public final class RESMigrateMyPropertyListingJob extends RESServerRequestJob<Boolean> {

    /*
     * Private constants
     */

    private static final String LISTING_ID = "listing_id";

    /*
     * Public static methods
     */

    public static Bundle buildBundle(final int listingId) {
        final Bundle result = new Bundle();
        // The id -1 is reserved: execute reads it as "no id" and throws, so a listing whose id is
        // -1 cannot be migrated.
        result.putInt(LISTING_ID, listingId);
        return result;
    }

    /*
     * Public methods
     */

    @Override
    public Boolean execute(final Context context,
                           final Bundle arguments,
                           final Handler uiThreadHandler) throws Exception {
        // get listing id
        final int listingId = arguments.getInt(LISTING_ID,
                                               -1);

        // getInt returns the -1 default when the key is absent, so a Bundle not built by
        // buildBundle is rejected here.
        if (listingId == -1) {
            throw new IllegalArgumentException();
        }

        // get model
        final RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
        
        // extract inspection options from model
        final List<Config> inspectionOptionConfigs = model.getInspectionOptions(model.getCurrentListingTypeId());
        // Pairs each config with the listing's Details for that category title. Categories with
        // nothing recorded (null) are skipped, so a listing with no inspection options causes no
        // writes and execute still returns true.
        final List<JSATuple<Config, Details>> inspectionOptions = new ArrayList<JSATuple<Config, Details>>();
        for (final Config inspectionOptionConfig: inspectionOptionConfigs) {
            final Details inspectionOption = model.getInspectionOption(listingId,
                                                                       inspectionOptionConfig.mCategoryTitle);
            if (inspectionOption != null) {
                inspectionOptions.add(new JSATuple<Config, Details>(inspectionOptionConfig, inspectionOption));
            }
        }
        
        // get databases
        final SQLiteDatabase sqLiteDatabase = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        
        // All four table helpers receive the same sqLiteDatabase in each call below, which lets
        // one transaction on it cover every write for a category.
        final RESDbMyPropertyListing myPropertyListingDatabase = RESApplicationBase.getDbHelperBase().getDbMyPropertyListing();
        final RESDbMyPropertyComment myPropertyCommentDatabase = RESApplicationBase.getDbHelperBase().getDbMyPropertyComment();
        final RESDbMyPropertyRating myPropertyRatingDatabase = RESApplicationBase.getDbHelperBase().getDbMyPropertyRating();
        final RESDbMyPropertyPhoto myPropertyPhotoDatabase = RESApplicationBase.getDbHelperBase().getDbMyPropertyPhoto();

        // do migration, one transaction per inspection option
        for (final JSATuple<Config, Details> inspectionOption: inspectionOptions) {
            // Each category gets its own transaction, so a failure in one category rolls back only
            // that category's rows. This includes the listing row that the category upserts.
            sqLiteDatabase.beginTransaction();
            // This stays false on an exception or a failed write, so the model entry for the
            // category is kept.
            boolean committed = false;

            try {
                final int categoryId = inspectionOption.getA().mCategoryId;
                final String categoryTitle = inspectionOption.getA().mCategoryTitle;

                boolean thisResult;

                // The listing row is upserted again for every category because each category's
                // transaction must stand on its own.
                thisResult = myPropertyListingDatabase.insertOrUpdateItem(listingId,
                                                                          sqLiteDatabase);

                for (final String note: inspectionOption.getB().mNotes) {
                    // The && short-circuits: once any write returns false, the remaining notes,
                    // photos and the rating are not attempted, and thisResult stays false.
                    thisResult = (thisResult
                                  && myPropertyCommentDatabase.insertItem(listingId,
                                                                          categoryId,
                                                                          note,
                                                                          sqLiteDatabase));
                }

                for (final String photo: inspectionOption.getB().mPhotos) {
                    thisResult = (thisResult
                                  && myPropertyPhotoDatabase.insertItem(listingId,
                                                                        categoryId,
                                                                        photo,
                                                                        sqLiteDatabase));
                }

                // The rating is stored on the my-property scale produced by convertRating, not on
                // the inspection-option scale.
                thisResult = (thisResult
                              && myPropertyRatingDatabase.insertOrUpdateItem(listingId,
                                                                             categoryId,
                                                                             convertRating(inspectionOption.getB().mRating),
                                                                             sqLiteDatabase));

                // The model entry is removed only when every write for this category succeeded and
                // the transaction committed. A failed category stays in the inspection options.
                committed = thisResult;

                if (thisResult) {
                    // Without this call, endTransaction rolls back everything written for the
                    // category.
                    sqLiteDatabase.setTransactionSuccessful();
                }

            } finally {
                // The finally block closes the transaction even when a write throws. The exception
                // then leaves execute, and later categories are not attempted.
                sqLiteDatabase.endTransaction();
            }

            if (committed) {
                // remove record from model
                model.removeInspectionOption(listingId,
                                             inspectionOption.getA().mCategoryTitle);
            }
        }

        // This is returned whether or not every category committed; per-category failures show up
        // only as entries left in the model.
        return true;
    }

    /**
     * Returns false, while execute itself returns only true or throws.
     */
    @Override
    public Boolean handleException(final Context context,
                                   final Bundle arguments,
                                   final Exception exception,
                                   final Handler uiThreadHandler) {
        // if we're in debug mode, show a toast
        if (RESApplicationBase.isDebugging()) {
            uiThreadHandler.post(new JSAShowToastRunnable(context,
                                                          "error migrating my property listing",
                                                          Toast.LENGTH_LONG));
        }

        // log exception
        JSALogUtil.e("error in " + getClass().getSimpleName(),
                     exception);

        // return
        return false;
    }

    /*
     * Private methods
     */

    private static int convertRating(final int rating) {
        // Reverses the inspection rating onto the my-property scale: 0 becomes 3, 1 becomes 2 and
        // 2 becomes 1. Both -1 and any value not listed end up as 0, the initial value.
        int result = 0;

        switch (rating) {
            case -1:
                result = 0;
                break;

            case 0:
                result = 3;
                break;

            case 1:
                result = 2;
                break;

            case 2:
                result = 1;
                break;
        }

        return result;
    }
}
