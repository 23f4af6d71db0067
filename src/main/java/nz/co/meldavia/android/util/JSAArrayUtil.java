package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Array and collection support: filtering, mapping, searching, joining and converting between
 * arrays and lists. Unless stated otherwise, the lists returned are new, mutable and in the
 * order of the input.
 */
public class JSAArrayUtil {

	/**
	 * Decides which items {@link JSAArrayUtil#filter} keeps.
	 *
	 * @param <T> The type of the items.
	 */
	public interface FilterFunction<T> {

		/**
		 * @param item The item to check, may be null.
		 * @return True to keep the item, false to drop it.
		 */
		boolean filter(T item);
	}

	/**
	 * Converts each item for {@link JSAArrayUtil#map}.
	 *
	 * @param <F> The type converted from.
	 * @param <T> The type converted to.
	 */
	public interface MapFunction<F, T> {

		/**
		 * @param item The item to convert, may be null.
		 * @return The converted item.
		 */
		T map(F item);
	}

	/**
	 * Recognises the item {@link JSAArrayUtil#find} looks for.
	 *
	 * @param <T> The type of the items.
	 */
	public interface FindFunction<T> {

		/**
		 * @param item The item to check, may be null.
		 * @return True if this is the item looked for.
		 */
		boolean matches(T item);
	}

	//---------------------------------------------------------------------------------------------
	// FILTER, MAP, FIND
	//---------------------------------------------------------------------------------------------

	/**
	 * Returns the items the function keeps, in their original order.
	 * 
	 * @param items The items to filter.
	 * @param function Returns true for the items to keep.
	 * @return A new mutable list of the items kept.
	 */
	public static <T> List<T> filter(Collection<? extends T> items, FilterFunction<? super T> function) {
		List<T> result = new ArrayList<T>();
		for (T item : items) {
			if (function.filter(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Returns the array items the function keeps, in their original order. For example, with a
	 * {@link JSAFilterUtil.NonNullFilterFunction}, <code>{"a", null, "b"}</code> gives
	 * <code>["a", "b"]</code>.
	 * 
	 * @param items The items to filter.
	 * @param function Returns true for the items to keep.
	 * @return A new mutable list of the items kept.
	 */
	public static <T> List<T> filter(T[] items, FilterFunction<? super T> function) {
		return filter(Arrays.asList(items), function);
	}

	/**
	 * Converts each item with the function.
	 * 
	 * @param items The items to convert, may be null.
	 * @param function The conversion.
	 * @return A new mutable list of the converted items in the same order, or null if items is
	 *         null.
	 */
	public static <F, T> List<T> map(Collection<? extends F> items, MapFunction<? super F, ? extends T> function) {
		List<T> result = null;
		if (items != null) {
			result = new ArrayList<T>(items.size());
			for (F item : items) {
				result.add(function.map(item));
			}
		}
		return result;
	}

	/**
	 * Converts each array item with the function.
	 * 
	 * @param items The items to convert, may be null.
	 * @param function The conversion.
	 * @return A new mutable list of the converted items in the same order, or null if items is
	 *         null.
	 */
	public static <F, T> List<T> map(F[] items, MapFunction<? super F, ? extends T> function) {
		return items == null ? null : map(Arrays.asList(items), function);
	}

	/**
	 * Returns the first item the function matches. Null items are handed to the function too.
	 * 
	 * @param items The items to search.
	 * @param function Returns true for the item looked for.
	 * @return The first item matched, or null if none matches.
	 */
	public static <T> T find(Collection<? extends T> items, FindFunction<? super T> function) {
		for (T item : items) {
			if (function.matches(item)) {
				return item;
			}
		}
		return null;
	}

	//---------------------------------------------------------------------------------------------
	// UNION
	//---------------------------------------------------------------------------------------------

	/**
	 * Returns the set union of the two collections, using the items' own equals and hashCode.
	 * Where an item is in both, the one from the first collection is kept. Order is that of the
	 * first collection followed by the new items of the second.
	 * 
	 * @param first The first collection.
	 * @param second The second collection.
	 * @return A new collection without duplicates.
	 */
	public static <T> Collection<T> union(Collection<? extends T> first, Collection<? extends T> second) {
		Set<T> result = new LinkedHashSet<T>(first);
		result.addAll(second);
		return result;
	}

	/**
	 * Returns the set union of the two collections, using the proxy's hashCode and equals in
	 * place of the items' own. Where an item is in both, the one from the first collection is
	 * kept. Order is that of the first collection followed by the new items of the second.
	 * 
	 * @param first The first collection.
	 * @param second The second collection.
	 * @param proxy Hashes and compares the items.
	 * @return A new collection without duplicates.
	 */
	public static <T> Collection<T> union(Collection<? extends T> first, Collection<? extends T> second,
			JSAMapUtil.ProxyHashFunction<? super T> proxy) {
		Set<ProxyKey<T>> keys = new LinkedHashSet<ProxyKey<T>>();
		for (T item : first) {
			keys.add(new ProxyKey<T>(item, proxy));
		}
		for (T item : second) {
			keys.add(new ProxyKey<T>(item, proxy));
		}

		List<T> result = new ArrayList<T>(keys.size());
		for (ProxyKey<T> key : keys) {
			result.add(key.mItem);
		}
		return result;
	}

	// Wraps an item so that hash sets use the proxy's hashCode and equals
	private static class ProxyKey<T> {
		private final T mItem;
		private final JSAMapUtil.ProxyHashFunction<? super T> mProxy;

		ProxyKey(T item, JSAMapUtil.ProxyHashFunction<? super T> proxy) {
			mItem = item;
			mProxy = proxy;
		}

		@Override
		public int hashCode() {
			return mProxy.hashCode(mItem);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o) {
			return (o instanceof ProxyKey) && mProxy.equals(mItem, ((ProxyKey<T>) o).mItem);
		}
	}

	//---------------------------------------------------------------------------------------------
	// JOIN
	//---------------------------------------------------------------------------------------------

	/**
	 * Joins the string forms of the items with the separator. Empty strings are kept and null
	 * items give "null": <code>{"a", "", "b"}</code> joined with "/" gives "a//b".
	 * 
	 * @param items The items to join.
	 * @param separator Put between two items.
	 * @return The joined string, "" for no items.
	 */
	public static String join(Object[] items, String separator) {
		return join(Arrays.asList(items), separator);
	}

	/**
	 * Joins the string forms of the items with the separator. Empty strings are kept and null
	 * items give "null".
	 * 
	 * @param items The items to join.
	 * @param separator Put between two items.
	 * @return The joined string, "" for no items.
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				result.append(separator);
			}
			result.append(item);
			first = false;
		}
		return result.toString();
	}

	/**
	 * Converts each item with the function, then joins the results with the separator.
	 * 
	 * @param items The items to join.
	 * @param separator Put between two items.
	 * @param function Gives the text of each item.
	 * @return The joined string, "" for no items.
	 */
	public static <T> String join(Collection<? extends T> items, String separator, MapFunction<? super T, ?> function) {
		return join(map(items, function), separator);
	}

	//---------------------------------------------------------------------------------------------
	// CONVERSION
	//---------------------------------------------------------------------------------------------

	/**
	 * Copies the items into a new array whose runtime type is <code>cls[]</code>, so it can be
	 * cast back after serialization.
	 * 
	 * @param items The items to copy.
	 * @param cls The class of the array elements.
	 * @return A new array of the items in order.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<?> items, Class<T> cls) {
		return items.toArray((T[]) Array.newInstance(cls, items.size()));
	}

	/**
	 * Copies the items into a new mutable list. A single item may be passed on its own.
	 * 
	 * @param items The items to copy, may be null.
	 * @return A new ArrayList of the items in order, or null if items is null.
	 */
	@SafeVarargs
	public static <T> ArrayList<T> toArrayList(T... items) {
		return items == null ? null : new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * Returns a copy of part of the array.
	 * 
	 * @param items The array.
	 * @param from The first index copied.
	 * @param to The index after the last one copied.
	 * @param cls The class of the array elements.
	 * @return A new array of the items from <code>from</code> up to, not including,
	 *         <code>to</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] subList(T[] items, int from, int to, Class<T> cls) {
		T[] result = (T[]) Array.newInstance(cls, to - from);
		System.arraycopy(items, from, result, 0, to - from);
		return result;
	}

	/**
	 * Returns a copy of part of the list.
	 * 
	 * @param items The list.
	 * @param from The first index copied.
	 * @param to The index after the last one copied.
	 * @return A new mutable list of the items from <code>from</code> up to, not including,
	 *         <code>to</code>.
	 */
	public static <T> List<T> subList(List<T> items, int from, int to) {
		return new ArrayList<T>(items.subList(from, to));
	}

	/**
	 * Returns at most the first <code>max</code> items. The list passed in is not changed.
	 * 
	 * @param items The list.
	 * @param max The most items kept.
	 * @return A new mutable list of the first items.
	 */
	public static <T> List<T> trim(List<T> items, int max) {
		return subList(items, 0, Math.min(max, items.size()));
	}

	//---------------------------------------------------------------------------------------------
	// SEARCH
	//---------------------------------------------------------------------------------------------

	/**
	 * @param value The value looked for.
	 * @param items The array searched.
	 * @return The index of the first item equal to the value, or -1.
	 */
	public static int indexOf(int value, int[] items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param value The value looked for, may be null.
	 * @param items The array searched.
	 * @return The index of the first item equal to the value, or -1.
	 */
	public static int indexOf(Object value, Object[] items) {
		for (int i = 0; i < items.length; i++) {
			if (JSAObjectUtil.equals(items[i], value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Note the argument order, the array first, unlike {@link #indexOf(int, int[])}.
	 * 
	 * @param items The array searched.
	 * @param value The value looked for.
	 * @return True if the array holds the value.
	 */
	public static boolean contains(int[] items, int value) {
		return indexOf(value, items) != -1;
	}

	/**
	 * @param items The collection, may be null.
	 * @return True if the collection is null or has no items.
	 */
	public static boolean isEmpty(Collection<?> items) {
		return items == null || items.isEmpty();
	}
}
