/*
 * Binds the location job to an Android intent service through a public no-argument constructor.
 * The private base class fixes the thread count and picks the third constructor argument from the
 * debugging flag.
 */
package nz.co.bratebex.android.lib.eo.location.util;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.location.job.RESUpdateUserLocationJob;

public class RESLocationUtil {

    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {
        LoggedBackgroundJobIntentService(JSABackgroundJob<?> inBackgroundJob) {
            // Uses one running thread; the last argument is 30000 when debugging and 0 otherwise.
            super(inBackgroundJob, 1, RESApplicationBase.isDebugging() ? 30000 : 0);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> inBackgroundJob, int inMaxRunningThreads) {
            super(inBackgroundJob, inMaxRunningThreads, RESApplicationBase.isDebugging() ? 30000 : 0);
        }
    }

    public static class UpdateUserLocationIntentService extends LoggedBackgroundJobIntentService {
        public UpdateUserLocationIntentService() {
            // Each service instance builds its own job, so the listener and ticker fields belong
            // to that instance alone.
            super(new RESUpdateUserLocationJob());
        }
    }
}
