/*
 * Header laid over the gallery that shows an "n of m" counter and a dismiss button, inflated from
 * a layout resource. In portrait, top padding keeps the header below the status bar on screens
 * without a display cutout. In landscape it uses no padding. That padding is worked out once
 * during construction from the current activity's window insets, then reapplied whenever the
 * configuration changes. The context passed in must be a ReactContext.
 */
package nz.co.bratebex.android.modules.photoviewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.react.bridge.ReactContext;

import java.util.Locale;

import nz.co.bratebex.android.R;

public class PhotoViewerOverlay extends RelativeLayout {
    private static final String TAG = "PhotoViewerOverlay";

    private View mOverlayView;
    private TextView mHeaderText;
    private ImageButton mDismissButton;
    private ReactContext mReactContext;
    private int mPaddingTop = 0;

    public PhotoViewerOverlay(Context context) {
        super(context);

        // The cast throws if the context is not a ReactContext, and it must happen before init,
        // because getPaddingTopForOverlay reads mReactContext.
        mReactContext = (ReactContext) context;

        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skips the padding update if the layout has not been inflated yet.
        if (mOverlayView == null) return;

        // The stored padding is reused and not recomputed, so insets that change after
        // construction are not picked up.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOverlayView.setPadding(0, 0, 0, 0);
        } else {
            mOverlayView.setPadding(0, mPaddingTop, 0, 0);
        }
    }

    private void init() {
        // Because this view is passed as the root, the layout is attached to it and inflate
        // returns this overlay itself, so the padding below is set on the overlay.
        mOverlayView = LayoutInflater.from(getContext()).inflate(R.layout.photoviewer_overlay, this);
        setBackgroundColor(Color.TRANSPARENT);

        mHeaderText = mOverlayView.findViewById(R.id.headerText);
        mDismissButton = mOverlayView.findViewById(R.id.dismissButton);

        try {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/EuclidCircularB-Medium.otf");
            mHeaderText.setTypeface(font);
        } catch (Exception e) {
            // When the font asset cannot be loaded, the header keeps its default typeface.
            Log.e(TAG, "App font not found", e);
        }

        mPaddingTop = getPaddingTopForOverlay();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mOverlayView.setPadding(0, landscape ? 0 : mPaddingTop, 0, 0);
    }

    private int getPaddingTopForOverlay() {
        Activity currentActivity = mReactContext.getCurrentActivity();
        // Returns 0 when there is no current activity or no insets, for example before the window
        // is attached.
        if (currentActivity == null) return 0;

        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(currentActivity.getWindow().getDecorView());
        if (windowInsetsCompat == null) return 0;

        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());

        if (insets.top > 0) {
            // Phone has a cutout, no need for padding
            return 0;
        }

        // Ignoring visibility gives the status bar height even when the bar is currently hidden.
        return windowInsetsCompat.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top;
    }

    public void setOnDismissClick(OnClickListener dismissListener) {
        mDismissButton.setOnClickListener(dismissListener);
    }

    public void setHeaderText(int index, int size) {
        // Shows the 0-based index as 1-based, with digits formatted for the device locale.
        mHeaderText.setText(String.format(Locale.getDefault(), "%d of %d", index + 1, size));
    }
}
