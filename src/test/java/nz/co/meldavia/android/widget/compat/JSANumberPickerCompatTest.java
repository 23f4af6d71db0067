/*
 * Checks that JSANumberPickerCompat takes its index range from setDisplayedValues, from 0 to
 * length - 1. With wrapping off, setValue clamps into that range. Shrinking the values brings the
 * current value back within range.
 */
package nz.co.meldavia.android.widget.compat;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSANumberPickerCompatTest {

   @Test
   public void displayedValuesSetTheRangeOfIndices() {
      JSANumberPickerCompat picker = new JSANumberPickerCompat(RuntimeEnvironment.getApplication(), null);
      String[] prices = { "Any", "$100k", "$200k", "$300k" };

      // Four values give indices 0 to 3.
      picker.setDisplayedValues(prices);
      picker.setWrapSelectorWheel(false);
      assertArrayEquals(prices, picker.getDisplayedValues());
      assertEquals(0, picker.getMinValue());
      assertEquals(3, picker.getMaxValue());
      assertEquals(0, picker.getScrollState());

      // Without wrapping, values stop at the ends.
      picker.setValue(7);
      assertEquals(3, picker.getValue());
      picker.setValue(-2);
      assertEquals(0, picker.getValue());

      // Fewer values shrink the range and bring the value within it.
      picker.setValue(3);
      // With two values the maximum is 1, and the current 3 is pulled down to 1.
      picker.setDisplayedValues(new String[] { "Any", "50m2" });
      assertEquals(1, picker.getMaxValue());
      assertEquals(1, picker.getValue());
   }
}
