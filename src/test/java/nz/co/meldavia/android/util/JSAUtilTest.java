/*
 * Checks, under Robolectric, the helpers that jobs rest on. JSAPreferenceUtil writes typed values
 * and either keeps or overwrites keys already stored, and hands back a snapshot of the keys.
 * JSADimensionUtil converts dips and reports the display size under a fixed xhdpi configuration.
 * JSAResourceUtil reads named arrays from XML resources and answers null for a missing raw
 * resource. JSABitmapUtil's crop and end tiling are checked pixel by pixel. Each test builds its
 * own input, so the tests share no state and can run in any order.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Rules of the util classes that jobs rest on: preference writing, display dimensions, the
 * pick lists read from XML resources, raw resources, and the bitmap crop and widening used for listing images and ad banners.
 */
@RunWith(RobolectricTestRunner.class)
public class JSAUtilTest {

	/**
	 * The third argument of writePreferences decides overwriting: with false, "count" stays at the
	 * stored 1 while the four new keys are added; with true, it becomes 2. The five values are of
	 * five types, and each is read back through its own typed getter.
	 */
	@Test
	public void writePreferencesKeepsOrOverwritesAndKeysAreASnapshot() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication()
				.getSharedPreferences("test", Context.MODE_PRIVATE);
		// commit writes synchronously, so the stored 1 is already present when writePreferences
		// runs.
		preferences.edit().putInt("count", 1).commit();

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("count", 2);
		values.put("flag", Boolean.TRUE);
		values.put("ratio", 1.5F);
		values.put("time", 5L);
		values.put("name", "x");

		JSAPreferenceUtil.writePreferences(preferences, values, false);
		assertEquals(1, preferences.getInt("count", 0));
		assertTrue(preferences.getBoolean("flag", false));
		assertEquals(1.5F, preferences.getFloat("ratio", 0F), 0F);
		assertEquals(5L, preferences.getLong("time", 0L));
		assertEquals("x", preferences.getString("name", null));

		JSAPreferenceUtil.writePreferences(preferences, values, true);
		assertEquals(2, preferences.getInt("count", 0));

		// The keys are taken before "name" is removed, yet the collection still has "name"
		// afterwards, so it does not follow later edits.
		Collection<String> keys = JSAPreferenceUtil.getPreferenceKeys(preferences);
		preferences.edit().remove("name").commit();
		// Five keys: count, flag, ratio, time and name.
		assertEquals(5, keys.size());
		assertTrue(keys.contains("name"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void dimensionsAreDisplayPixelsAndResourcesAreReadByName() {
		Context context = RuntimeEnvironment.getApplication();
		Resources resources = context.getResources();

		// xhdpi is 2 pixels per dip, so 50 dips are 100 pixels, and the 360x640 dip display is
		// 720x1280 pixels.
		assertEquals(100, JSADimensionUtil.getPixelsForDips(50.0F, context));
		JSATuple<Integer, Integer> dimensions = JSADimensionUtil.getDefaultDisplayDimensions(context);
		// Tuple A is the width and B the height, agreeing with the single getters.
		assertEquals(JSADimensionUtil.getDefaultDisplayWidth(context), dimensions.getA().intValue());
		assertEquals(JSADimensionUtil.getDefaultDisplayHeight(context), dimensions.getB().intValue());
		assertEquals(720, dimensions.getA().intValue());
		assertEquals(1280, dimensions.getB().intValue());

		// The named array is chosen among several, and @string references are resolved
		List<JSATuple<String, String>> prices = JSAResourceUtil.parseStringTupleArray(resources, R.xml.internal_arrays, "prices_to_for_sale");
		// In each tuple, A is the shown title and B the value; later rows are checked by value
		// only.
		assertEquals(resources.getString(R.string.any), prices.get(0).getA());
		assertEquals("0", prices.get(0).getB());
		assertEquals("200000", prices.get(1).getB());
		// The map form keys each entry's attributes by name, here "title" and "value".
		List<Map<String, String>> frequencies = JSAResourceUtil.parseStringMapArray(resources, R.xml.arrays, "mortgage_payment_frequency");
		assertEquals("Monthly", frequencies.get(0).get("title"));
		assertEquals("12", frequencies.get(0).get("value"));

		// Id 0 names no resource, and the call answers null instead of throwing.
		assertNull(JSAResourceUtil.getRawResource(context, 0));
	}

	/**
	 * Native graphics mode makes eraseColor, setPixel and getPixel work on real pixels.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cropKeepsTheCentreAndTilingRepeatsTheEnds() {
		// Red bands of 125 rows above and below a blue middle: the 4:3 crop keeps only blue
		Bitmap square = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.RED);
		// Stepping x by 999 paints only columns 0 and 999, which are enough to check the two
		// corners of the crop.
		for(int y = 125; y < 875; y++) {
			for(int x = 0; x < 1000; x += 999) {
				square.setPixel(x, y, Color.BLUE);
			}
		}
		// 4:3 at width 1000 is height 750, so (1000 - 750) / 2 = 125 rows are cut at the top and
		// at the bottom. Crop row 0 is source row 125 and crop row 749 is source row 874, both
		// blue.
		Bitmap cropped = JSABitmapUtil.cropBitmapToRatio(square, 4, 3);
		assertEquals(1000, cropped.getWidth());
		assertEquals(750, cropped.getHeight());
		assertEquals(Color.BLUE, cropped.getPixel(0, 0));
		assertEquals(Color.BLUE, cropped.getPixel(999, 749));

		// Columns red, green, green, blue widened to 10: red out to the left, blue to the right
		Bitmap banner = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		banner.eraseColor(Color.GREEN);
		for(int y = 0; y < 2; y++) {
			banner.setPixel(0, y, Color.RED);
			banner.setPixel(3, y, Color.BLUE);
		}
		// Widening 4 columns to 10 adds 6, and each side gets 3 copies of its edge column: 1 + 3
		// red, 2 green, 1 + 3 blue.
		Bitmap wide = JSABitmapUtil.tileBitmapEnds(banner, 10);
		assertEquals(10, wide.getWidth());
		assertEquals(2, wide.getHeight());
		int[] expected = { Color.RED, Color.RED, Color.RED, Color.RED, Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE };
		for(int x = 0; x < 10; x++) {
			assertEquals("column " + x, expected[x], wide.getPixel(x, 1));
		}
		// A bitmap that is already the target width comes back as the same object, not a copy.
		assertTrue(JSABitmapUtil.tileBitmapEnds(wide, 10) == wide);
	}
}
