// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (the Maps API
// v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

/**
 * A box on the earth given by its south-west and north-east corners. Callers read the two corner
 * fields (RESMapUtil's latitude and longitude spans).
 */
public final class LatLngBounds {

	/** The south-west corner. */
	public final LatLng southwest;

	/** The north-east corner. Its longitude is below the south-west one when the box crosses 180. */
	public final LatLng northeast;

	/**
	 * @param southwest The south-west corner.
	 * @param northeast The north-east corner.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
