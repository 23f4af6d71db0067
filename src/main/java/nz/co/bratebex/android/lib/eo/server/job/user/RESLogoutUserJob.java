/*
 * Logs the current user out on the device alone, without any server request. It clears the stored
 * credentials and stops both sync services. It then deletes stored comments, ratings, listings and
 * open homes, refetches the regular open homes and resets the sync timestamps before notifying
 * listeners. The bundle is never read. If no user is logged in, execute throws, and
 * handleException logs the error and returns false.
 */
package nz.co.bratebex.android.lib.eo.server.job.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.job.RESUpdateOpenHomesJob;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;

public final class RESLogoutUserJob extends RESServerRequestJob<Boolean> {

    @Override
    public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {

        RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();

        // Calling this job with nobody logged in is treated as an error and not as a harmless
        // no-op.
        if (!model.isUserLoggedIn()) throw new IllegalStateException();

        model.removeLoggedInUser();

        // Both sync services are stopped before their tables are wiped below.
        JSABackgroundJobIntentService.stopService(context,
                RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class);
        JSABackgroundJobIntentService.stopService(context,
                RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.class);

        // One writable database handle is shared by all four deletes.
        SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().deleteAllRows(database);
        RESApplicationBase.getDbHelperBase().getDbMyPropertyRating().deleteAllRows(database);
        RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().deleteAllRows(database);
        // Every open-home row is deleted, including the regular open homes, which is why
        // RESUpdateOpenHomesJob runs right after to fetch them again.
        RESApplicationBase.getDbHelperBase().getDbOpenHome().deleteAllRows(database);

        // update regular open homes
        JSABackgroundJob.Helper.execute(new RESUpdateOpenHomesJob(), context, null, uiThreadHandler);

        // Both keys are cleared in the start-time store and the end-time store, so no sync state
        // remains for the data just deleted.
        model.clearLastServerSyncTime("my_property_listings");
        model.clearLastServerSyncTime("my_property_open_homes");

        model.clearLastServerSyncEndTime("my_property_listings");
        model.clearLastServerSyncEndTime("my_property_open_homes");

        // Listeners are notified only after credentials, tables and sync times have all been
        // reset, so they see a fully logged-out state.
        model.notifyLoggedInUser();

        // true is returned whenever every step completes; any failure goes through
        // handleException, which returns false.
        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
        if (RESApplicationBase.isDebugging())
            uiThreadHandler.post(new JSAShowToastRunnable(context, "error logging out user", Toast.LENGTH_LONG));
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return false;
    }

}
