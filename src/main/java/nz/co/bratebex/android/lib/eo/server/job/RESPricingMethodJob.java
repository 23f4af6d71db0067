/*
 * Returns pricing methods from the local database while its table is fresh, or downloads them,
 * writes them to the database and stamps the refresh time when it is stale. A Bundle from
 * buildBundle can mark the result as not required, which lets a fresh-table run end early with
 * null. Both data paths send "getPricingMethodsComplete"; failures go to handleException, which
 * logs, shows a toast only when debugging, and returns null.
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
import nz.co.bratebex.android.lib.eo.database.RESDbPricingMethod;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESPricingMethodResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESPricingMethodResource.PricingMethod;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

public final class RESPricingMethodJob extends RESServerRequestJob<List<PricingMethod>> {

    /**
     * Bundle key written by buildBundle and read in execute.
     */
    private static final String RESULT_REQUIRED = "resultRequired";
    
    public RESPricingMethodJob() {
    }

    public static Bundle buildBundle(boolean resultRequired) {
        Bundle data = new Bundle();
        data.putBoolean(RESULT_REQUIRED, resultRequired);
        return data;
    }

    @Override
    public List<PricingMethod> execute(Context context, Bundle data, Handler uiThreadHandler) throws Exception {
        
        // check if result required
        boolean resultRequired = true;
        // Without data or without the key the result counts as required, so a plain run always
        // returns the list.
        if(data != null && data.containsKey(RESULT_REQUIRED)) {
            resultRequired = data.getBoolean(RESULT_REQUIRED);
        }
        
        List<RESPricingMethodResource.PricingMethod> pricingMethods;
        
        RESDbPricingMethod dbPricingMethod = RESApplicationBase.getDbHelperBase().getDbPricingMethod();
        if(!dbPricingMethod.isTableRefreshRequired(context)) {
            
            // check if result required
            if(!resultRequired) {
                // With a fresh table and no result wanted there is nothing to do: no database read
                // and no broadcast. Null here is not a failure.
                return null;
            }
            
            // retrieve pricing methods with full details from the database
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getReadableDatabase();
            pricingMethods = dbPricingMethod.getAllItems(database, true);
            
            // send broadcast that data is available
            JSABroadcastSender.sendBroadcast(context, "getPricingMethodsComplete");
            
        } else {
        
            // make a call to the server for a list of pricing methods
            String url = constructUrlHttp(RESPricingMethodResource.Url.getRequestPath());
            // The stale branch ignores resultRequired: it always downloads, stores, broadcasts and
            // returns the downloaded list.
            HttpResponse response = get(url, true);
            String json = unzip(response);
            
            TypeReference<List<RESPricingMethodResource.PricingMethod>> typeReference = new TypeReference<List<RESPricingMethodResource.PricingMethod>>(){};
            pricingMethods = mapListResult(typeReference, json);
    
            SQLiteDatabase database = RESApplicationBase.getDbHelperBase().getWritableDatabase();
            
            // cache pricing methods to database
            dbPricingMethod.insertOrUpdateItems(pricingMethods, database);
            // Stamped only after insertOrUpdateItems returns, so an exception thrown earlier in
            // this branch leaves the table stale and the next run downloads again.
            dbPricingMethod.updateTableRefreshTimestamp(context);
    
            // send broadcast that data is available
            JSABroadcastSender.sendBroadcast(context, "getPricingMethodsComplete");
        }
        
        return pricingMethods;
    }
    
    @Override
    public List<RESPricingMethodResource.PricingMethod> handleException(Context context, Bundle data, Exception e, Handler uiThreadHandler) {
        if(RESApplicationBase.isDebugging()) {
            // The toast appears only in debug builds.
            uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_pricing_methods), Toast.LENGTH_LONG));
        }
        
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return null;
    }

}
