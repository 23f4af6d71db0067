package nz.co.meldavia.android.util;

/**
 * Integer support.
 */
public class JSAIntegerUtil {

	/**
	 * Null-safe comparison for sorting in ascending order; null sorts before any number.
	 * 
	 * @param a The first number, may be null.
	 * @param b The second number, may be null.
	 * @return A negative number, zero or a positive number as a is less than, equal to or
	 *         greater than b.
	 */
	public static int compareTo(Integer a, Integer b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
