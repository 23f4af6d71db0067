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
 * {@link JSACustomArrayAdapter} is an {@link ArrayAdapter} whose rows are inflated from one layout and
 * kept with a {@link JSACustomRowWrapper}. Subclasses bind an item to its row in
 * {@link #updateRow(JSACustomRowWrapper, Object)}.
 * <p>
 * The list given to the constructor is held by reference, so a caller may change it and then call
 * {@link #notifyDataSetChanged()}. Set the adapter as the list's recycler listener to have
 * {@link #onRowRecycled(JSACustomRowWrapper)} called for rows moved to the scrap heap.
 *
 * @param <T> The type of the items.
 * @param <W> The type of the row wrapper.
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> implements AbsListView.RecyclerListener {

   private final Class<W> mWrapperClass;
   private final int mLayoutResId;

   // JSACustomArrayAdapter - Create an adapter over the given items...
   public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int layoutResId, List<T> items) {
      super(context, layoutResId, items);

      mWrapperClass = wrapperClass;
      mLayoutResId = layoutResId;
   }

   // updateRow - Bind the item to the row...
   protected abstract void updateRow(W wrapper, T item);

   // onRowRecycled - The row has been moved to the scrap heap and will be reused for another item.
   protected void onRowRecycled(W wrapper) {
   }

   // addAllSupport - Add all the items, notifying once (ArrayAdapter.addAll is API 11).
   public void addAllSupport(Collection<? extends T> items) {
      setNotifyOnChange(false);

      for(T item : items) {
         add(item);
      }

      notifyDataSetChanged();
   }

   @SuppressWarnings("unchecked")
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      W wrapper;

      if(row == null) {
         row = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
         wrapper = JSACustomRowWrapper.createWrapper(mWrapperClass, row);
      }
      else {
         wrapper = (W) row.getTag();
      }

      updateRow(wrapper, getItem(position));

      return row;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void onMovedToScrapHeap(View view) {
      // Only rows built by this adapter carry a wrapper in their tag.
      if(mWrapperClass.isInstance(view.getTag())) {
         onRowRecycled((W) view.getTag());
      }
   }
}
