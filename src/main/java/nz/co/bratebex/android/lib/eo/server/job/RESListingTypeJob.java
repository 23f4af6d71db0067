/*
 * Returns the list of listing types, reading it from the local database while the table is still
 * fresh, or otherwise downloading it from the server, writing it to the database and stamping the
 * refresh time. Both paths put listing types and listing type sub types into the application model
 * cache and send the "getListingTypesComplete" broadcast before returning. In debug builds,
 * elapsed time is logged after each stage. Any exception goes to handleException, which logs it,
 * shows a toast only when debugging, and returns null.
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
import nz.co.bratebex.android.lib.eo.database.RESDbListingType;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource.ListingType;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

public final class RESListingTypeJob extends RESServerRequestJob<List<ListingType>> {

    /**
     * Both chunk constants are used only as the operation time and sleep time given to
     * insertOrUpdateChunkedItems when the downloaded listing types are written.
     */
    private static final long DATABASE_CHUNK_SLEEP_TIME = 1000;
    private static final long DATABASE_CHUNK_OPERATION_TIME = 1000;
    
    public RESListingTypeJob() {
    }

    @Override
    public List<ListingType> execute(Context context, Bundle data, Handler uiThreadHandler) throws Exception {
        
        List<RESListingTypeResource.ListingType> listingTypes;
        
        RESDbListingType dbListingType = RESApplicationBase.getDbHelperBase().getDbListingType();
        
        if(RESApplicationBase.isDebugging()) {
            // Resets the debug timer so the following logTime calls measure from the start of this
            // run.
            JSALogUtil.resetTime(getClass());
        }
        
        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.logTime(getClass(), "start");
        }
        
        // The table's refresh state, not the model cache, picks the branch: a fresh table is read
        // back, a stale one triggers a network fetch.
        if(!dbListingType.isTableRefreshRequired(context)) {
            
            // retrieve listing types from the database
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getReadableDatabase();
            
            listingTypes = dbListingType.getAllItems(database, true);
            // Sub types are read through the same readable database handle and cached alongside
            // the listing types.
            List<RESListingTypeResource.ListingTypeSubType> listingTypeSubTypes = RESApplicationBase.getDbHelperBase().getDbListingTypeSubType().getAllItems(database, true);
            
            RESApplicationBase.getApplicationModelBase().setCachedListingTypes(listingTypes);
            RESApplicationBase.getApplicationModelBase().setCachedListingTypeSubTypes(listingTypeSubTypes);
            
            if(RESApplicationBase.isDebugging()) {
                JSALogUtil.logTime(getClass(), "database retrieval complete");
            }
            
            // send broadcast that data is available
            JSABroadcastSender.sendBroadcast(context, "getListingTypesComplete");
            
        } else {
        
            // make a call to the server for a list of listing types
            String url = constructUrlHttp(RESListingTypeResource.Url.getRequestPath());
            HttpResponse response = get(url, true);
            
            if(RESApplicationBase.isDebugging()) {
                JSALogUtil.logTime(getClass(), "network access complete");
            }
    
            String json = unzip(response);
            
            TypeReference<List<RESListingTypeResource.ListingType>> typeReference = new TypeReference<List<RESListingTypeResource.ListingType>>(){};
            // The anonymous TypeReference keeps the generic element type, so the JSON body is
            // mapped into a list of ListingType rather than untyped objects.
            listingTypes = mapListResult(typeReference, json);
            
            if(RESApplicationBase.isDebugging()) {
                JSALogUtil.logTime(getClass(), "json complete");
            }
    
            // cache the listing type
            RESApplicationBase.getApplicationModelBase().setCachedListingTypes(listingTypes);
            
            // also cache the listing type to database
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
            boolean saved = dbListingType.insertOrUpdateChunkedItems(listingTypes, database, DATABASE_CHUNK_OPERATION_TIME, DATABASE_CHUNK_SLEEP_TIME);
            if(RESApplicationBase.isDebugging()) {
                JSALogUtil.logTime(getClass(), "database insert complete");
            }
            
            // reload listing type sub types
            List<RESListingTypeResource.ListingTypeSubType> listingTypeSubTypes = RESApplicationBase.getDbHelperBase().getDbListingTypeSubType().getAllItems(database, true);
            // Sub types are not downloaded here; they are reloaded from the database after the
            // listing types are written and then cached.
            RESApplicationBase.getApplicationModelBase().setCachedListingTypeSubTypes(listingTypeSubTypes);
            
            // check if save was successful
            if(!saved) {
                // Both caches are already set before this check, so a failed save still leaves the
                // downloaded list in the model, but the exception skips the timestamp update
                // below; the table stays marked for refresh and the next run downloads again.
                throw(new Exception("error inserting listing types into database"));
            }
    
            // Reached only after a successful write.
            dbListingType.updateTableRefreshTimestamp(context);
                
            // send broadcast that data is available
            JSABroadcastSender.sendBroadcast(context, "getListingTypesComplete");
        }
        
        return listingTypes;
    }
    
    @Override
    public List<ListingType> handleException(Context context, Bundle data, Exception e, Handler uiThreadHandler) {
        if(RESApplicationBase.isDebugging()) {
            // The toast appears only in debug builds; otherwise the failure is only logged.
            uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_listing_types), Toast.LENGTH_LONG));
        }
        
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        // Null is the job's result on any failure.
        return null;
    }

}
