// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (the Maps API
// v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

/**
 * What a marker is to be made with: position, title, snippet, icon and anchor. The setters return
 * this object so calls can be chained; GoogleMap.addMarker makes a marker from it.
 */
public final class MarkerOptions {

	LatLng mPosition;
	String mTitle;
	String mSnippet;
	BitmapDescriptor mIcon;
	// The point of the image that sits on the position, as fractions of its width and height:
	// bottom centre unless set.
	float mAnchorU = 0.5f;
	float mAnchorV = 1.0f;

	/**
	 * @param position Where the marker stands.
	 * @return This object.
	 */
	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	/**
	 * @param title The first line of the marker's info window.
	 * @return This object.
	 */
	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	/**
	 * @param snippet The text under the title in the marker's info window.
	 * @return This object.
	 */
	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	/**
	 * @param icon The marker's image.
	 * @return This object.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	/**
	 * @param u Horizontal fraction of the image (0 left, 1 right) that sits on the position.
	 * @param v Vertical fraction of the image (0 top, 1 bottom) that sits on the position.
	 * @return This object.
	 */
	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}
}
