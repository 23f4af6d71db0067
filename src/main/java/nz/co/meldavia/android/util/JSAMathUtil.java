package nz.co.meldavia.android.util;

/**
 * Math support.
 */
public class JSAMathUtil {

	/**
	 * @param degrees An angle in degrees.
	 * @return The angle in radians.
	 */
	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}

	/**
	 * @param radians An angle in radians.
	 * @return The angle in degrees.
	 */
	public static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	/**
	 * Wraps a value into a circular range, for example a bearing of -90 in the range 0 to 360
	 * gives 270, and 360 gives 0.
	 * 
	 * @param value The value to wrap.
	 * @param min The lowest value of the range, included.
	 * @param max The highest value of the range, excluded (it is the same point as min).
	 * @return The value moved by whole turns into <code>[min, max)</code>.
	 */
	public static double boundCircularValue(double value, double min, double max) {
		double range = max - min;
		double result = (value - min) % range;
		if (result < 0) {
			result += range;
		}
		return result + min;
	}

	/**
	 * @param value The value.
	 * @param base The base of the logarithm, for example 2.
	 * @return The logarithm of the value to the base, for example log(8, 2) gives 3.
	 */
	public static double log(double value, double base) {
		return Math.log(value) / Math.log(base);
	}
}
