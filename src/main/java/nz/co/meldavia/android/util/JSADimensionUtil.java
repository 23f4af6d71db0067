package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Display dimensions and unit conversion. All sizes are in pixels of the default display.
 */
public class JSADimensionUtil {

	/**
	 * Returns the width of the default display.
	 * 
	 * @param context Any context, an activity or the application.
	 * @return The width in pixels.
	 */
	public static int getDefaultDisplayWidth(Context context) {
		return getDefaultDisplaySize(context).x;
	}

	/**
	 * Returns the height of the default display.
	 * 
	 * @param context Any context, an activity or the application.
	 * @return The height in pixels.
	 */
	public static int getDefaultDisplayHeight(Context context) {
		return getDefaultDisplaySize(context).y;
	}

	/**
	 * Returns the dimensions of the default display.
	 * 
	 * @param context Any context, an activity or the application.
	 * @return The width (A) and the height (B) in pixels.
	 */
	public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(Context context) {
		Point size = getDefaultDisplaySize(context);
		return new JSATuple<Integer, Integer>(size.x, size.y);
	}

	/**
	 * Returns the preferred height of a list item from the context's theme
	 * (<code>android:listPreferredItemHeight</code>).
	 * 
	 * @param context The context whose theme is read.
	 * @return The height in pixels.
	 */
	public static float getListPreferredItemHeight(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
		return value.getDimension(context.getResources().getDisplayMetrics());
	}

	/**
	 * Converts density-independent pixels to pixels, rounded to the nearest pixel. For example,
	 * 50 dips at a density of 2.0 gives 100 pixels.
	 * 
	 * @param dips The size in dips.
	 * @param context The context whose display density is used.
	 * @return The size in pixels.
	 */
	public static int getPixelsForDips(float dips, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
				context.getResources().getDisplayMetrics()));
	}

	// Size of the default display, from the window manager
	private static Point getDefaultDisplaySize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}
}
