package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

/**
 * <p>
 * {@link JSAFlexibleCursorAdapter} is a {@link CursorAdapter} that leaves the binding of its rows to a
 * {@link JSAFlexibleRow}, which reads the row from the cursor (moved to the row's position); the item
 * argument is null.
 * <p>
 * The cursor must have an {@code _id} column. It is not requeried by the adapter: the owner (a
 * loader, for example) gives it new cursors with {@link #changeCursor(Cursor)}.
 *
 * @param <S> The type of the items the row binds.
 * @param <T> The type of the row wrapper.
 */
public class JSAFlexibleCursorAdapter<S, T extends JSACustomRowWrapper> extends CursorAdapter implements AbsListView.RecyclerListener {

   private final JSAFlexibleRow<S, T> mRow;
   private final Class<T> mWrapperClass;
   private final int mLayoutResId;

   // JSAFlexibleCursorAdapter - Create an adapter over the given cursor...
   public JSAFlexibleCursorAdapter(JSAFlexibleRow<S, T> row, Class<T> wrapperClass, Context context, Cursor cursor, int layoutResId) {
      super(context, cursor, 0);

      mRow = row;
      mWrapperClass = wrapperClass;
      mLayoutResId = layoutResId;
   }

   // onRowRecycled - The row has been moved to the scrap heap and will be reused for another item.
   protected void onRowRecycled(T wrapper) {
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View row = LayoutInflater.from(context).inflate(mLayoutResId, parent, false);
      JSACustomRowWrapper.createWrapper(mWrapperClass, row);
      return row;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void bindView(View view, Context context, Cursor cursor) {
      mRow.updateRow((T) view.getTag(), cursor, null);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void onMovedToScrapHeap(View view) {
      if(mWrapperClass.isInstance(view.getTag())) {
         onRowRecycled((T) view.getTag());
      }
   }
}
