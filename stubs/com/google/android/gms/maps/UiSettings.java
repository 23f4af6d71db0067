// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps;

/**
 * Which of a map's own controls are shown. The stand-in map draws no controls; it keeps the
 * settings so that a run or a test can read what a screen asked for.
 */
public final class UiSettings {

	private boolean mZoomControlsEnabled;
	private boolean mMyLocationButtonEnabled;

	UiSettings() {
	}

	/**
	 * @param enabled Whether the zoom buttons are shown.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	/**
	 * @param enabled Whether the my-location button is shown (when my location is enabled).
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return Whether the zoom buttons are shown.
	 */
	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	/**
	 * Not called by the app: for a run or a test.
	 *
	 * @return Whether the my-location button is shown.
	 */
	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}
}
