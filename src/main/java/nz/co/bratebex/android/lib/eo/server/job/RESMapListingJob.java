/*
 * Fetches clustered map listings for one map request. The request travels in a Bundle built by
 * buildBundleGetMapListings, is cloned with its zoom level lowered by two, merged over default
 * properties into URL parameters, and sent to the server. The parsed result is marked for recent
 * listings, stored in the application model with the caller's original request, and announced with
 * "getMapListingsComplete". A shared count of in-flight map requests is raised at the start and
 * lowered either at the end of execute or in handleException, which always shows an error toast
 * and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsResult;

import org.apache.http.HttpResponse;

public final class RESMapListingJob extends RESServerRequestJob<MapListingsResult> {

    /**
     * Bundle key written by buildBundleGetMapListings and read back in execute.
     */
    private static final String MAP_LISTINGS_REQUEST = "mapListingsRequest";
    
    public RESMapListingJob() {
    }

    public static Bundle buildBundleGetMapListings(MapListingsRequest mapListingsRequest) {
        Bundle data = new Bundle();
        data.putSerializable(MAP_LISTINGS_REQUEST, mapListingsRequest);
        return data;
    }

    @Override
    public MapListingsResult execute(Context context, Bundle data, Handler uiThreadHandler) throws Exception {
        
        // Null data or a missing key leaves the request null; the job then sends only default
        // properties, no sub type parameters, and stores the result with a null request.
        MapListingsRequest mapListingsRequest = null;
        if(data != null) {
            mapListingsRequest = (MapListingsRequest)data.getSerializable(MAP_LISTINGS_REQUEST);
        }
        
        // Paired with the decrement at the end of execute on success and the one in
        // handleException on failure.
        RESApplicationBase.getApplicationModelBase().incrementCurrentMapListingRequestCount();

        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.resetTime(getClass());
        }
        
        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.logTime(getClass(), "start");
        }
        
        // clone map listings request and subtract two from zoom level
        MapListingsRequest clonedMapListingsRequest = null;
        if(mapListingsRequest != null) {
            // Cloning keeps the zoom change off the caller's request, which is later passed
            // unchanged to addCurrentMapListing.
            clonedMapListingsRequest = mapListingsRequest.clone();
        }
        
        if(clonedMapListingsRequest != null && clonedMapListingsRequest.getZoomLevel() != null) {
            // For example, a request at zoom level 12 is sent with zoom level 10.
            clonedMapListingsRequest.setZoomLevel(clonedMapListingsRequest.getZoomLevel() - 2);
        }
        
        // retrieve properties from map listing
        HashMap<String, String> properties = new HashMap<String, String>();
        // Defaults go in first so that any key also present in the request's properties is
        // overwritten by the request's value.
        properties.putAll(MapListingsRequest.getDefaultProperties());
        
        if(clonedMapListingsRequest != null) {
            properties.putAll(clonedMapListingsRequest.getProperties());
        }
        
        // reformat properties into key/value pairs
        List<JSATuple<String, String>> keyValuePairs = formatParameters(properties);
        
        // retrieve parameters for listing sub types
        List<JSATuple<String, String>> listingSubTypeIdParams = null;
        if(mapListingsRequest != null) {
            // Sub type parameters come from the original request and are appended after the
            // formatted properties as separate pairs.
            listingSubTypeIdParams = mapListingsRequest.getListingSubTypeIdParams();
        }
        if(listingSubTypeIdParams != null) {
            keyValuePairs.addAll(listingSubTypeIdParams);
        }
        
        String url = constructUrlHttp(RESMapListingResource.Url.getRequestPath(), keyValuePairs);
        HttpResponse response = get(url, true);
        
        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.logTime(getClass(), "network access complete");
        }

        String json = unzip(response);
        MapListingsResult mapListingsResult = mapResult(MapListingsResult.class, json);

        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.logTime(getClass(), "json complete");
        }

        // A missing result or missing clusters counts as failure; throwing routes it to
        // handleException, which also balances the request count.
        if(mapListingsResult == null || mapListingsResult.clusters == null) {
            throw(new Exception("invalid map listings result"));
        }
        
        // update clusters to depict if cluster is also a recent listing
        mapListingsResult.updateCachedIsRecent();
        
        // store the response in the model
        RESApplicationBase.getApplicationModelBase().addCurrentMapListing(mapListingsRequest, mapListingsResult);
        
        JSABroadcastSender.sendBroadcast(context, "getMapListingsComplete");
        
        // Reached only on success.
        RESApplicationBase.getApplicationModelBase().decrementCurrentMapListingRequestCount();
        return mapListingsResult;
    }
    
    @Override
    public MapListingsResult handleException(Context context, Bundle data, Exception e, Handler uiThreadHandler) {
        // Unlike the other jobs, this toast is shown in release builds as well.
        uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_listings), Toast.LENGTH_LONG));
        
        RESApplicationBase.getApplicationModelBase().decrementCurrentMapListingRequestCount();
        
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
        return null;
    }
    
}
