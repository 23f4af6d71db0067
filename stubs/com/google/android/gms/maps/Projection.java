// Stand-in for Google Play services' com.google.android.gms.maps.Projection (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * What a map shows for one camera position and view size, worked out with the Web Mercator
 * projection: at zoom z the world is a square 256 * 2^z dp wide, repeated east and west.
 */
public final class Projection {

	// Mercator's limit: the latitude at which the world square ends (atan(sinh(pi)) in degrees).
	private static final double MAX_LATITUDE = 85.05112878;

	private final CameraPosition mCamera;
	private final double mWidthDp;
	private final double mHeightDp;

	Projection(CameraPosition camera, double widthDp, double heightDp) {
		mCamera = camera;
		mWidthDp = widthDp;
		mHeightDp = heightDp;
	}

	/**
	 * @return The box the map shows. Longitudes are given in [-180, 180), so a view across the
	 * 180th meridian has a north-east longitude below its south-west one; a view wider than the
	 * world spans [-180, 180]. Latitudes stop at Mercator's limit.
	 */
	public VisibleRegion getVisibleRegion() {
		double worldSize = 256.0 * Math.pow(2.0, mCamera.zoom);
		double centreX = (mCamera.target.longitude + 180.0) / 360.0 * worldSize;
		double centreY = toWorldY(mCamera.target.latitude, worldSize);

		double top = Math.max(0.0, centreY - mHeightDp / 2.0);
		double bottom = Math.min(worldSize, centreY + mHeightDp / 2.0);
		double north = toLatitude(top, worldSize);
		double south = toLatitude(bottom, worldSize);

		double west;
		double east;
		if (mWidthDp >= worldSize) {
			west = -180.0;
			east = 180.0;
		} else {
			west = wrapLongitude((centreX - mWidthDp / 2.0) / worldSize * 360.0 - 180.0);
			east = wrapLongitude((centreX + mWidthDp / 2.0) / worldSize * 360.0 - 180.0);
		}

		return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	private static double toWorldY(double latitude, double worldSize) {
		double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(clamped));
		return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
	}

	private static double toLatitude(double worldY, double worldSize) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY / worldSize))));
	}

	private static double wrapLongitude(double longitude) {
		return ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}
}
