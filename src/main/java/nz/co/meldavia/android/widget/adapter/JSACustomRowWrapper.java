package nz.co.meldavia.android.widget.adapter;

import android.view.View;

/**
 * <p>
 * {@link JSACustomRowWrapper} holds a list row's view so that subclasses can look up the row's child
 * views once and keep them for every later bind of that row (the view-holder pattern).
 * <p>
 * Adapters build wrappers by reflection through a public {@code (View)} constructor, so every
 * subclass must declare one.
 */
public class JSACustomRowWrapper {

   private final View mRow;

   // JSACustomRowWrapper - Wrap the given row view...
   public JSACustomRowWrapper(View row) {
      mRow = row;
   }

   // getRow - The wrapped row view...
   public View getRow() {
      return mRow;
   }

   // createWrapper - Build a wrapper of the given class around the row through its public (View)
   // constructor, and keep it in the row's tag so a recycled row finds it again.
   static <W extends JSACustomRowWrapper> W createWrapper(Class<W> wrapperClass, View row) {
      try {
         W wrapper = wrapperClass.getConstructor(View.class).newInstance(row);
         row.setTag(wrapper);
         return wrapper;
      } catch (Exception e) {
         throw new IllegalStateException("row wrapper " + wrapperClass.getName() + " could not be created", e);
      }
   }
}
