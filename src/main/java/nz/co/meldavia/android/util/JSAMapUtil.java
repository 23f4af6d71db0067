package nz.co.meldavia.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map support.
 */
public class JSAMapUtil {

	/**
	 * A map that holds at most a fixed number of entries. Putting a new key into a full map
	 * removes the eldest entry: the one inserted first, or in access order the one used least
	 * recently.
	 *
	 * @param <K> The type of the keys.
	 * @param <V> The type of the values.
	 */
	public static class FixedLengthMap<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 1L;

		// The most entries kept
		private final int mMaxLength;

		/**
		 * Creates a map that evicts in insertion order.
		 * 
		 * @param maxLength The most entries kept.
		 */
		public FixedLengthMap(int maxLength) {
			this(maxLength, false);
		}

		/**
		 * @param maxLength The most entries kept.
		 * @param accessOrder True to evict the entry used least recently (get and put count as a
		 *        use), false to evict the entry inserted first.
		 */
		public FixedLengthMap(int maxLength, boolean accessOrder) {
			super(16, 0.75f, accessOrder);
			mMaxLength = maxLength;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > mMaxLength;
		}
	}

	/**
	 * Hashes and compares items in place of their own hashCode and equals, for example to merge
	 * two collections by a key.
	 *
	 * @param <T> The type of the items.
	 */
	public interface ProxyHashFunction<T> {

		/**
		 * @param item The item to hash.
		 * @return The hash of the item; items that are equal must have the same hash.
		 */
		int hashCode(T item);

		/**
		 * @param a The first item.
		 * @param b The second item.
		 * @return True if the two items count as the same.
		 */
		boolean equals(T a, T b);
	}
}
