// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (the Maps
// API v2 client library, a host program on the device): written from this app's callers only.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, made by {@link BitmapDescriptorFactory} from a drawable resource or a bitmap.
 * The getters let a run or a test tell which image a marker was given.
 */
public final class BitmapDescriptor {

	private final int mResourceId;
	private final Bitmap mBitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		mResourceId = resourceId;
		mBitmap = bitmap;
	}

	/**
	 * @return The drawable resource id the image was made from, or 0 for one made from a bitmap.
	 */
	public int getResourceId() {
		return mResourceId;
	}

	/**
	 * @return The bitmap the image was made from, or null for one made from a resource.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
