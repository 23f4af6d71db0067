/*
 * Drives JSAZoomImageView with a 400x200 bitmap in a 100x100 view and reads the image matrix after
 * each step. It checks the fit scale, the clamping of setScaleFactor to its minimum and maximum
 * with re-centring, the stops on drag translation, and the order of the direction callbacks. In
 * this test, the listener's onSizeChanged is the only place that sets the first scale range. The
 * listener and the bitmap are therefore set before layout.
 */
package nz.co.meldavia.android.widget;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAZoomImageViewTest {

   /**
    * Copies out the nine matrix entries: MSCALE_X is the scale, and MTRANS_X and MTRANS_Y place
    * the image's top-left corner in view pixels.
    */
   private static float[] matrixValues(JSAZoomImageView view) {
      float[] values = new float[9];
      view.getImageMatrix().getValues(values);
      return values;
   }

   /**
    * Builds a one-pointer event whose down time and event time are both now, and passes it
    * straight to onTouchEvent. obtain takes the event from a pool, so it is recycled after use.
    */
   private static void touch(JSAZoomImageView view, int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
      view.onTouchEvent(event);
      event.recycle();
   }

   @Test
   public void scaleStaysWithinItsRangeAndDragsStopAtTheImageEdges() {
      final JSAZoomImageView view = new JSAZoomImageView(RuntimeEnvironment.getApplication());
      final List<String> events = new ArrayList<String>();
      // Only the horizontal and vertical callbacks are recorded; the overall progress callback is
      // ignored.
      view.setListener(new JSAZoomImageView.ZoomImageViewListener() {
         @Override
         public void onIsGestureInProgressChange(boolean value) {
         }

         @Override
         public void onIsGestureInProgressHorizontalChange(boolean value) {
            events.add("horizontal " + value);
         }

         @Override
         public void onIsGestureInProgressVerticalChange(boolean value) {
            events.add("vertical " + value);
         }

         @Override
         public boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The current and minimum scale are set to the fit scale and the maximum to three
            // times that: 0.25 to 0.75 here.
            view.setScaleFactor(view.getInitialScaleFactor(), view.getInitialScaleFactor(), view.getInitialScaleFactor() * 3.0f);
            return true;
         }
      });
      // The fit scale is the smaller of 100 / 400 = 0.25 and 100 / 200 = 0.5.
      view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
      view.layout(0, 0, 100, 100);

      // The image fits the view: 400x200 at 0.25 is 100x50, centred vertically.
      assertEquals(0.25f, view.getInitialScaleFactor(), 0.0001f);
      // At 0.25 the image is 50 pixels tall, so it sits at (100 - 50) / 2 = 25.
      float[] values = matrixValues(view);
      assertEquals(0.25f, values[Matrix.MSCALE_X], 0.0001f);
      assertEquals(0.0f, values[Matrix.MTRANS_X], 0.0001f);
      assertEquals(25.0f, values[Matrix.MTRANS_Y], 0.0001f);

      // Above the maximum: 0.75 (300x150), centred.
      view.setScaleFactor(5.0f, 0.25f, 0.75f);
      values = matrixValues(view);
      assertEquals(0.75f, values[Matrix.MSCALE_X], 0.0001f);
      // At 0.75 the image is 300 wide, giving (100 - 300) / 2 = -100, and 150 tall, giving (100 -
      // 150) / 2 = -25.
      assertEquals(-100.0f, values[Matrix.MTRANS_X], 0.0001f);
      assertEquals(-25.0f, values[Matrix.MTRANS_Y], 0.0001f);

      // A drag far to the right stops at the left edge; the image is wider and taller than the view,
      // so the gesture holds both directions until it ends.
      touch(view, MotionEvent.ACTION_DOWN, 10, 50);
      touch(view, MotionEvent.ACTION_MOVE, 60, 50);
      // Moving 50 pixels right takes the offset from -100 to -50.
      assertEquals(-50.0f, matrixValues(view)[Matrix.MTRANS_X], 0.0001f);
      touch(view, MotionEvent.ACTION_MOVE, 200, 50);
      // A further 140 pixels would give 90, but the offset stops at 0, where the image's left edge
      // meets the view's.
      assertEquals(0.0f, matrixValues(view)[Matrix.MTRANS_X], 0.0001f);
      touch(view, MotionEvent.ACTION_UP, 200, 50);
      // Each direction is reported once at the start and once at the end, horizontal before
      // vertical both times.
      assertEquals(Arrays.asList("horizontal true", "vertical true", "horizontal false", "vertical false"), events);

      // Below the minimum: 0.25 again.
      view.setScaleFactor(0.1f, 0.25f, 0.75f);
      // 0.1 is below the minimum, so the scale stays at 0.25.
      assertEquals(0.25f, matrixValues(view)[Matrix.MSCALE_X], 0.0001f);
   }
}
