// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by {@link CameraUpdateFactory}, applied by GoogleMap.moveCamera or
 * animateCamera: a new target, and a new zoom or none (keep the current zoom).
 */
public final class CameraUpdate {

	private final LatLng mTarget;
	private final Float mZoom;

	CameraUpdate(LatLng target, Float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	/**
	 * @param current The camera position before the move.
	 * @return The camera position after the move.
	 */
	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(mTarget, mZoom == null ? current.zoom : mZoom.floatValue());
	}
}
