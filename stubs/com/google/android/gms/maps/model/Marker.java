// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (the Maps API v2
// client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a map, made by GoogleMap.addMarker from a {@link MarkerOptions}. It keeps the
 * values the options held when it was made. Each marker is its own key (RESMarkerBag keeps them in
 * a HashMap), so equality is identity.
 */
public final class Marker {

	private final Collection<Marker> mMapMarkers;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;

	/**
	 * Made by GoogleMap, which passes the collection of markers it shows; the marker is added to it
	 * here and leaves it on {@link #remove()}.
	 *
	 * @param options The values of the marker.
	 * @param mapMarkers The markers of the map this marker is on.
	 */
	public Marker(MarkerOptions options, Collection<Marker> mapMarkers) {
		mMapMarkers = mapMarkers;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon;
		mMapMarkers.add(this);
	}

	/**
	 * Takes the marker off its map. Removing it twice does nothing more.
	 */
	public void remove() {
		mMapMarkers.remove(this);
	}

	/**
	 * @return Where the marker stands.
	 */
	public LatLng getPosition() {
		return mPosition;
	}

	/**
	 * @return The title, or null when none was given.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @return The snippet, or null when none was given.
	 */
	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * Not called by the app: lets a run or a test see which image a screen gave the marker.
	 *
	 * @return The marker's image, or null for the map's default pin.
	 */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
