package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Bitmap creation and manipulation.
 */
public class JSABitmapUtil {

	/**
	 * Decodes a bitmap resource, scaled to the display density as resources are.
	 * 
	 * @param context The context whose resources are read.
	 * @param resId The drawable resource of a bitmap (PNG, JPEG...).
	 * @return The bitmap, or null if the resource is not a bitmap.
	 */
	public static Bitmap loadBitmapResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Masks a bitmap: the result keeps the bitmap's pixels where the mask is opaque and is
	 * transparent where the mask is transparent (the mask's alpha channel is applied).
	 * 
	 * @param bitmap The bitmap to mask.
	 * @param mask The mask, drawn from the top left corner of the bitmap.
	 * @return A new ARGB_8888 bitmap of the bitmap's size.
	 */
	public static Bitmap maskBitmap(Bitmap bitmap, Bitmap mask) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);

		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, maskPaint);

		return result;
	}

	/**
	 * Widens a bitmap to the target width: the bitmap is centred and its first and last
	 * columns of pixels are repeated out to the left and right edges. For example, a 320 pixel
	 * wide banner becomes 1080 pixels wide with its ends extended by 380 pixels each.
	 * 
	 * @param bitmap The bitmap to widen.
	 * @param targetWidth The width to reach, in pixels.
	 * @return A new bitmap of the target width, or the bitmap itself when it is null or already
	 *         at least as wide as the target.
	 */
	public static Bitmap tileBitmapEnds(Bitmap bitmap, int targetWidth) {
		if(bitmap == null || bitmap.getWidth() >= targetWidth) {
			return bitmap;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int left = (targetWidth - width) / 2;
		int right = left + width;

		Bitmap result = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Each end column is stretched across its side, which repeats it pixel for pixel
		canvas.drawBitmap(bitmap, new Rect(0, 0, 1, height), new Rect(0, 0, left, height), null);
		canvas.drawBitmap(bitmap, new Rect(width - 1, 0, width, height), new Rect(right, 0, targetWidth, height), null);
		canvas.drawBitmap(bitmap, left, 0, null);

		return result;
	}

	/**
	 * Draws a view that is not attached to a window into a drawable. The view is measured at
	 * its wanted size and laid out first.
	 * 
	 * @param context The context whose resources the drawable uses.
	 * @param view The view to draw.
	 * @return A drawable holding the view's image.
	 */
	public static BitmapDrawable loadBitmapDrawableFromView(Context context, View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));

		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Crops the centre of a bitmap to the ratio of the given width and height. For example, a
	 * 4:3 ratio applied to a 1000x1000 bitmap keeps its middle 1000x750 pixels.
	 * 
	 * @param bitmap The bitmap to crop.
	 * @param ratioWidth The width of the ratio (any unit, for example pixels).
	 * @param ratioHeight The height of the ratio.
	 * @return The cropped bitmap, or the bitmap itself when it already has the ratio.
	 */
	public static Bitmap cropBitmapToRatio(Bitmap bitmap, int ratioWidth, int ratioHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Widths and heights are compared by cross-multiplying, in long to avoid overflow
		long scaledWidth = (long) width * ratioHeight;
		long scaledHeight = (long) height * ratioWidth;

		if(scaledWidth > scaledHeight) {
			// Too wide: keep the full height and the middle columns
			int croppedWidth = (int) (scaledHeight / ratioHeight);
			return Bitmap.createBitmap(bitmap, (width - croppedWidth) / 2, 0, croppedWidth, height);
		}
		else if(scaledWidth < scaledHeight) {
			// Too tall: keep the full width and the middle rows
			int croppedHeight = (int) (scaledWidth / ratioWidth);
			return Bitmap.createBitmap(bitmap, 0, (height - croppedHeight) / 2, width, croppedHeight);
		}

		return bitmap;
	}
}
