/*
 * Decides whether a listing has an image and returns its image_md5 value. A plain listing has one
 * value, while a FullListing has a list chosen by index. The single-argument overloads use index
 * 0.
 */
package nz.co.bratebex.android.lib.util;

import android.graphics.Bitmap;

import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;

public class RESImageUtil {

	public static final class PropertyImageRetriever {

		public static interface OnImageReadyListener {
			public void onImageReady(BasicListing info, Bitmap image);
		}

		public static interface OnImageReadyExtendedListener extends OnImageReadyListener {
			public void onImageReady(BasicListing info, Bitmap image, int index);
		}

		public static boolean isImageValid(BasicListing info) {
			return isImageValid(info, 0);
		}

		public static boolean isImageValid(BasicListing info, int index) {
			boolean result = false;
			if (info != null) {
				// Only FullListing uses the index; other listings ignore it and test image_md5.
				if (!(info instanceof FullListing)) {
					result = (info.image_md5 != null);
				} else {
					FullListing fullInfo = (FullListing) info;
					// Only the upper bound of index is checked, so callers must pass a
					// non-negative index; e.g. with two entries, index 2 gives false.
					result = (fullInfo.images_md5 != null)
							&& (fullInfo.images_md5.size() != 0) && (index < fullInfo.images_md5.size())
							&& (fullInfo.images_md5.get(index) != null);
				}
			}
			return result;
		}

		public static String getPropertyImageUrl(BasicListing info) {
			return getPropertyImageUrl(info, 0);
		}

		public static String getPropertyImageUrl(BasicListing info, int index) {
			String result = null;
			if (info != null) {
				if (!(info instanceof FullListing)) {
					result = info.image_md5;
				} else {
					FullListing fullInfo = (FullListing) info;
					// Uses the same test as isImageValid, so a true result there means this
					// returns non-null for the same listing and index.
					result = ((fullInfo.images_md5 != null)
							&& (fullInfo.images_md5.size() != 0) && (index < fullInfo.images_md5.size()) && (fullInfo.images_md5.get(index) != null)
							? fullInfo.images_md5.get(index)
							: null);
				}
			}
			return result;
		}
	}
}
