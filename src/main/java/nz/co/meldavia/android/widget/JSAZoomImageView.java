package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * <p>
 * {@link JSAZoomImageView} is an {@link ImageView} whose image can be zoomed with a pinch and moved
 * with a drag. The scale stays within the range given to {@link #setScaleFactor(float, float, float)},
 * and the image is never dragged further than its edges (a side smaller than the view stays
 * centred).
 * <p>
 * A {@link ZoomImageViewListener} is told when a gesture starts and ends, and when the gesture can
 * move the image horizontally or vertically (the image is wider or taller than the view, or a pinch
 * is in progress), so that a parent such as a pager can leave the touches to this view.
 */
public class JSAZoomImageView extends ImageView {

   /**
    * <p>
    * The listener for gestures and size changes of a {@link JSAZoomImageView}.
    */
   public interface ZoomImageViewListener {
      void onIsGestureInProgressChange(boolean value);
      void onIsGestureInProgressHorizontalChange(boolean value);
      void onIsGestureInProgressVerticalChange(boolean value);

      // onSizeChanged - Return true when the listener has set the scale itself; otherwise the view
      // keeps its scale and centres the image again.
      boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight);
   }

   private final Matrix mMatrix = new Matrix();
   private ScaleGestureDetector mScaleGestureDetector;
   private GestureDetector mGestureDetector;
   private ZoomImageViewListener mListener;

   // Until setScaleFactor is called, the image is fitted to the view.
   private boolean mScaleFactorSet;
   private float mScaleFactor = 1.0f;
   private float mMinScaleFactor = 1.0f;
   private float mMaxScaleFactor = 1.0f;

   // The position of the image's top left corner in the view...
   private float mTranslateX;
   private float mTranslateY;

   private boolean mIsGestureInProgress;
   private boolean mIsGestureInProgressHorizontal;
   private boolean mIsGestureInProgressVertical;
   private boolean mIsScaling;

   // JSAZoomImageView - Constructor...
   public JSAZoomImageView(Context context) {
      super(context);
      initialise(context);
   }

   // JSAZoomImageView - Constructor (inflated from a layout)...
   public JSAZoomImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialise(context);
   }

   // initialise - Set up the matrix scaling and the gesture detectors...
   private void initialise(Context context) {
      setScaleType(ScaleType.MATRIX);

      mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override
         public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            updateGestureDirections();
            return true;
         }

         @Override
         public boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
         }

         @Override
         public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
            updateGestureDirections();
         }
      });

      mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(!mIsScaling) {
               pan(-distanceX, -distanceY);
            }
            return true;
         }
      });
   }

   // setListener - Set the listener for gestures and size changes...
   public void setListener(ZoomImageViewListener listener) {
      mListener = listener;
   }

   // getInitialScaleFactor - The scale at which the whole image fits the view (1 while there is no
   // image or the view has no size yet).
   public float getInitialScaleFactor() {
      Drawable drawable = getDrawable();

      if(drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
         return 1.0f;
      }

      return Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
   }

   // setScaleFactor - Set the scale and the range it may be zoomed within; the scale is kept within
   // the range and the image is centred.
   public void setScaleFactor(float scaleFactor, float minScaleFactor, float maxScaleFactor) {
      mScaleFactorSet = true;
      mMinScaleFactor = minScaleFactor;
      mMaxScaleFactor = maxScaleFactor;
      mScaleFactor = Math.max(minScaleFactor, Math.min(maxScaleFactor, scaleFactor));

      centreImage();
   }

   @Override
   public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);

      // The constructor of ImageView may set a drawable before the matrix exists.
      if(mMatrix != null) {
         centreImage();
      }
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);

      if(mListener == null || !mListener.onSizeChanged(width, height, oldWidth, oldHeight)) {
         centreImage();
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      mScaleGestureDetector.onTouchEvent(event);
      mGestureDetector.onTouchEvent(event);

      switch(event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            setGestureInProgress(true);
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            mIsScaling = false;
            setGestureInProgress(false);
            break;
      }

      return true;
   }

   // setGestureInProgress - Tell the listener that a gesture started or ended...
   private void setGestureInProgress(boolean value) {
      if(mIsGestureInProgress != value) {
         mIsGestureInProgress = value;

         if(mListener != null) {
            mListener.onIsGestureInProgressChange(value);
         }
      }

      updateGestureDirections();
   }

   // updateGestureDirections - Tell the listener in which directions the gesture can move the image...
   private void updateGestureDirections() {
      Drawable drawable = getDrawable();
      float scale = getCurrentScaleFactor();
      boolean horizontal = mIsGestureInProgress && (mIsScaling || (drawable != null && drawable.getIntrinsicWidth() * scale > getWidth()));
      boolean vertical = mIsGestureInProgress && (mIsScaling || (drawable != null && drawable.getIntrinsicHeight() * scale > getHeight()));

      if(mIsGestureInProgressHorizontal != horizontal) {
         mIsGestureInProgressHorizontal = horizontal;

         if(mListener != null) {
            mListener.onIsGestureInProgressHorizontalChange(horizontal);
         }
      }

      if(mIsGestureInProgressVertical != vertical) {
         mIsGestureInProgressVertical = vertical;

         if(mListener != null) {
            mListener.onIsGestureInProgressVerticalChange(vertical);
         }
      }
   }

   // getCurrentScaleFactor - The scale in use: the one set, or the fitting scale until one is set.
   private float getCurrentScaleFactor() {
      return mScaleFactorSet ? mScaleFactor : getInitialScaleFactor();
   }

   // zoom - Scale by the given factor about the focus point, within the range...
   private void zoom(float factor, float focusX, float focusY) {
      // Until setScaleFactor gives a range, the image stays fitted to the view.
      if(!mScaleFactorSet) {
         return;
      }

      float oldScaleFactor = getCurrentScaleFactor();
      float newScaleFactor = Math.max(mMinScaleFactor, Math.min(mMaxScaleFactor, oldScaleFactor * factor));

      // The image point under the focus stays under the focus.
      float appliedFactor = newScaleFactor / oldScaleFactor;
      mTranslateX = focusX - (focusX - mTranslateX) * appliedFactor;
      mTranslateY = focusY - (focusY - mTranslateY) * appliedFactor;

      mScaleFactor = newScaleFactor;

      applyMatrix();
   }

   // pan - Move the image by the given distance, within its edges...
   private void pan(float dx, float dy) {
      mTranslateX += dx;
      mTranslateY += dy;

      applyMatrix();
   }

   // centreImage - Place the image in the centre of the view at the current scale...
   private void centreImage() {
      Drawable drawable = getDrawable();

      if(drawable != null) {
         float scale = getCurrentScaleFactor();
         mTranslateX = (getWidth() - drawable.getIntrinsicWidth() * scale) / 2.0f;
         mTranslateY = (getHeight() - drawable.getIntrinsicHeight() * scale) / 2.0f;
      }

      applyMatrix();
   }

   // applyMatrix - Keep the image within its edges and give the view the matrix...
   private void applyMatrix() {
      Drawable drawable = getDrawable();
      float scale = getCurrentScaleFactor();

      if(drawable != null) {
         mTranslateX = limitTranslation(mTranslateX, drawable.getIntrinsicWidth() * scale, getWidth());
         mTranslateY = limitTranslation(mTranslateY, drawable.getIntrinsicHeight() * scale, getHeight());
      }

      mMatrix.setScale(scale, scale);
      mMatrix.postTranslate(mTranslateX, mTranslateY);
      setImageMatrix(mMatrix);
   }

   // limitTranslation - A side smaller than the view is centred; a larger one must cover the view.
   private static float limitTranslation(float translation, float imageSize, float viewSize) {
      if(imageSize <= viewSize) {
         return (viewSize - imageSize) / 2.0f;
      }

      return Math.max(viewSize - imageSize, Math.min(0.0f, translation));
   }
}
