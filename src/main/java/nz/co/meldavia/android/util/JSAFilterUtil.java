package nz.co.meldavia.android.util;

import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Ready-made filter and map functions for {@link JSAArrayUtil}.
 */
public class JSAFilterUtil {

	/**
	 * Keeps the items that are not null.
	 *
	 * @param <T> The type of the items.
	 */
	public static class NonNullFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {
		@Override
		public boolean filter(T item) {
			return item != null;
		}
	}

	/**
	 * Maps a tuple to its first value.
	 *
	 * @param <A> The type of the first value.
	 * @param <B> The type of the second value.
	 */
	public static class FirstTupleItemMapFunction<A, B> implements JSAArrayUtil.MapFunction<JSATuple<A, B>, A> {
		@Override
		public A map(JSATuple<A, B> item) {
			return item.getA();
		}
	}

	/**
	 * Maps a tuple to its second value.
	 *
	 * @param <A> The type of the first value.
	 * @param <B> The type of the second value.
	 */
	public static class SecondTupleItemMapFunction<A, B> implements JSAArrayUtil.MapFunction<JSATuple<A, B>, B> {
		@Override
		public B map(JSATuple<A, B> item) {
			return item.getB();
		}
	}

	/**
	 * Maps a map to the value it holds for one key.
	 */
	public static class MapItemMapFunction implements JSAArrayUtil.MapFunction<Map<String, String>, String> {

		// The key whose value is taken
		private final String mKey;

		/**
		 * @param key The key whose value is taken from each map.
		 */
		public MapItemMapFunction(String key) {
			mKey = key;
		}

		@Override
		public String map(Map<String, String> item) {
			return item.get(mKey);
		}
	}

	/**
	 * Parses decimal strings, for example "42" gives 42. A string that is not a number throws
	 * NumberFormatException.
	 */
	public static class StringToIntegerMapFunction implements JSAArrayUtil.MapFunction<String, Integer> {
		@Override
		public Integer map(String item) {
			return Integer.valueOf(item);
		}
	}

	/**
	 * Parses decimal strings, for example "-36.85" gives -36.85. A string that is not a number
	 * throws NumberFormatException.
	 */
	public static class StringToDoubleMapFunction implements JSAArrayUtil.MapFunction<String, Double> {
		@Override
		public Double map(String item) {
			return Double.valueOf(item);
		}
	}

	/**
	 * Maps any object to its string form, for example 42 gives "42". Null gives "null".
	 */
	public static class ObjectToStringMapFunction implements JSAArrayUtil.MapFunction<Object, String> {
		@Override
		public String map(Object item) {
			return String.valueOf(item);
		}
	}
}
