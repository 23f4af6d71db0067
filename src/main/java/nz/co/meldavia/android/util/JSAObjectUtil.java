package nz.co.meldavia.android.util;

/**
 * Object support.
 */
public class JSAObjectUtil {

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null object.
	 * 
	 * @param a The first object, may be null.
	 * @param b The second object, may be null.
	 * @return True if both are null or <code>a.equals(b)</code>.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
