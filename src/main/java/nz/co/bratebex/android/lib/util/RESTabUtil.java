package nz.co.bratebex.android.lib.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import nz.co.meldavia.android.sherlock.app.JSATabManager;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.bratebex.android.lib.R;

/**
 * A utility for dealing with tabs.
 */
public class RESTabUtil {

    /**
     * Adds the specified {@link Fragment}, to the tab with the specified {@code tag} and {@code title},
     * to the specified {@code tabManager}.
     * If the activity supports an action bar then {@code tabHost} is ignored and can be {@code null}.
     *
     * @param activity    The activity in which the {@code tabManager} and {@code tabHost}.
     * @param tabManager  The tab manager to which to add the tab.
     * @param tag         The tag for the tab.
     * @param title       The title for the tab.
     * @param clss        The tab's content {@link Fragment}.
     * @param tabHost     The tab host in which the tab is contained, or {@code null} if it does not exist.
     * @param textureLogo Mask for applying to the tab.
     */
    @Deprecated
    public static void addTab(FragmentActivity activity, JSATabManager tabManager, String tag, String title, Class<? extends Fragment> clss, TabHost tabHost, int textureLogo) {
        // When the activity supports an action bar, tabHost and textureLogo are not used.
        if (JSATabManager.supportsActionBar(activity)) {
            tabManager.addTab(tag, title, clss, null);
        } else {
            TabHost.TabSpec tabSpec = createTab(activity, tabHost, tag, title, textureLogo);
            tabManager.addTab(tabSpec, clss, null);
        }
    }

    /**
     * Adds the specified {@code intent}, for the tab with the specified {@code tag} and {@code title},
     * to the specified {@code tabManager}.
     *
     * @param activity    The activity in which the {@code tabManager} and {@code tabHost}.
     * @param tabManager  The tab manager to which to add the tab.
     * @param tag         The tag for the tab.
     * @param title       The title for the tab.
     * @param intent      The tab's content intent.
     * @param tabHost     The tab host in which the tab is contained.
     * @param textureLogo Mask for applying to the tab.
     */
    @Deprecated
    public static void addTab(FragmentActivity activity, JSATabManager tabManager, String tag, String title, Intent intent, TabHost tabHost, int textureLogo) {
        // The tab host must be non-null here, as createTab calls it directly.
        TabHost.TabSpec tabSpec = createTab(activity, tabHost, tag, title, textureLogo);
        tabManager.addTab(tabSpec, intent);
    }

    /**
     * Creates a tab for the specified {@code tabHost} with the specified {@code tag} and {@code title}.
     *
     * @param activity    The activity in which the {@code tabHost} exists.
     * @param tabHost     The tab host in which the new tab will be.
     * @param tag         The tag for the tab.
     * @param title       The title for the tab.
     * @param textureLogo Mask for applying to the tab.
     * @return The tab.
     */
    @Deprecated
    public static TabHost.TabSpec createTab(FragmentActivity activity, TabHost tabHost, String tag, String title, int textureLogo) {
        // The tab host must be non-null.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        // Get the original view.
        View tabIndicator = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        // Set the label text.
        TextView textView = (TextView) tabIndicator.findViewById(R.id.textview);
        textView.setText(title);

        ImageView imageView = (ImageView) tabIndicator.findViewById(R.id.imageview);

        // Create a customised background colour to mask to.
        Bitmap overlayBitmap = JSABitmapUtil.loadBitmapResource(activity.getApplicationContext(), textureLogo);
        // ARGB_8888 keeps an alpha channel, so the mask result can be transparent.
        Bitmap maskedBitmap = Bitmap.createBitmap(overlayBitmap.getWidth(), overlayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The white rectangle fills the whole bitmap, which has the same size as the texture.
        canvas.drawRect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight(), paint);

        // Set the image.
        imageView.setImageBitmap(JSABitmapUtil.maskBitmap(maskedBitmap, overlayBitmap));

        // The inflated view, rather than a plain title, becomes the tab indicator.
        tabSpec.setIndicator(tabIndicator);

        return tabSpec;
    }

    /**
     * Sizes the widgets of the specified {@link TabHost} {@code tabHost}
     * so that the tabs share the width equally and have a fixed height.
     *
     * @param tabHost Tha tab host to size.
     */
    @Deprecated
    public static void sizeTabHost(TabHost tabHost) {
        if (tabHost != null) {
            TabWidget tabWidget = tabHost.getTabWidget();

            // Only LinearLayout children are resized, and other indicator views keep their layout.
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                if (tabWidget.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout tab = (LinearLayout) tabWidget.getChildAt(i);

                    // Share the width equally between the tabs with a 50dip height.
                    int width = 0;
                    // Example: 50 dips at a density of 2.0 gives 100 pixels.
                    int height = JSADimensionUtil.getPixelsForDips(50.0F, tabHost.getContext());
                    // Width 0 with weight 1 splits the width evenly. Three tabs on 900 pixels get
                    // 300 each.
                    tab.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0F));
                    // Center the text.
                    tab.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                }
            }
        }
    }
}
