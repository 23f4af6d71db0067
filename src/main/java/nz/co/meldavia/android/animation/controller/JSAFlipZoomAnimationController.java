package nz.co.meldavia.android.animation.controller;

import android.animation.ValueAnimator;
import android.view.View;

import nz.co.meldavia.android.animation.JSAAnimationController;

/**
 * <p>
 * {@link JSAFlipZoomAnimationController} flips a view in place: the view turns half a revolution
 * while it shrinks to the given scale, and from the half-way point (where it is seen edge on, so its
 * content can change unseen) it turns back to face the front as it grows to its full size.
 */
public class JSAFlipZoomAnimationController extends JSAAnimationController {

   /**
    * <p>
    * Builds {@link JSAFlipZoomAnimationController}s with the given duration, the horizontal and
    * vertical scale at the half-way point, and the axis of the turn.
    */
   public static class DetailedBuilder implements JSAAnimationController.Builder {

      private final long mDurationMs;
      private final float mScaleX;
      private final float mScaleY;
      private final boolean mFlipHorizontally;

      // DetailedBuilder - A builder for flips of the given duration; flipHorizontally turns the view
      // about its vertical axis, otherwise about its horizontal axis.
      public DetailedBuilder(long durationMs, float scaleX, float scaleY, boolean flipHorizontally) {
         mDurationMs = durationMs;
         mScaleX = scaleX;
         mScaleY = scaleY;
         mFlipHorizontally = flipHorizontally;
      }

      @Override
      public JSAAnimationController build(View view) {
         return new JSAFlipZoomAnimationController(view, mDurationMs, mScaleX, mScaleY, mFlipHorizontally);
      }
   }

   private final ValueAnimator mAnimator;

   // JSAFlipZoomAnimationController - Create the flip of the given view...
   protected JSAFlipZoomAnimationController(final View view, long durationMs, final float scaleX, final float scaleY, final boolean flipHorizontally) {
      super(view);

      mAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
      mAnimator.setDuration(durationMs);
      mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (Float) animation.getAnimatedValue();

            // 0 to 90 degrees in the first half, then -90 to 0 degrees, so the view ends facing
            // the front. The zoom is 0 at both ends and 1 at the half-way point.
            float rotation = (fraction < 0.5f) ? 180.0f * fraction : 180.0f * fraction - 180.0f;
            float zoom = 1.0f - Math.abs(2.0f * fraction - 1.0f);

            if(flipHorizontally) {
               view.setRotationY(rotation);
            }
            else {
               view.setRotationX(rotation);
            }

            view.setScaleX(1.0f - (1.0f - scaleX) * zoom);
            view.setScaleY(1.0f - (1.0f - scaleY) * zoom);
         }
      });
   }

   @Override
   public void start() {
      mAnimator.start();
   }

   @Override
   public boolean isAnimating() {
      return mAnimator.isStarted();
   }
}
