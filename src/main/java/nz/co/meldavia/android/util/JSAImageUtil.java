package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Image file support: decoding at a reduced size, EXIF orientation and image dimensions.
 */
public class JSAImageUtil {

	/**
	 * Decodes an image file down-sampled by a power of two, so the bitmap is no smaller than
	 * the requested size but not needlessly larger. For example, a 4000x3000 photo requested at
	 * 200x150 is decoded at 1/16, giving about 250x188.
	 * 
	 * @param path The path of the image file.
	 * @param reqWidth The width wanted, in pixels.
	 * @param reqHeight The height wanted, in pixels.
	 * @return The bitmap, or null if the file cannot be decoded.
	 */
	public static Bitmap loadImageFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Halve while both halved sides still cover the requested size
		int sampleSize = 1;
		while((options.outWidth / (sampleSize * 2)) >= reqWidth && (options.outHeight / (sampleSize * 2)) >= reqHeight) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Rotates a bitmap so that it stands as the EXIF orientation tag says the camera held it.
	 * 
	 * @param bitmap The bitmap decoded from the image file.
	 * @param exifOrientation The value of the file's {@link ExifInterface#TAG_ORIENTATION} tag.
	 * @return The rotated bitmap, the bitmap itself when the orientation needs no rotation, or
	 *         null when there is no bitmap.
	 */
	public static Bitmap rotateBitmapExifOrientation(Bitmap bitmap, int exifOrientation) {
		if(bitmap == null) {
			return null;
		}

		int degrees;
		switch(exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Reads the dimensions of an image file without decoding its pixels.
	 * 
	 * @param file The image file.
	 * @return The width (A) and height (B) in pixels, or null when the file is not a readable
	 *         image.
	 */
	public static JSATuple<Integer, Integer> getImageDimensions(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return toDimensions(options);
	}

	/**
	 * Reads the dimensions of a bitmap drawable resource, scaled to the display density as the
	 * decoded bitmap would be.
	 * 
	 * @param context The context whose resources are read.
	 * @param drawableResId The drawable resource.
	 * @return The width (A) and height (B) in pixels, or null when the resource is not a
	 *         bitmap.
	 */
	public static JSATuple<Integer, Integer> getBitmapImageDimensions(Context context, int drawableResId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
		return toDimensions(options);
	}

	// The decoded bounds, or null when nothing could be decoded
	private static JSATuple<Integer, Integer> toDimensions(BitmapFactory.Options options) {
		if(options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		return new JSATuple<Integer, Integer>(options.outWidth, options.outHeight);
	}
}
