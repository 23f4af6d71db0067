package nz.co.meldavia.android.widget.adapter;

import android.database.Cursor;

/**
 * <p>
 * {@link JSAFlexibleRow} binds one item to a row. {@link JSAFlexibleArrayAdapter} and
 * {@link JSAFlexibleCursorAdapter} delegate the binding of every row to it.
 *
 * @param <S> The type of the adapter's items.
 * @param <T> The type of the row wrapper.
 */
public interface JSAFlexibleRow<S, T extends JSACustomRowWrapper> {

   // updateRow - Bind a row. An array adapter passes a null cursor; a cursor adapter passes the
   // cursor moved to the row and a null item.
   void updateRow(T wrapper, Cursor cursor, S item);
}
