package nz.co.meldavia.android.widget.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * <p>
 * {@link JSANumberPickerCompat} is a number picker whose listeners receive the picker itself and
 * whose scroll state can be read with {@link #getScrollState()}.
 * <p>
 * The picker is usually given display values only: {@link #setDisplayedValues(String[])} makes its
 * range the indices of those values, so the value is the index of the entry shown.
 */
public class JSANumberPickerCompat extends NumberPicker {

   /**
    * <p>
    * Called when the value changes through the user.
    */
   public interface OnValueChangeListener {
      void onValueChange(JSANumberPickerCompat picker, int oldVal, int newVal);
   }

   /**
    * <p>
    * Called when the scroll state changes; 0 ({@link NumberPicker.OnScrollListener#SCROLL_STATE_IDLE})
    * means the wheel is still.
    */
   public interface OnScrollListener {
      void onScrollStateChange(JSANumberPickerCompat picker, int scrollState);
   }

   private int mScrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
   private OnValueChangeListener mOnValueChangeListener;
   private OnScrollListener mOnScrollListener;

   // JSANumberPickerCompat - Constructor...
   public JSANumberPickerCompat(Context context) {
      super(context);
      initialise();
   }

   // JSANumberPickerCompat - Constructor (inflated from a layout)...
   public JSANumberPickerCompat(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialise();
   }

   // initialise - Forward the picker's own events to this picker's listeners...
   private void initialise() {
      super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
         @Override
         public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if(mOnValueChangeListener != null) {
               mOnValueChangeListener.onValueChange(JSANumberPickerCompat.this, oldVal, newVal);
            }
         }
      });

      super.setOnScrollListener(new NumberPicker.OnScrollListener() {
         @Override
         public void onScrollStateChange(NumberPicker view, int scrollState) {
            // The state is kept before the listener runs, so a listener reading either picker's
            // state sees the new one.
            mScrollState = scrollState;

            if(mOnScrollListener != null) {
               mOnScrollListener.onScrollStateChange(JSANumberPickerCompat.this, scrollState);
            }
         }
      });
   }

   // setDisplayedValues - Show the given values; the range becomes 0 to length - 1.
   @Override
   public void setDisplayedValues(String[] displayedValues) {
      // The old values are dropped first: the picker reads them by index while the range changes.
      super.setDisplayedValues(null);
      super.setMinValue(0);
      super.setMaxValue(displayedValues.length - 1);
      super.setDisplayedValues(displayedValues);
   }

   // getScrollState - The current scroll state (0 when idle)...
   public int getScrollState() {
      return mScrollState;
   }

   // setOnValueChangedListener - Set the listener for value changes...
   public void setOnValueChangedListener(OnValueChangeListener onValueChangeListener) {
      mOnValueChangeListener = onValueChangeListener;
   }

   // setOnScrollListener - Set the listener for scroll state changes...
   public void setOnScrollListener(OnScrollListener onScrollListener) {
      mOnScrollListener = onScrollListener;
   }
}
