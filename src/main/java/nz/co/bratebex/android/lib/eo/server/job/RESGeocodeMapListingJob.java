/*
 * Turns a free-text place name into the map area to show. It geocodes the name within New Zealand
 * bounds, then widens the view one zoom step at a time until a map-listing query around that point
 * returns clusters. The MapListingsRequest from the bundle built by buildBundleGetMapListings is
 * reused for each nested RESMapListingJob run. The job returns the first device bounds that
 * produced clusters. Every failure throws, and handleException only logs the exception and returns
 * null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsResult;
import nz.co.bratebex.android.lib.util.RESMapUtil;

@SuppressWarnings("serial")
public final class RESGeocodeMapListingJob extends RESServerRequestJob<JSAGeoBounds> {

	private static final String LOCATION = "location";
	private static final String MAP_LISTINGS_REQUEST = "mapListingsRequest";
	/**
	 * The search starts at zoom 17 and ends at 13, which gives five attempts; in Google Maps a
	 * lower zoom number shows a wider area.
	 */
	private static final int START_MAP_ZOOM = 17;
	private static final int END_MAP_ZOOM = 13;

	public static Bundle buildBundleGetMapListings(String location, MapListingsRequest request) {

		Bundle bundle = new Bundle();
		bundle.putSerializable(LOCATION, location);
		bundle.putSerializable(MAP_LISTINGS_REQUEST, request);
		return bundle;
	}

	@Override
	public JSAGeoBounds execute(Context context, Bundle data, Handler handler) throws Exception {

		String location = (data != null) ? data.getString(LOCATION) : null;
		MapListingsRequest request = (data != null) ? (MapListingsRequest) data.getSerializable(MAP_LISTINGS_REQUEST) : null;
		// One level below NZ_MAP_ZOOM, which is one step wider than that zoom, for the box that
		// limits the geocoder search.
		int zoom = RESConstantsBase.NZ_MAP_ZOOM - 1;

		JSAGeoBounds newZealandBounds = RESMapUtil.getDeviceBounds(RESConstantsBase.getNewZealandMapCenter(), zoom).boundLongitudes();

		Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
		// Geocoder takes the lower-left corner (south, west) and then the upper-right corner
		// (north, east), and a maxResults of 1 keeps only the first match.
		List<Address> addressList = geocoder.getFromLocationName(location + ", New Zealand", 1, newZealandBounds.getSouth(), newZealandBounds.getWest(),
				newZealandBounds.getNorth(), newZealandBounds.getEast());

		if (addressList == null || addressList.size() == 0) {
			throw new Exception("invalid geocode result");
		}

		LatLng point = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());

		// verify geocode result is within the 'New Zealand' bounds
		if (!newZealandBounds.contains(point)) {
			throw new Exception("invalid geocode point");
		}

		// listings exist for current bounds?
		for (zoom = START_MAP_ZOOM; zoom >= END_MAP_ZOOM; zoom--) {

			JSAGeoBounds todeviceBounds = RESMapUtil.getDeviceBounds(point, zoom);

			// The same request object taken from the bundle is changed on each pass, so after the
			// loop it carries the bounds and zoom of the last attempt.
			request.setBounds(todeviceBounds.scale(1.2));
			request.setZoomLevel(RESMapUtil.getZoomLevelFromBounds(todeviceBounds));

			Bundle todata = RESMapListingJob.buildBundleGetMapListings(request);
			// A null result, or one with no clusters, counts as no listings, and the loop moves on
			// to the next, wider zoom.
			MapListingsResult result = JSABackgroundJob.Helper.execute(new RESMapListingJob(), context, todata, handler);
			if (result != null && result.clusters != null && result.clusters.size() != 0) {

				// Returns the unscaled device bounds, not the scaled bounds sent in the request.
				// Example: if zooms 17 and 16 come back empty and 15 has clusters, the device
				// bounds for zoom 15 are returned.
				return todeviceBounds;
			}
		}

		// Reached only when all five zooms, from 17 down to 13, gave no clusters.
		throw new Exception("error retrieving listings");
	}

	@Override
	public JSAGeoBounds handleException(Context context, Bundle data, Exception e, Handler handler) {

		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
