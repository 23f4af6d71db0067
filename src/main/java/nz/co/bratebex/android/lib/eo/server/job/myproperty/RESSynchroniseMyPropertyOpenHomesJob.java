/*
 * Runs a two-way synchronisation of the user's my-property open homes between the local open-home
 * table and the server. execute loads the last sync start and end times from the model, flags the
 * update type as synchronising, fetches the server's current time and the server list, and reads
 * every local open home. It then hands both lists, with a SyncParams holding the shared context
 * and times, to synchroniseListings. That method reconciles each id in their union by adding,
 * inserting or deleting on whichever side is missing it. Only when every item succeeds does
 * execute store the new start time, fetch and store a fresh end time, and clear the flag;
 * otherwise handleException clears the flag and returns false.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbOpenHome.UpdateParams;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.job.RESGetServerTimeJob;
import nz.co.bratebex.android.lib.eo.server.job.RESUpdateOpenHomesJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.ListedOpenHome;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;

public final class RESSynchroniseMyPropertyOpenHomesJob extends RESServerRequestJob<Boolean> {

    /*
     * Private constants
     */

    private static final String USERNAME = "username";
    /**
     * These are the Bundle keys shared by buildBundle and execute. execute copies their values
     * into SyncParams, and whether both are present decides if child jobs get credentialed
     * bundles.
     */
    private static final String PASSWORD = "password";

    /*
     * Private constants
     */

    private static final boolean DEBUG = false;

    /*
     * Private static classes
     */

    private static class SyncParams {

        /*
         * Protected fields
         */

        protected Context mContext;
        /**
         * Together with mContext, this is passed unchanged to every child job that
         * synchroniseListings runs.
         */
        protected Handler mUiThreadHandler;

        /**
         * mUsername and mPassword are used by isAuthenticationProvided to choose between the
         * credentialed and plain buildBundle forms of the child jobs.
         */
        protected String mUsername;
        protected String mPassword;

        /**
         * This is the server time fetched before reconciling. It is stamped on open homes newly
         * added to the server and saved as the last sync time on success.
         */
        protected Date mCurrentServerSyncTime;
        /**
         * This is the server time taken after the previous successful sync finished. A server-only
         * open home updated after it counts as new.
         */
        protected Date mLastServerSyncEndTime;
        /**
         * This defaults to the epoch when no sync has been stored, and it seeds
         * mLastServerSyncEndTime when no end time exists either.
         */
        protected Date mLastServerSyncTime;

        /*
         * Protected methods
         */

        protected boolean isAuthenticationProvided() {
            // Both values must be non-null; one missing value makes every child job run without
            // credentials.
            return (mUsername != null) && (mPassword != null);
        }
    }

    /*
     * Public static methods
     */

    public static Bundle buildBundle(final String username,
                                     final String password) {
        final Bundle result = new Bundle();
        result.putString(USERNAME, username);
        result.putString(PASSWORD, password);
        return result;
    }

    /*
     * Public methods
     */

    @Override
    public Boolean execute(final Context context,
                           final Bundle arguments,
                           final Handler uiThreadHandler) throws Exception {
        // This is the model key for the sync times and the synchronising flag. handleException
        // repeats the same literal, so the two must change together.
        final String updateType = "my_property_open_homes";

        // create sync params object
        final SyncParams params = new SyncParams();

        // parse arguments
        params.mUsername = (arguments != null) ? arguments.getString(USERNAME): null;
        params.mPassword = (arguments != null) ? arguments.getString(PASSWORD): null;
        params.mUiThreadHandler = uiThreadHandler;
        params.mContext = context;

        // get last sync dates
        params.mLastServerSyncTime = RESApplicationBase.getApplicationModelBase().getLastServerSyncTime(updateType);
        // A first sync has no stored time, so the epoch is used. The end time below then also
        // becomes the epoch, so every server-only open home with an update time after the epoch is
        // treated as new and copied locally.
        if (params.mLastServerSyncTime == null) {
            params.mLastServerSyncTime = new Date(0);
        }

        params.mLastServerSyncEndTime = RESApplicationBase.getApplicationModelBase().getLastServerSyncEndTime(updateType);
        if (params.mLastServerSyncEndTime == null) {
            // When only the end time is missing, the start time stands in for it as the cut-off
            // between new and stale server items.
            params.mLastServerSyncEndTime = params.mLastServerSyncTime;
        }

        // set is-synchronising flag
        RESApplicationBase.getApplicationModelBase().setIsSynchronising(updateType,
                                                                        true);

        // get database connection
        final SQLiteDatabase sqLiteDatabase = RESApplicationBase.getDbHelperBase().getWritableDatabase();

        // get server time
        params.mCurrentServerSyncTime = JSABackgroundJob.Helper.execute(new RESGetServerTimeJob(),
                                                                        context,
                                                                        null,
                                                                        uiThreadHandler);

        // Without a server time there is nothing to stamp on new items or to store as the next
        // sync time, so the sync stops. execute does not clear the synchronising flag on this
        // path; handleException does.
        if (params.mCurrentServerSyncTime == null) {
            throw new IllegalStateException();
        }

        // get server listings
        final Bundle bundle;
        // A null bundle makes the fetch job take its unauthenticated path.
        if (params.isAuthenticationProvided()) {
            bundle = RESGetMyPropertyOpenHomesJob.buildBundle(params.mUsername,
                                                              params.mPassword);
        } else {
            bundle = null;
        }

        // In RESGetMyPropertyOpenHomesJob, a 204 reply or a "[]" body becomes an empty list, so
        // every local open home then looks missing from the server.
        final List<ListedOpenHome> serverOpenHomes = JSABackgroundJob.Helper.execute(new RESGetMyPropertyOpenHomesJob(),
                                                                                     context,
                                                                                     bundle,
                                                                                     uiThreadHandler);

        // get local listings
        final List<OpenHome> databaseOpenHomes = RESApplicationBase.getDbHelperBase().getDbOpenHome().getAllItems(sqLiteDatabase,
                                                                                                                  false);

        // Local rows come back typed as OpenHome and are cast so that both lists share the
        // ListedOpenHome type used for matching.
        final List<ListedOpenHome> localOpenHomes = new ArrayList<ListedOpenHome>();
        for (final OpenHome databaseOpenHome: databaseOpenHomes) {
            localOpenHomes.add((ListedOpenHome) databaseOpenHome);
        }

        // Null entries are dropped here because the id comparisons in synchroniseListings
        // dereference every local item.
        final List<ListedOpenHome> nonNullOpenHomes = JSAArrayUtil.filter(localOpenHomes,
                                                                          new JSAFilterUtil.NonNullFilterFunction<ListedOpenHome>());

        // If any open home fails to sync, execute throws and the sync times are not recorded.
        // Otherwise execute goes on to record the sync times and returns true.
        if (!this.synchroniseListings(nonNullOpenHomes,
                                      serverOpenHomes,
                                      params)) {
            throw new IllegalStateException();
        }

        // set last server sync times
        RESApplicationBase.getApplicationModelBase().setLastServerSyncTime(updateType,
                                                                           params.mCurrentServerSyncTime);

        // get server time
        final Date newSyncEndTime = JSABackgroundJob.Helper.execute(new RESGetServerTimeJob(),
                                                                    context,
                                                                    null,
                                                                    uiThreadHandler);
        // This second server time is fetched after reconciliation and RESUpdateOpenHomesJob have
        // run. On the next sync, a server-only open home counts as new only if it was updated
        // after this moment.
        RESApplicationBase.getApplicationModelBase().setLastServerSyncEndTime(updateType,
                                                                              newSyncEndTime);

        // set is-synchronising flag
        RESApplicationBase.getApplicationModelBase().setIsSynchronising(updateType,
                                                                        false);

        // return
        return true;
    }

    /**
     * This handler alone clears the synchronising flag when execute throws, using the same literal
     * as updateType in execute.
     */
    @Override
    public Boolean handleException(final Context context,
                                   final Bundle arguments,
                                   final Exception exception,
                                   final Handler uiThreadHandler) {
        // if we're in debug mode, show a toast
        final boolean isDebugging = RESApplicationBase.isDebugging();
        if (isDebugging) {
            // The toast names the job class rather than giving a fixed message, and it appears
            // only while isDebugging reports true.
            uiThreadHandler.post(new JSAShowToastRunnable(context,
                                                          "error in " + getClass().getSimpleName(),
                                                          Toast.LENGTH_LONG));
        }

        // log exception
        JSALogUtil.e("error in " + getClass().getSimpleName(),
                     exception);

        // clear is-synchronising flag
        RESApplicationBase.getApplicationModelBase().setIsSynchronising("my_property_open_homes",
                                                                        false);

        // return
        return false;
    }

    /*
     * Private methods
     */

    private boolean synchroniseListings(final Collection<ListedOpenHome> localOpenHomes,
                                        final Collection<ListedOpenHome> serverOpenHomes,
                                        final SyncParams params) {
        // get union of local and server listed open homes
        final Collection<ListedOpenHome> unionOfOpenHomes = JSAArrayUtil.union(serverOpenHomes,
                                                                               localOpenHomes);

        // get database
        final SQLiteDatabase sqLiteDatabase = RESApplicationBase.getDbHelperBase().getWritableDatabase();

        // assume success
        boolean result = true;

        // for each item in union...
        for (final ListedOpenHome openHome: unionOfOpenHomes) {
            // find open home in local and server lists
            final ListedOpenHome localOpenHome = JSAArrayUtil.find(localOpenHomes,
                                                                    new JSAArrayUtil.FindFunction<ListedOpenHome>() {
                                                                        @Override
                                                                        public boolean matches(final ListedOpenHome item) {
                                                                            // Matching is by id only, so a local object and a
                                                                            // server object with the same id count as the same
                                                                            // open home even if their other fields differ.
                                                                            return (item.id == openHome.id);
                                                                        }
                                                                    });

            // Each union item is looked up in both lists, and which lookups find it decides the
            // branch below. Each lookup runs through the whole list for every union item.
            final ListedOpenHome serverOpenHome = JSAArrayUtil.find(serverOpenHomes,
                                                                    new JSAArrayUtil.FindFunction<ListedOpenHome>() {
                                                                        @Override
                                                                        public boolean matches(final ListedOpenHome item) {
                                                                            return (item.id == openHome.id);
                                                                        }
                                                                    });

            // Every branch below assigns this, and it is then folded into result.
            boolean thisResult;

            // When both sides hold the id, nothing is written, even if the two copies differ.
            if ((localOpenHome != null)
                && (serverOpenHome != null)) {
                // all good if they both have an open home with the given id
                thisResult = true;

            } else if ((localOpenHome != null)
                       && (localOpenHome.getUpdateTime() == null)) {
                // they have a client open home but not an update time
                // insert the open home with the server
                final Bundle bundle;
                // An open home with no update time has never been synced, so it is pushed to the
                // server rather than deleted.
                if (params.isAuthenticationProvided()) {
                    bundle = RESAddMyPropertyOpenHomeJob.buildBundle(openHome.id,
                                                                     params.mUsername,
                                                                     params.mPassword);
                } else {
                    bundle = RESAddMyPropertyOpenHomeJob.buildBundle(openHome.id);
                }

                // The update time is set on the in-memory object whether or not the add succeeds,
                // but only a successful add persists it. A failed add therefore leaves the stored
                // row without an update time, and the next sync tries the add again.
                final boolean openHomeResult = JSABackgroundJob.Helper.execute(new RESAddMyPropertyOpenHomeJob(),
                                                                               params.mContext,
                                                                               bundle,
                                                                               params.mUiThreadHandler);

                // set update time
                openHome.setUpdateTime(params.mCurrentServerSyncTime);

                // persist open home to database
                final UpdateParams updateParams = new UpdateParams(openHome.listing.id);

                // only persist locally if the server insert succeeded
                thisResult = openHomeResult;

                // The local row is written only after the server accepted the open home.
                if (thisResult) {
                    thisResult = RESApplicationBase.getDbHelperBase().getDbOpenHome().insertOrUpdateItem(openHome,
                                                                                                         sqLiteDatabase,
                                                                                                         updateParams);
                }

            } else if (localOpenHome != null) {
                // they have a client open home and an update time but no server open home
                final int deleteResult = RESApplicationBase.getDbHelperBase().getDbOpenHome().deleteItem(openHome,
                                                                                                           sqLiteDatabase);

                // An update time means the open home was synced before, so its absence on the
                // server is taken as a server-side removal and the local row is deleted. A zero
                // return counts as failure.
                thisResult = (deleteResult != 0);
            } else {
                // they have a server open home but no client open home
                if (serverOpenHome.getUpdateTime().after(params.mLastServerSyncEndTime)) {
                    // the server listing is NEW, so insert into client

                    // need to insert the listing detail that the open home references
                    boolean listingResult = RESApplicationBase.getDbHelperBase().getDbListingDetail().insertOrUpdateItem(openHome.listing,
                                                                                          sqLiteDatabase);

                    // persist open home to database
                    final UpdateParams updateParams = new UpdateParams(openHome.listing.id);

                    // The listing detail is written first because the open home row refers to it
                    // through openHome.listing.id. If that write fails, the open home itself is
                    // not written.
                    thisResult = listingResult;

                    if (thisResult) {
                        thisResult = RESApplicationBase.getDbHelperBase().getDbOpenHome().insertOrUpdateItem(openHome,
                                                                                                             sqLiteDatabase,
                                                                                                             updateParams);
                    }

                } else {
                    // the server listing is not newer than the last sync end time,
                    // therefore it was removed locally and should be deleted

                    final Bundle bundle;
                    // Example: if the last sync ended at 10:00, a server-only open home updated at
                    // 10:05 is copied locally above. One updated at 09:30 already existed at that
                    // sync and is now gone locally, so it is deleted on the server; an update time
                    // exactly equal to 10:00 also lands here, because after is strict.
                    if (params.isAuthenticationProvided()) {
                        bundle = RESDeleteMyPropertyOpenHomeJob.buildBundle(serverOpenHome.id,
                                                                            params.mUsername,
                                                                            params.mPassword);
                    } else {
                        bundle = RESDeleteMyPropertyOpenHomeJob.buildBundle(serverOpenHome.id);
                    }

                    // The delete job's result becomes this item's outcome, so a failed server
                    // delete fails the whole sync.
                    thisResult = JSABackgroundJob.Helper.execute(new RESDeleteMyPropertyOpenHomeJob(),
                                                                 params.mContext,
                                                                 bundle,
                                                                 params.mUiThreadHandler);
                }
            }

            // A failure does not stop the loop: every remaining item is still reconciled, and only
            // the overall result records the failure.
            result = (result
                      && thisResult);
        }

        // update open homes
        JSABackgroundJob.Helper.execute(new RESUpdateOpenHomesJob(),
                                        params.mContext,
                                        null,
                                        params.mUiThreadHandler);

        // RESUpdateOpenHomesJob runs after the loop even when some items failed, and its own
        // result is not consulted.
        return result;
    }
}
