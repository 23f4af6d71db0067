/*
 * Shows a listing's bedroom, bathroom and car-space counts as icon-and-number pairs in a
 * horizontal, vertically centred row. For each count, updateView finds its icon and text view in
 * the furnishing_details layout and tints the icon through tintView. It then shows both views, or
 * hides both when the count is zero. Every one of those views must exist in that layout, because
 * they are cast and used without a null check. Nothing changes while no listing is set.
 */
package nz.co.bratebex.android.ui.shared;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.bratebex.android.R;
import nz.co.bratebex.android.lib.ui.shared.RESFurnishingDetailsBase;

/**
 * Displays furnishing details for a listing.
 */
public final class RESFurnishingDetails extends RESFurnishingDetailsBase {

    public RESFurnishingDetails(final Context context) {
        super(context);
    }

    public RESFurnishingDetails(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateView() {
        // When mListing is null the method returns without touching the views, so they keep
        // whatever they last showed.
        if (mListing != null) {
            final int bedrooms = mListing.bedrooms;
            final int bathrooms = mListing.bathrooms;
            final int carparks = mListing.car_spaces;

            setOrientation(LinearLayout.HORIZONTAL);

            // Vertically align children.
            setGravity(Gravity.CENTER_VERTICAL);

            // BEDROOMS.
            final ImageView bedroomsImageView = (ImageView) findViewById(R.id.bedrooms_imageview);
            tintView(bedroomsImageView);
            final TextView bedroomsTextView = (TextView) findViewById(R.id.bedrooms_textview);
            // A zero count hides the icon and the number together. For example, 3 bedrooms shows
            // the icon with "3", while 0 removes both from the row. The text is set either way.
            bedroomsImageView.setVisibility(bedrooms != 0 ? View.VISIBLE : View.GONE);
            bedroomsTextView.setVisibility(bedrooms != 0 ? View.VISIBLE : View.GONE);
            bedroomsTextView.setText(Integer.toString(bedrooms));

            // BATHROOMS.
            final ImageView bathroomsImageView = (ImageView) findViewById(R.id
                    .bathrooms_imageview);
            tintView(bathroomsImageView);
            final TextView bathroomsTextView = (TextView) findViewById(R.id.bathrooms_textview);
            bathroomsImageView.setVisibility(bathrooms != 0 ? View.VISIBLE : View.GONE);
            bathroomsTextView.setVisibility(bathrooms != 0 ? View.VISIBLE : View.GONE);
            bathroomsTextView.setText(Integer.toString(bathrooms));

            // CAR PARKS.
            final ImageView carparksImageView = (ImageView) findViewById(R.id.carparks_imageview);
            tintView(carparksImageView);
            final TextView carparksTextView = (TextView) findViewById(R.id.carparks_textview);
            carparksImageView.setVisibility(carparks != 0 ? View.VISIBLE : View.GONE);
            carparksTextView.setVisibility(carparks != 0 ? View.VISIBLE : View.GONE);
            carparksTextView.setText(Integer.toString(carparks));
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.furnishing_details;
    }

    /**
     * Turns on vector drawables from resources for the whole app. It then replaces the image's
     * drawable with a wrapped, mutated copy tinted in the primary colour. Mutating gives the copy
     * its own state, so the tint does not spread to other views that share the same drawable
     * resource.
     */
    private void tintView(final ImageView image) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        final Drawable original = image.getDrawable();
        final Drawable wrapped = DrawableCompat.wrap(original).mutate();
        DrawableCompat.setTint(
                        wrapped,
                        getResources().getColor(R.color.primary)
                );

        image.setImageDrawable(wrapped);
    }
}
