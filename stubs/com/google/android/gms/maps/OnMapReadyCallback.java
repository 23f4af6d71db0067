// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (the Maps API
// v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

/**
 * Told when a map handed out by MapView.getMapAsync or SupportMapFragment.getMapAsync is ready.
 */
public interface OnMapReadyCallback {

	/**
	 * Called on the UI thread.
	 *
	 * @param googleMap The map, ready for use.
	 */
	public void onMapReady(GoogleMap googleMap);
}
