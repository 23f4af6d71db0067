/*
 * Exercises JSAFlexibleArrayAdapter with two row layouts chosen by getItemViewType, a
 * JSAFlexibleRow that binds each item through a Wrapper, and an onRowRecycled hook. A new row gets
 * the layout of its view type and a Wrapper as its tag. Scrap notices reach onRowRecycled only for
 * rows that carry a wrapper. A reused view keeps its wrapper and is bound to the new item. The
 * adapter reads from the list it was given and appends to that same list.
 */
package nz.co.meldavia.android.widget.adapter;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAFlexibleArrayAdapterTest {

   /**
    * The adapter is given Wrapper.class rather than an instance; each Wrapper looks up text1 once
    * in its row, and updateRow uses that field directly.
    */
   public static class Wrapper extends JSACustomRowWrapper {
      final TextView mTextView;

      public Wrapper(View row) {
         super(row);
         mTextView = (TextView) row.findViewById(android.R.id.text1);
      }
   }

   @Test
   public void rowsTakeTheLayoutOfTheirViewTypeAndRecycledRowsKeepTheirWrapper() {
      Context context = RuntimeEnvironment.getApplication();
      // This is a mutable copy, because the test later removes from it and appends to it, and a
      // list from Arrays.asList has a fixed size.
      List<String> items = new ArrayList<String>(Arrays.asList("#Saved", "one", "two"));
      final List<String> recycled = new ArrayList<String>();

      JSAFlexibleRow<String, Wrapper> row = new JSAFlexibleRow<String, Wrapper>() {
         @Override
         public void updateRow(Wrapper wrapper, Cursor cursor, String item) {
            wrapper.mTextView.setText(item);
         }
      };
      // Headings (#...) take the second layout, which alone has text2.
      JSAFlexibleArrayAdapter<String, Wrapper> adapter = new JSAFlexibleArrayAdapter<String, Wrapper>(row, Wrapper.class, context,
            new int[] { android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2 }, items) {
         @Override
         public int getItemViewType(int position) {
            // The type indexes the layout array: 0 is simple_list_item_1 and 1 is
            // simple_list_item_2.
            return getItem(position).startsWith("#") ? 1 : 0;
         }

         @Override
         protected void onRowRecycled(Wrapper wrapper) {
            recycled.add(wrapper.mTextView.getText().toString());
         }
      };
      ListView parent = new ListView(context);

      // The view type count equals the length of the layout array.
      assertEquals(2, adapter.getViewTypeCount());
      View heading = adapter.getView(0, null, parent);
      View listing = adapter.getView(1, null, parent);
      assertNotNull(heading.findViewById(android.R.id.text2));
      assertNull(listing.findViewById(android.R.id.text2));
      // Each row's tag is its wrapper, and updateRow has already put the item's text in it.
      assertEquals("#Saved", ((Wrapper) heading.getTag()).mTextView.getText().toString());
      assertEquals("one", ((Wrapper) listing.getTag()).mTextView.getText().toString());

      // A scrapped row is reported once, then rebound to another item with the same wrapper.
      Wrapper wrapper = (Wrapper) listing.getTag();
      adapter.onMovedToScrapHeap(listing);
      // A plain view with no wrapper tag causes no onRowRecycled call, so recycled holds only
      // "one".
      adapter.onMovedToScrapHeap(new View(context));
      assertEquals(Arrays.asList("one"), recycled);
      // Position 2 is type 0, the same as listing, so the given view is reused rather than
      // inflated again.
      assertSame(listing, adapter.getView(2, listing, parent));
      assertSame(wrapper, listing.getTag());
      assertEquals("two", wrapper.mTextView.getText().toString());

      // The adapter works on the caller's list.
      items.remove(0);
      // The removal from the caller's list shows in getCount once notified, 3 items becoming 2.
      adapter.notifyDataSetChanged();
      assertEquals(2, adapter.getCount());
      // addAllSupport appends to that same list, so items holds the new entries too.
      adapter.addAllSupport(Arrays.asList("three", "four"));
      assertEquals(Arrays.asList("one", "two", "three", "four"), items);
   }
}
