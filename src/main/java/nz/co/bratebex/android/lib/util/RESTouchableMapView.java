package nz.co.bratebex.android.lib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * A {@link MapView} that keeps track of whether it is being touched.
 */
public class RESTouchableMapView extends MapView {

    // the event handler
    private OnTouchedChangeListener mListener;

    // the touched flag
    private boolean mTouched;

    /**
     * A callback container for notifying touch changed events.
     */
    public interface OnTouchedChangeListener {
        public void onTouchedChange(boolean touched);
    }

    public RESTouchableMapView(Context context) {
        super(context);
    }

    public RESTouchableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RESTouchableMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RESTouchableMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * Add or remove a touch changed event handler.
     *
     * @param listener The handler, or {@code null} to remove it.
     */
    public void setOnTouchedChangeListener(OnTouchedChangeListener listener) {
        // Replaces any earlier listener, as only one is kept.
        mListener = listener;
    }

    /**
     * Determine if the map is being touched.
     *
     * @return {@code true} if the map is being touched, {@code false} otherwise.
     */
    public boolean isTouched() {

        return mTouched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only down, up and cancel change the flag. All other actions leave it as it is.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The listener is told only when the state changes, so a second down while touched
                // reports nothing.
                if (!mTouched) {
                    mTouched = true;
                    if (mListener != null) {
                        mListener.onTouchedChange(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouched) {
                    mTouched = false;
                    if (mListener != null) {
                        mListener.onTouchedChange(false);
                    }
                }
                break;
        }
        // Every event still reaches the map, so its own gestures keep working and its result is
        // returned.
        return super.dispatchTouchEvent(ev);
    }
}
