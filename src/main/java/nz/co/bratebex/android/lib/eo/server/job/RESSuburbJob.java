/*
 * Returns suburbs from the local database while its table is fresh, or downloads them and
 * synchronises the suburb table when it is stale, stamping the refresh time afterwards. As with
 * the pricing job, a Bundle from buildBundle can declare the result unneeded so that a fresh-table
 * run returns null without reading. The stale path rebuilds the table by marking every row,
 * rewriting the downloaded suburbs and deleting rows left unmarked. Both data paths send
 * "getSuburbsComplete"; failures go to handleException, which logs, toasts only when debugging,
 * and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbSuburb;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource.Suburb;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

public final class RESSuburbJob extends RESServerRequestJob<List<Suburb>> {

    /**
     * Bundle key written by buildBundle and read in execute.
     */
    private static final String RESULT_REQUIRED = "resultRequired";
    /**
     * Both chunk constants are used only as the operation and sleep times given to
     * insertOrUpdateChunkedItems.
     */
    private static final long DATABASE_CHUNK_SLEEP_TIME = 1000;
    private static final long DATABASE_CHUNK_OPERATION_TIME = 1000;
    
    public RESSuburbJob() {
    }

    public static Bundle buildBundle(boolean resultRequired) {
        Bundle data = new Bundle();
        data.putBoolean(RESULT_REQUIRED, resultRequired);
        return data;
    }

    @Override
    public List<Suburb> execute(Context context, Bundle data, Handler uiThreadHandler) throws Exception {

        // check if result required
        boolean resultRequired = true;
        // Without data or without the key the result counts as required.
        if(data != null && data.containsKey(RESULT_REQUIRED)) {
            resultRequired = data.getBoolean(RESULT_REQUIRED);
        }

        List<RESSuburbResource.Suburb> suburbs;
        
        RESDbSuburb dbSuburbs = RESApplicationBase.getDbHelperBase().getDbSuburb();
        if(!dbSuburbs.isTableRefreshRequired(context)) {
            
            // only get suburbs if result required
            if(!resultRequired) {
                // Null here means nothing was requested, not failure, and no broadcast is sent.
                return null;
            }
            
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getReadableDatabase();
            suburbs = dbSuburbs.getAllItems(database, true);

            JSABroadcastSender.sendBroadcast(context, "getSuburbsComplete");
            
        } else {
            
            // retrieve suburb information
            String url = constructUrlHttp(RESSuburbResource.Url.getRequestPath());
            // The stale branch ignores resultRequired and always downloads, stores and broadcasts.
            HttpResponse response = get(url, true);
            
            String json = unzip(response);
            
            TypeReference<List<RESSuburbResource.Suburb>> typeReference = new TypeReference<List<RESSuburbResource.Suburb>>() {};
            suburbs = mapListResult(typeReference, json);
            
            // if no suburbs are returned, throw an error
            if(suburbs == null || suburbs.size() == 0) {
                // Rejecting an empty list matters because the sweep below would otherwise delete
                // every suburb row.
                throw(new Exception("invalid suburbs returned"));
            }
            
            // set update flag for each suburb before inserting to database
            for(Suburb s : suburbs) {
                s.updated = true;
            }
            
            // Mark and sweep: all rows are reset to 0, each downloaded suburb is written with
            // updated set, and rows still at 0 are deleted. With suburbs 1, 2 and 3 stored and
            // only 1 and 3 downloaded, suburb 2 is removed.
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
            
            // set all suburbs to not updated
            database.execSQL("update suburb set suburb_updated = 0");
            
            // then insert or update the ids of those suburbs, then delete items not updated
            dbSuburbs.insertOrUpdateChunkedItems(suburbs, database, DATABASE_CHUNK_OPERATION_TIME, DATABASE_CHUNK_SLEEP_TIME);
            // The refresh timestamp is written only after this delete, so an exception earlier in
            // the branch leaves the table stale for the next run.
            dbSuburbs.deleteSelectedRows("suburb_updated", "0", database);

            // update the refresh timestamp
            dbSuburbs.updateTableRefreshTimestamp(context);
            
            JSABroadcastSender.sendBroadcast(context, "getSuburbsComplete");
        }

        return suburbs;
    }

    @Override
    public List<Suburb> handleException(Context context, Bundle data, Exception e, Handler uiThreadHandler) {
        if(RESApplicationBase.isDebugging()) {
            // The toast appears only in debug builds.
            uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_suburbs), Toast.LENGTH_LONG));
        }
        
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return null;
    }

}
