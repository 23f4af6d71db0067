package nz.co.bratebex.android.ui.search;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase;

/**
 * A panel of options that can be used to refine a search.
 */
public final class RESRefineOptions extends RESRefineOptionsBase {

    public RESRefineOptions(final Context context) {
        super(context);
    }

    public RESRefineOptions(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the name of the price list for the lower bound of the range.
     */
    @Override
    protected String getPriceResourceNameFrom(final int listingType) {
        final String priceResourceName;
        // Listing type 1 is for sale; anything else is treated as a rental.
        if (listingType == 1) {
            priceResourceName = "prices_from_for_sale";
        } else {
            priceResourceName = "prices_from_rental";
        }
        return priceResourceName;
    }

    /**
     * Uses the same rule as the lower bound: type 1 picks the for-sale list and any other value
     * the rental list. Both methods must stay in step.
     */
    @Override
    protected String getPriceResourceNameTo(final int listingType) {
        final String priceResourceName;
        if (listingType == 1) {
            priceResourceName = "prices_to_for_sale";
        } else {
            priceResourceName = "prices_to_rental";
        }
        return priceResourceName;
    }
}
