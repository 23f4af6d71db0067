// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the maps classes (BitmapDescriptorFactory, CameraUpdateFactory) for use before a map
 * is shown. In this stand-in they need no preparing.
 */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * @param context Any context of the app.
	 */
	public static void initialize(Context context) {
		// Nothing to load: the factories of this stand-in work without a service connection.
	}
}
