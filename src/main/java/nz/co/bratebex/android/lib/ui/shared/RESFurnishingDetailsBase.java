/*
 * Base for views that show a listing's furnishing details. setDetails stores the listing, inflates
 * the furnishing_details layout into this view on the first call, and then lets the subclass's
 * updateView fill it from mListing.
 */
package nz.co.bratebex.android.lib.ui.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public abstract class RESFurnishingDetailsBase extends LinearLayout
{
    protected RESListing.BasicListing mListing;
    /**
     * Guards inflate. A subclass that overrides inflate must set this flag, or each setDetails
     * call inflates the layout again and adds duplicate children.
     */
    protected boolean mInflated;

    public RESFurnishingDetailsBase(Context context)
    {
        super(context);
    }

    public RESFurnishingDetailsBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDetails(RESListing.BasicListing listing)
    {
        // Stored before updateView runs so the subclass reads the new listing. A null listing is
        // passed through unchecked.
        mListing = listing;
        if(!mInflated) inflate();
        updateView();
    }

    protected void inflate()
    {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.furnishing_details, this);
        mInflated = true;
    }

    /**
     * Called after inflation on every setDetails call, even when the listing is unchanged.
     */
    protected abstract void updateView();

    protected abstract int getLayoutResource();
}
