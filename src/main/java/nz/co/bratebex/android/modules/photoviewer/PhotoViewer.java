/*
 * Opens a full-screen image gallery over the app when the visible flag turns true, and closes it
 * when the flag turns false or the view leaves the window. The urls and initIndex values are only
 * read while the gallery is being built, so they must be set before visible becomes true.
 * mIsPresented records whether the gallery is open and is shared by showOrHide and dismiss. Page
 * changes and dismissal go to JS as onChange and onDismiss events addressed by this view's id.
 */
package nz.co.bratebex.android.modules.photoviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewer extends View {
    /**
     * mVisible is the state JS asks for, while mIsPresented is the actual state; showOrHide brings
     * the two into line.
     */
    protected boolean mVisible = false;
    protected List<String> mUrls = new ArrayList<>();
    protected int mInitIndex = 0;
    private boolean mIsPresented = false;
    private StfalconImageViewer<String> mImageViewer;

    public PhotoViewer(Context context) {
        super(context);
    }

    public void setVisible(boolean visible) {
        // Only a change in the flag triggers work, so resending the same value never builds a
        // second gallery.
        if (mVisible != visible) {
            mVisible = visible;
            showOrHide();
        }
    }

    public void setUrls(List<String> urls) {
        mUrls = urls;
    }

    public void setInitIndex(int initIndex) {
        mInitIndex = initIndex;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the gallery so it does not stay on screen once its owning view is gone.
        dismiss();
    }

    public void showOrHide() {
        UiThreadUtil.assertOnUiThread();

        if (!mIsPresented && mVisible) {
            Context context = getContext();
            ReactContext reactContext = (ReactContext) context;
            PhotoViewerOverlay overlayView = new PhotoViewerOverlay(context);
            // The header is 1-based, so a start index of 0 with 5 urls shows "1 of 5".
            overlayView.setHeaderText(mInitIndex, mUrls.size());

            // Each page loads its url with Glide and gets its own spinning placeholder until the
            // image arrives.
            mImageViewer = new StfalconImageViewer.Builder<>(context, mUrls, (imageView, url) -> Glide.with(context).load(url).placeholder(getPlaceholder()).into(imageView))
                    .withBackgroundColor(0xff000000)
                    .withOverlayView(overlayView)
                    .withStartPosition(mInitIndex)
                    .withDismissListener(() -> {
                        reactContext.<RCTEventEmitter>getJSModule(RCTEventEmitter.class)
                                .receiveEvent(getId(), "onDismiss", null);
                    })
                    .withImageChangeListener(index -> {
                        overlayView.setHeaderText(index, mUrls.size());

                        WritableMap event = Arguments.createMap();
                        event.putInt("index", index);
                        reactContext.<RCTEventEmitter>getJSModule(RCTEventEmitter.class)
                                .receiveEvent(getId(), "onChange", event);
                    })
                    .build();

            // The close button goes through dismiss so that mIsPresented is cleared along with
            // closing the gallery.
            overlayView.setOnDismissClick(view -> dismiss());

            mImageViewer.show(true);
            mIsPresented = true;
        }

        // This branch and the one above need opposite values of mVisible, so only one of them can
        // run in a single call.
        if (mIsPresented && !mVisible) {
            dismiss();
        }
    }

    private void dismiss() {
        UiThreadUtil.assertOnUiThread();

        // The guard makes a repeated dismiss, or one before the first show, do nothing, because
        // mImageViewer is null until a gallery has been built.
        if (mIsPresented) {
            mImageViewer.close();
            mIsPresented = false;
        }
    }

    /**
     * Each call returns a new drawable, already started so that it spins while an image loads.
     */
    private CircularProgressDrawable getPlaceholder() {
        CircularProgressDrawable placeholder = new CircularProgressDrawable(getContext());
        placeholder.setStyle(CircularProgressDrawable.DEFAULT);
        placeholder.setColorSchemeColors(Color.WHITE);
        placeholder.start();

        return placeholder;
    }
}
