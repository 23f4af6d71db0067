package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * The list rules the jobs rest on: filtering and mapping keep order and give new mutable lists,
 * the open homes and My Property merge takes unions by equals or by a proxy, and find gives the
 * first match.
 */
public class JSAArrayUtilTest {

	// Equal by id alone; compareTo calls every pair equal, as open homes sharing a start time do
	private static class Item implements Comparable<Item> {
		final Integer mId;
		final int mCategory;

		Item(Integer id, int category) {
			mId = id;
			mCategory = category;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Item && JSAObjectUtil.equals(((Item) o).mId, mId);
		}

		@Override
		public int hashCode() {
			return JSAHashUtil.safeHashCode(mId);
		}

		@Override
		public int compareTo(Item other) {
			return 0;
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void filterAndMapKeepOrderAndGiveNewMutableLists() {
		List<String> kept = JSAArrayUtil.filter(new String[] { "b", null, "a", null }, new JSAFilterUtil.NonNullFilterFunction());
		assertEquals(Arrays.asList("b", "a"), kept);
		kept.add("c");

		List<String> source = new ArrayList<String>(Arrays.asList("x", "yy", "z"));
		List<String> shortOnes = JSAArrayUtil.filter(source, new JSAArrayUtil.FilterFunction<String>() {
			@Override
			public boolean filter(String item) {
				return item.length() == 1;
			}
		});
		source.removeAll(shortOnes);
		assertEquals(Arrays.asList("x", "z"), shortOnes);
		assertEquals(Arrays.asList("yy"), source);

		List<JSATuple<String, String>> prices = Arrays.asList(new JSATuple<String, String>("Any", "0"),
				new JSATuple<String, String>("$200k", "200000"));
		List<String> titles = JSAArrayUtil.map(prices, new JSAFilterUtil.FirstTupleItemMapFunction());
		titles.add(0, "None");
		assertEquals(Arrays.asList("None", "Any", "$200k"), titles);
		List<String> values = JSAArrayUtil.map(prices, new JSAFilterUtil.SecondTupleItemMapFunction());
		assertEquals(Arrays.asList(0, 200000), JSAArrayUtil.map(values, new JSAFilterUtil.StringToIntegerMapFunction()));
		assertEquals(Arrays.asList("7", "3"), JSAArrayUtil.map(new Integer[] { 7, 3 }, new JSAFilterUtil.ObjectToStringMapFunction()));
		assertNull(JSAArrayUtil.map((List<String>) null, new JSAFilterUtil.StringToDoubleMapFunction()));
	}

	@Test
	public void unionMergesByEqualsOrByProxyAndFindGivesTheFirstMatch() {
		Item server1 = new Item(1, 5);
		Item server2 = new Item(2, 5);
		Item device1 = new Item(1, 6);
		Item device3 = new Item(3, 6);

		// By equals: id 1 is merged, the server's copy kept; compareTo is not used
		List<Item> merged = new ArrayList<Item>(JSAArrayUtil.union(Arrays.asList(server1, server2), Arrays.asList(device1, device3)));
		assertEquals(3, merged.size());
		assertSame(server1, merged.get(0));
		assertSame(device3, merged.get(2));

		// By proxy: same category and same non-null id; two null ids never match
		JSAMapUtil.ProxyHashFunction<Item> byCategoryAndId = new JSAMapUtil.ProxyHashFunction<Item>() {
			public int hashCode(Item item) {
				return item.mCategory;
			}

			public boolean equals(Item a, Item b) {
				return a.mCategory == b.mCategory && a.mId != null && a.mId.equals(b.mId);
			}
		};
		Item deviceNew1 = new Item(null, 5);
		Item deviceNew2 = new Item(null, 5);
		Collection<Item> proxied = JSAArrayUtil.union(Arrays.asList(device1, deviceNew1, deviceNew2),
				Arrays.asList(new Item(1, 6), server2), byCategoryAndId);
		assertEquals(Arrays.asList(device1, deviceNew1, deviceNew2, server2), new ArrayList<Item>(proxied));
		assertSame(device1, proxied.iterator().next());

		// Null items reach the function; no match gives null
		JSAArrayUtil.FindFunction<Item> category6 = new JSAArrayUtil.FindFunction<Item>() {
			@Override
			public boolean matches(Item item) {
				return item != null && item.mCategory == 6;
			}
		};
		assertSame(device1, JSAArrayUtil.find(Arrays.asList(null, server2, device1, device3), category6));
		assertNull(JSAArrayUtil.find(Arrays.asList(server1, server2), category6));
	}
}
