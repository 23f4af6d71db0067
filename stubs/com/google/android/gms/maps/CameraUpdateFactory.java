// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (the Maps API
// v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves for GoogleMap.moveCamera and animateCamera.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * @param latLng The new centre of the map; the zoom stays as it is.
	 * @return The camera move.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	/**
	 * @param latLng The new centre of the map.
	 * @param zoom The new zoom level.
	 * @return The camera move.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
