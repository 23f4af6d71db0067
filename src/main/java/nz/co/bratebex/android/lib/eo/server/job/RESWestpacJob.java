/*
 * Runs one of two Westpac requests, chosen by the "requestType" string that the static builders
 * put in the bundle. For locations, branches and ATMs are read from their local tables unless the
 * branch table reports a refresh is due. In that case they are downloaded, written to both tables,
 * cached on the application model and timestamped. Rates are always downloaded and kept only on
 * the model. Each path sends a completion broadcast and returns 0; handleException picks an error
 * message by request type, logs, and returns 1.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbWestpacATM;
import nz.co.bratebex.android.lib.eo.database.RESDbWestpacBranch;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;

import org.apache.http.HttpResponse;

public final class RESWestpacJob
extends RESServerRequestJob<Integer> {

    //----
    // constants
    //----
    private static final String REQUEST_TYPE = "requestType";
    private static final String REQUEST_TYPE_LOCATIONS = "locations";
    /**
     * Only "locations" is tested for in execute and handleException, so any other value is treated
     * as a rates request.
     */
    private static final String REQUEST_TYPE_RATES = "rates";

    //----
    // methods
    //----
    public static Bundle buildBundleGetLocations() {
        Bundle bundle = new Bundle();
        bundle.putString(REQUEST_TYPE, REQUEST_TYPE_LOCATIONS);
        return bundle;
    }

    public static Bundle buildBundleGetRates() {
        Bundle bundle = new Bundle();
        bundle.putString(REQUEST_TYPE, REQUEST_TYPE_RATES);
        return bundle;
    }

    //----
    // job implementation
    //----
    @Override
    public Integer execute(Context theContext, Bundle theBundle, Handler theUiThreadHandler)
    throws Exception {
        final Integer result;
        // Dispatch happens once per job; both paths return 0 on success.
        if (theBundle.getString(REQUEST_TYPE).equals(REQUEST_TYPE_LOCATIONS)) {
            result = executeLocations(theContext, theBundle, theUiThreadHandler);
        } else {
            result = executeRates(theContext, theBundle, theUiThreadHandler);
        }
        return result;
    }

    //----
    // locations
    //----
    private int executeLocations(Context theContext, Bundle theBundle, Handler theUiThreadHandler)
    throws Exception {
        RESDbWestpacBranch dbWestpacBranch = RESApplicationBase.getDbHelperBase().getDbWestpacBranch();
        RESDbWestpacATM dbWestpacATM = RESApplicationBase.getDbHelperBase().getDbWestpacATM();
        RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();

        // refresh if required
        if (!RESApplicationBase.getDbHelperBase().getDbWestpacBranch().isTableRefreshRequired(theContext)) {
            // read from db
            SQLiteDatabase readableDb = RESApplicationBase.getDbHelperBase().getReadableDatabase();
            model.setCachedWestpacBranches(dbWestpacBranch.getAllItems(readableDb, true));
            model.setCachedWestpacATMs(dbWestpacATM.getAllItems(readableDb, true));
            JSABroadcastSender.sendBroadcast(theContext, "getWestpacBranchesComplete");
        } else {
            // perform request
            Class<RESWestpacResource.LocationsResult> responseType = RESWestpacResource.LocationsResult.class;
            String urlString = constructUrlHttp(RESWestpacResource.Url.getLocationsRequestPath());
            // get, unzip and mapResult come from RESServerRequestJob; the body is unzipped before
            // being mapped into LocationsResult.
            HttpResponse httpResponse = get(urlString, true);
            String response = unzip(httpResponse);
            RESWestpacResource.LocationsResult result = mapResult(responseType, response);

            // write to db
            SQLiteDatabase writableDb = RESApplicationBase.getDbHelperBase().getWritableDatabase();
            // Each table is cleared before its new rows are inserted, so entries missing from the
            // new response do not survive.
            dbWestpacBranch.deleteAllRows(writableDb);
            dbWestpacBranch.insertOrUpdateItems(result.branches, writableDb);
            dbWestpacATM.deleteAllRows(writableDb);
            dbWestpacATM.insertOrUpdateItems(result.atm_machines, writableDb);

            // update model
            if (result.branches != null) {
                model.setCachedWestpacBranches(result.branches);
            }
            if (result.atm_machines != null) {
                model.setCachedWestpacATMs(result.atm_machines);
            }

            // update timestamp
            dbWestpacBranch.updateTableRefreshTimestamp(theContext);
            dbWestpacATM.updateTableRefreshTimestamp(theContext);

            // Both the cached and the downloaded paths send the same broadcast, so listeners do
            // not need to know where the data came from.
            JSABroadcastSender.sendBroadcast(theContext, "getWestpacBranchesComplete");
        }

        return 0;
    }

    //----
    // rates
    //----
    private int executeRates(Context theContext, Bundle theBundle, Handler theUiThreadHandler)
    throws Exception {
        // perform request
        Class<RESWestpacResource.RatesResult> responseType = RESWestpacResource.RatesResult.class;
        String urlString = constructUrlHttp(RESWestpacResource.Url.getRatesRequestPath());
        HttpResponse httpResponse = get(urlString, true);
        String response = unzip(httpResponse);
        RESWestpacResource.RatesResult result = mapResult(responseType, response);

        // update model
        RESApplicationBase.getApplicationModelBase().setCurrentWestpacRates(result);

        JSABroadcastSender.sendBroadcast(theContext, "getWestpacRatesComplete");
        return 0;
    }

    //----
    // error handling
    //----
    @Override
    public Integer handleException(Context theContext, Bundle theBundle, Exception theException, Handler theUiThreadHandler) {
        final int errorMessageId;
        // Uses the same test as execute, so the message matches the request that failed.
        if (theBundle.getString(REQUEST_TYPE).equals(REQUEST_TYPE_LOCATIONS)) {
            errorMessageId = R.string.error_retrieving_westpac_branches;
        } else {
            errorMessageId = R.string.error_retrieving_westpac_rates;
        }

        if (RESApplicationBase.isDebugging()) {
            theUiThreadHandler.post(new JSAShowToastRunnable(theContext, theContext.getString(errorMessageId), Toast.LENGTH_LONG));
        }
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), theException);
        // Returns 1 as the failure code, set against the 0 from either successful path.
        return 1;
    }
}
