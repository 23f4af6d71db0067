package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nz.co.meldavia.android.animation.JSAAnimationController;

/**
 * <p>
 * {@link JSAAnimatingFrameLayout} is a {@link FrameLayout} that animates itself in place with
 * controllers made by the {@link JSAAnimationController.Builder} it is given.
 */
public class JSAAnimatingFrameLayout extends FrameLayout {

   private JSAAnimationController.Builder mAnimationControllerBuilder;
   private JSAAnimationController mAnimationController;

   // JSAAnimatingFrameLayout - Constructor...
   public JSAAnimatingFrameLayout(Context context) {
      super(context);
   }

   // JSAAnimatingFrameLayout - Constructor (inflated from a layout)...
   public JSAAnimatingFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   // setAnimationControllerBuilder - Set the builder of the animations...
   public void setAnimationControllerBuilder(JSAAnimationController.Builder animationControllerBuilder) {
      mAnimationControllerBuilder = animationControllerBuilder;
   }

   // animateInPlace - Start a new animation of this layout with a controller from the builder.
   public void animateInPlace() {
      mAnimationController = mAnimationControllerBuilder.build(this);
      mAnimationController.start();
   }

   // isAnimating - Is an animation of this layout running?
   public boolean isAnimating() {
      return mAnimationController != null && mAnimationController.isAnimating();
   }
}
