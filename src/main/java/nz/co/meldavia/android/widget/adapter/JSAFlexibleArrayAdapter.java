package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * {@link JSAFlexibleArrayAdapter} is an {@link ArrayAdapter} that leaves the binding of its rows to a
 * {@link JSAFlexibleRow}, so that one row implementation can serve an array adapter and a cursor
 * adapter alike.
 * <p>
 * It may be given one layout per view type: the layout at index n is inflated for the items whose
 * {@link #getItemViewType(int)} is n, and {@link #getViewTypeCount()} is the number of layouts.
 * The list given to the constructor is held by reference.
 *
 * @param <S> The type of the items.
 * @param <T> The type of the row wrapper.
 */
public class JSAFlexibleArrayAdapter<S, T extends JSACustomRowWrapper> extends ArrayAdapter<S> implements AbsListView.RecyclerListener {

   private final JSAFlexibleRow<S, T> mRow;
   private final Class<T> mWrapperClass;
   private final int[] mLayoutResIds;

   // JSAFlexibleArrayAdapter - Create an adapter whose rows all use one layout...
   public JSAFlexibleArrayAdapter(JSAFlexibleRow<S, T> row, Class<T> wrapperClass, Context context, int layoutResId, List<S> items) {
      this(row, wrapperClass, context, new int[] { layoutResId }, items);
   }

   // JSAFlexibleArrayAdapter - Create an adapter with one layout per view type...
   public JSAFlexibleArrayAdapter(JSAFlexibleRow<S, T> row, Class<T> wrapperClass, Context context, int[] layoutResIds, List<S> items) {
      super(context, layoutResIds[0], items);

      mRow = row;
      mWrapperClass = wrapperClass;
      mLayoutResIds = layoutResIds;
   }

   // onRowRecycled - The row has been moved to the scrap heap and will be reused for another item.
   protected void onRowRecycled(T wrapper) {
   }

   // addAllSupport - Add all the items, notifying once (ArrayAdapter.addAll is API 11).
   public void addAllSupport(Collection<? extends S> items) {
      setNotifyOnChange(false);

      for(S item : items) {
         add(item);
      }

      notifyDataSetChanged();
   }

   @Override
   public int getViewTypeCount() {
      return mLayoutResIds.length;
   }

   @SuppressWarnings("unchecked")
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      T wrapper;

      // The list only hands back a scrap row of the same view type, so a given row keeps its
      // layout.
      if(row == null) {
         row = LayoutInflater.from(getContext()).inflate(mLayoutResIds[getItemViewType(position)], parent, false);
         wrapper = JSACustomRowWrapper.createWrapper(mWrapperClass, row);
      }
      else {
         wrapper = (T) row.getTag();
      }

      mRow.updateRow(wrapper, null, getItem(position));

      return row;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void onMovedToScrapHeap(View view) {
      // Only rows built by this adapter carry a wrapper in their tag (a wrapping adapter may
      // forward its own rows too).
      if(mWrapperClass.isInstance(view.getTag())) {
         onRowRecycled((T) view.getTag());
      }
   }
}
