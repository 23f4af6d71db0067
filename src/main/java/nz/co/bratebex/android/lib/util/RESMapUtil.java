/*
 * Converts geographic bounds between JSAGeoBounds and the server's west, south, east, north order,
 * as lists or comma-separated text. It also estimates a map zoom level from a longitude span,
 * estimates bounds from a zoom level, and reads spans from a GoogleMap's visible region. The
 * overloads without a size fall back to the application instance's display size.
 */
package nz.co.bratebex.android.lib.util;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public class RESMapUtil {

	/**
	 * Order is west, south, east, north, matching what getBoundsFromServer reads.
	 */
	public static List<Double> getServerBoundsList(JSAGeoBounds bounds) {
		return JSAArrayUtil.toArrayList(new Double[]{
				bounds.getWest(),
				bounds.getSouth(),
				bounds.getEast(),
				bounds.getNorth()});
	}

	public static String getServerBoundsString(JSAGeoBounds bounds) {
		// For bounds across the antimeridian the east edge is shifted by 360 so east exceeds west,
		// e.g. west 170 and east -170 become 170 and 190.
		if (bounds.crossesAntimeridian()) {
			bounds = new JSAGeoBounds(
					bounds.getWest(),
					bounds.getNorth(),
					bounds.getEast() + 360.0,
					bounds.getSouth());
		}

		return new StringBuilder()
				.append(bounds.getWest())
				.append(",")
				.append(bounds.getSouth())
				.append(",")
				.append(bounds.getEast())
				.append(",")
				.append(bounds.getNorth())
				.toString();
	}

	public static JSAGeoBounds getBoundsFromServer(List<Double> bounds) {
		JSAGeoBounds result = null;

		// Anything but exactly four values, or a null list, returns null.
		if ((bounds != null) && (bounds.size() == 4)) {
			double west = bounds.get(0).doubleValue();
			double east = bounds.get(2).doubleValue();

			// When west is not less than east the two are swapped, so the result has west no
			// greater than east.
			if (west < east) {
				result = new JSAGeoBounds(
						west,
						bounds.get(3).doubleValue(),
						east,
						bounds.get(1).doubleValue());
			} else {
				result = new JSAGeoBounds(
						east,
						bounds.get(3).doubleValue(),
						west,
						bounds.get(1).doubleValue());
			}
		}

		return result;
	}

	public static JSAGeoBounds getBoundsFromServer(String string) {
		// Each comma-separated part is mapped to a Double before the list overload checks for four
		// values.
		String[] temp = string.split(",");
		return getBoundsFromServer(
				JSAArrayUtil.map(
						JSAArrayUtil.toArrayList(temp),
						new JSAFilterUtil.StringToDoubleMapFunction()));
	}

	public static int getZoomLevelFromBounds(JSAGeoBounds bounds) {
		return getZoomLevelFromBounds(bounds, RESApplicationBase.getInstance());
	}

	@Deprecated
	public static int getZoomLevelFromBounds(JSAGeoBounds bounds, Context context) {
		return getZoomLevelFromBounds(bounds, JSADimensionUtil.getDefaultDisplayWidth(context));
	}

	public static int getZoomLevelFromBounds(JSAGeoBounds bounds, int mapTargetWidth) {
		// Only the longitude span is used, and X is the fraction of one 256-pixel world tile per
		// target pixel; e.g. a 45 degree span on 1024 pixels gives X = 0.03125 and 1/X = 32.
		double lngDiff = Math.abs(bounds.getEast() - bounds.getWest());
		double zoomL = lngDiff / 360;
		double X = 256.0 * zoomL / mapTargetWidth;
		double zoom = JSAMathUtil.log(1 / X, 2);
		return (int) Math.round(zoom);
	}

	public static JSAGeoBounds getDeviceBounds(LatLng center, int zoom) {
		return getDeviceBounds(center, zoom, RESApplicationBase.getInstance());
	}

	@Deprecated
	public static JSAGeoBounds getDeviceBounds(LatLng center, int zoom, Context context) {
		return getDeviceBounds(
				center,
				zoom,
				JSADimensionUtil.getDefaultDisplayWidth(context),
				JSADimensionUtil.getDefaultDisplayHeight(context));
	}

	public static JSAGeoBounds getDeviceBounds(LatLng center, int zoom, int width, int height) {
		// Width in degrees halves with each zoom step and height follows the target aspect ratio,
		// e.g. 1080 by 1920 at zoom 10 gives about 1.055 and 1.875; the width is doubled when
		// passed on.
		double widthInDegree = 1.0 * (width / Math.pow(2, zoom));
		double heightInDegree = widthInDegree * height / width;
		return new JSAGeoBounds(center, heightInDegree, widthInDegree * 2);
	}

	public static LatLng toLatLng(Location location) {
		return new LatLng(location.getLatitude(),
				location.getLongitude());
	}

	public static LatLng toLatLng(RESListing.BasicListing listing) {
		return new LatLng(listing.getLatitude(),
				listing.getLongitude());
	}

	public static double getLatitudeSpan(GoogleMap map) {
		VisibleRegion vr = map.getProjection().getVisibleRegion();
		return Math.abs(vr.latLngBounds.northeast.latitude - vr.latLngBounds.southwest.latitude);
	}

	public static double getLongitudeSpan(GoogleMap map) {
		VisibleRegion vr = map.getProjection().getVisibleRegion();
		double span = vr.latLngBounds.northeast.longitude - vr.latLngBounds.southwest.longitude;
		// A negative span means the region crosses the antimeridian, e.g. southwest 170 and
		// northeast -170 give -340, corrected to 20.
		return span < 0 ? span + 360.0 : span;
	}
}
