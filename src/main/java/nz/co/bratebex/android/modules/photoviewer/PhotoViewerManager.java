/*
 * Registers PhotoViewer with React Native under the name "PhotoViewer" and maps the visible, urls
 * and initIndex props onto the view's setters. It also declares the view's native onDismiss and
 * onChange events as bubbling events, which JS receives as onViewerDismiss and onIndexChange.
 */
package nz.co.bratebex.android.modules.photoviewer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class PhotoViewerManager extends SimpleViewManager<PhotoViewer> {
    public static final String REACT_CLASS = "PhotoViewer";

    @ReactProp(name = "visible")
    public void setVisible(PhotoViewer photoViewer, boolean visible) {
        photoViewer.setVisible(visible);
    }


    @ReactProp(name = "urls")
    public void setUrls(PhotoViewer photoViewer, ReadableArray urls) {
        // The view treats each entry of the converted list as an image URL string.
        photoViewer.setUrls(Arguments.toList(urls));
    }

    @ReactProp(name = "initIndex")
    public void setInitIndex(PhotoViewer photoViewer, double initIndex) {
        // JS numbers arrive as double, and intValue truncates toward zero, so 2.7 becomes 2.
        photoViewer.setInitIndex(((Double) initIndex).intValue());
    }

    @ReactProp(name = "maxZoomScale")
    public void setMaxZoomScale(PhotoViewer photoViewer, double maxZoomScale) {
        // Accepted but not applied
    }

    @Override
    protected PhotoViewer createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PhotoViewer(reactContext);
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Each native event name maps to the JS prop that receives it in the bubbling phase.
        return MapBuilder.builder()
                .put("onDismiss", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onViewerDismiss")))
                .put("onChange", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onIndexChange")))
                .build();
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
