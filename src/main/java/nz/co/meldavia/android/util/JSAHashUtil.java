package nz.co.meldavia.android.util;

/**
 * Hash code support.
 */
public class JSAHashUtil {

	/**
	 * Null-safe hash code.
	 * 
	 * @param object The object, may be null.
	 * @return The object's hash code, or 0 for null.
	 */
	public static int safeHashCode(Object object) {
		return object == null ? 0 : object.hashCode();
	}
}
