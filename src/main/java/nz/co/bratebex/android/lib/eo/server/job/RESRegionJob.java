/*
 * Returns the list of regions. When the region table is fresh, the result comes straight from a
 * nested RESCacheRegionsJob run through JSABackgroundJob.Helper. When it is stale, that nested job
 * is run first, then regions are downloaded, sorted, cached in the model and synchronised into the
 * region table so that rows the server no longer returns are removed; the refresh time is then
 * stamped and "getRegionsComplete" is sent. Failures go to handleException, which logs, toasts
 * only when debugging, and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbRegion;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheRegionsJob;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource.Region;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

public final class RESRegionJob extends RESServerRequestJob<List<Region>> {
    
    /**
     * Both chunk constants are used only as the operation and sleep times given to
     * insertOrUpdateChunkedItems.
     */
    private static final long DATABASE_CHUNK_SLEEP_TIME = 1000;
    private static final long DATABASE_CHUNK_OPERATION_TIME = 1000;
    
    public RESRegionJob() {
    }
    
    /**
     * execute reads nothing from its Bundle, so an empty one is enough.
     */
    public static Bundle buildBundleGetRegions() {
        return new Bundle();
    }

    @Override
    public List<Region> execute(Context context, Bundle data, Handler uiThreadHandler) throws Exception {

        List<Region> regions;
        
        RESDbRegion regionDb = RESApplicationBase.getDbHelperBase().getDbRegion();
        // In the stale branch the nested job's return value is discarded; the returned list is the
        // downloaded one.
        if(!regionDb.isTableRefreshRequired(context)) {
            
            // This branch sends no broadcast of its own and returns whatever the nested job
            // returns.
            regions = JSABackgroundJob.Helper.execute(new RESCacheRegionsJob(), context, data, uiThreadHandler);
            
        } else {

            // cache regions from the database first
            JSABackgroundJob.Helper.execute(new RESCacheRegionsJob(), context, data, uiThreadHandler);
            
            // retrieve region information
            String url = constructUrlHttp(RESRegionResource.Url.getRequestPath());
            HttpResponse response = get(url, true);
            
            String json = unzip(response);
            
            TypeReference<List<RESRegionResource.Region>> typeReference = new TypeReference<List<RESRegionResource.Region>>() {};
            regions = mapListResult(typeReference, json);
    
            // A missing or empty list is rejected before the table is touched; otherwise the sweep
            // below would delete every region row.
            if(regions == null || regions.size() == 0) {
                throw(new Exception("invalid regions returned"));
            }
            
            // sort regions
            Collections.sort(regions, new RESRegionResource.RegionComparator());
            
            // cache regions, then set updated to true
            RESApplicationBase.getApplicationModelBase().setCachedRegions(regions);
            // The list was sorted with RegionComparator just before caching, so the model, the
            // database write and the returned list share that order.
            for(Region r : regions) {
                r.updated = true;
            }
            
            // Mark and sweep: every row is reset to 0, each downloaded region is written with
            // updated set, and rows still at 0 are deleted. With rows A, B and C stored and only A
            // and C downloaded, B stays at 0 and is removed.
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        
            // set all regions to not updated
            database.execSQL("update region set region_updated = 0");
            
            // then insert or update the ids of those regions, then delete items not updated
            regionDb.insertOrUpdateChunkedItems(regions, database, DATABASE_CHUNK_OPERATION_TIME, DATABASE_CHUNK_SLEEP_TIME);
            regionDb.deleteSelectedRows("region_updated", "0", database);
                
            // Stamped only after the sweep, so an exception anywhere earlier leaves the table
            // stale and the next run downloads again.
            regionDb.updateTableRefreshTimestamp(context);
            
            JSABroadcastSender.sendBroadcast(context, "getRegionsComplete");
        }
        
        return regions;
    }
    
    @Override
    public List<Region> handleException(Context context, Bundle data, Exception e, Handler uiThreadHandler) {
        if(RESApplicationBase.isDebugging()) {
            uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_regions), Toast.LENGTH_LONG));
        }
        
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return null;
    }
    
}
