// Stand-in for Google Maps API v1's com.google.android.maps.GeoPoint (a device library that is not
// served): written from this app's callers only.
package com.google.android.maps;

/**
 * A position on the earth, held in microdegrees (degrees * 1E6). JSALocationUtil creates it and
 * reads it through reflection, so the constructor and getters are declared on this class.
 */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	/**
	 * Creates a position.
	 *
	 * @param latitudeE6 The latitude in microdegrees.
	 * @param longitudeE6 The longitude in microdegrees.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	/**
	 * @return The latitude in microdegrees.
	 */
	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	/**
	 * @return The longitude in microdegrees.
	 */
	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
