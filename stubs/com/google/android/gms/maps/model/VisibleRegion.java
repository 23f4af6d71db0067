// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (the Maps API
// v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

/**
 * The part of the earth a map shows. Callers read only the bounding box.
 */
public final class VisibleRegion {

	/** The smallest box that holds the visible part of the map. */
	public final LatLngBounds latLngBounds;

	/**
	 * @param latLngBounds The box the map shows.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
