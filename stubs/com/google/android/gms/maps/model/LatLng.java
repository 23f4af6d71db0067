// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

/**
 * A position on the earth, in degrees. The fields are read directly by the callers (and by
 * JSALocationUtil through reflection, which needs them declared here as double fields).
 */
public final class LatLng {

	/** The latitude in degrees. */
	public final double latitude;

	/** The longitude in degrees. */
	public final double longitude;

	/**
	 * Creates a position.
	 *
	 * @param latitude The latitude in degrees.
	 * @param longitude The longitude in degrees.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
