// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (the
// Maps API v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images (RESMapMarkerBag, RESWestpacMarkerBag).
 */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * @param resourceId A drawable resource id.
	 * @return A marker image showing that drawable.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	/**
	 * @param image A bitmap, such as a view drawn into one.
	 * @return A marker image showing that bitmap.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(0, image);
	}
}
