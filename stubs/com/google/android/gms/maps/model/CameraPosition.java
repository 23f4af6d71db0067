// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (the Maps API
// v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

/**
 * Where a map's camera looks: the position at the centre of the view and the zoom level. Callers
 * read the two fields.
 */
public final class CameraPosition {

	/** The position at the centre of the map view. */
	public final LatLng target;

	/** The zoom level: the world is 256 * 2^zoom dp wide. */
	public final float zoom;

	/**
	 * @param target The position at the centre of the map view.
	 * @param zoom The zoom level.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
