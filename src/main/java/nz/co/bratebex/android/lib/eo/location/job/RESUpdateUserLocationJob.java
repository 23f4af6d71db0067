/*
 * Finds a usable user location and stores it in the application model. The last known network and
 * GPS fixes are checked first. A fix within 256 of accuracy and under five minutes old is stored,
 * and the job ends at once. Otherwise a fix within 1024 and under a day old is stored for now,
 * live updates are requested from both providers, and a ticker caps the search. The listener and
 * the ticker share the mListener and mTickerRunnable fields, so whichever finishes first removes
 * the updates and terminates the job.
 */
package nz.co.bratebex.android.lib.eo.location.job;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;

public final class RESUpdateUserLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<Integer> {

    /**
     * Compared against Location.getAccuracy(), which is in metres. Fixes up to 1024 may be stored,
     * but only fixes up to 256 end the search.
     */
    private final static long MAX_REPORTED_ACCURACY = 1024;
    private final static long MAX_ACCEPTED_ACCURACY = 256;
    /**
     * Times are in milliseconds: 300000 is five minutes, 86400000 is one day and 120000 is two
     * minutes.
     */
    private final static long REFRESH_DURATION = 5 * 60 * 1000;
    private final static long EXPIRATION_DURATION = 24 * 60 * 60 * 1000;
    private final static long MAX_SEARCH_DURATION = 120 * 1000;

    private JSATickerRunnable mTickerRunnable;
    private LocationListener mListener;

    @Override
    public Integer execute(final Context context, final Bundle inInputBundle, Handler inUIHandler) throws Exception {
        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        final long now = System.currentTimeMillis();

        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Either cached fix may be null when its provider has no last known location.
        Location bestLocation = JSALocationUtil.betterLocation(networkLocation, gpsLocation);

        // For example, a fix with accuracy 100 taken three minutes ago ends the job here. A fix
        // with accuracy 500 taken an hour ago is stored below, but the search still starts.
        if (bestLocation != null && bestLocation.getAccuracy() <= MAX_ACCEPTED_ACCURACY && now - bestLocation.getTime() < REFRESH_DURATION) {
            RESApplicationBase.getApplicationModelBase().setCurrentUserLocation(bestLocation);
            getJobTerminator().terminate();
        } else {
            if (bestLocation != null && bestLocation.getAccuracy() <= MAX_REPORTED_ACCURACY && now - bestLocation.getTime() < EXPIRATION_DURATION) {
                RESApplicationBase.getApplicationModelBase().setCurrentUserLocation(bestLocation);
            }
            // gives up the search once the maximum search duration has passed
            mTickerRunnable = new JSATickerRunnable(MAX_SEARCH_DURATION) {
                @Override
                public void tick() {
                    mTickerRunnable.stop();
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // The ticker starts only after mListener is assigned, so mListener is set by
                    // the time tick runs.
                    locationManager.removeUpdates(mListener);
                    getJobTerminator().terminate();
                }
            };

            mListener = new LocationListener(context);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener);
            mTickerRunnable.start();
        }
        // Returns before any live update arrives; completion is signalled through the job
        // terminator, not through this value.
        return 0;
    }

    @Override
    public Integer handleException(Context context, Bundle inInputBundle, Exception inException, Handler inUIHandler) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // mListener is still null if the exception was thrown before live updates were requested.
        if (mListener != null) {
            locationManager.removeUpdates(mListener);
        }
        return 1;
    }

    private class LocationListener implements android.location.LocationListener {
        private Context mContext;

        private LocationListener(final Context inContext) {
            mContext = inContext;
        }

        @Override
        public void onLocationChanged(Location inLocation) {
            // Fixes coarser than 1024 are dropped without touching the model.
            if (inLocation.getAccuracy() > MAX_REPORTED_ACCURACY) return;

            Location oldBestLocation = RESApplicationBase.getApplicationModelBase().getCurrentUserLocation();
            // Merges with the stored location, so a newer but worse fix may leave the model
            // unchanged.
            RESApplicationBase.getApplicationModelBase().setCurrentUserLocation(JSALocationUtil.betterLocation(oldBestLocation, inLocation));

            // Fixes between 256 and 1024 are kept, but the search goes on.
            if (inLocation.getAccuracy() > MAX_ACCEPTED_ACCURACY) return;

            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mListener);

            getJobTerminator().terminate();
            // Stops the ticker so its timeout path does not remove updates and terminate a second
            // time.
            mTickerRunnable.stop();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
