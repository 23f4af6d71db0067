package nz.co.meldavia.android.animation;

import android.view.View;

/**
 * <p>
 * {@link JSAAnimationController} runs one animation of a view. A {@link Builder} makes a controller
 * for a view each time the view is to be animated.
 */
public abstract class JSAAnimationController {

   /**
    * <p>
    * Makes the controller that animates the given view.
    */
   public interface Builder {
      JSAAnimationController build(View view);
   }

   protected final View mView;

   // JSAAnimationController - Create a controller for the given view...
   protected JSAAnimationController(View view) {
      mView = view;
   }

   // start - Start the animation...
   public abstract void start();

   // isAnimating - Is the animation running?
   public abstract boolean isAnimating();
}
