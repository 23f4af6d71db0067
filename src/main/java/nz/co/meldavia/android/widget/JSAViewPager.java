package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * <p>
 * {@link JSAViewPager} is the library's {@link ViewPager}, for use in layouts.
 */
public class JSAViewPager extends ViewPager {

   // JSAViewPager - Constructor...
   public JSAViewPager(Context context) {
      super(context);
   }

   // JSAViewPager - Constructor (inflated from a layout)...
   public JSAViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
}
