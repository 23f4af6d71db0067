/*
 * Adapts a list of saved listings for a list view, mixing plain listing rows with heading rows
 * that are shown but cannot be selected. Heading items are told apart by being BasicListingHeading
 * instances, and the row renderer, plain or with mBoldFirstAddressLine set, is chosen once in the
 * constructor.
 */
package nz.co.bratebex.android.lib.ui.myproperty;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSAFlexibleArrayAdapter;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter.BasicListingHeading;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter.RowWrapper;

public final class RESMyPropertyArrayAdapter extends
	JSAFlexibleArrayAdapter<BasicListing, RowWrapper> {
    public RESMyPropertyArrayAdapter(Activity context,
	    List<BasicListing> listings) {
	this(context, listings, false);
    }

    public RESMyPropertyArrayAdapter(Activity context,
	    List<BasicListing> listings, boolean bold) {
	// The layouts are given in the same order as the view types returned by getItemViewType: 0 for
	// listings, 1 for headings.
	super(bold ? new BoldArrayRow(context) : new ArrayRow(context),
		RowWrapper.class, context, new int[] {
			R.layout.my_property_list_row,
			R.layout.my_property_heading_row }, listings);
    }

    @Override
    protected void onRowRecycled(RowWrapper viewWrapper) {
	super.onRowRecycled(viewWrapper);

	// Releases the image loader's hold on this row's image view once the row is recycled.
	RESApplicationBase.getImageLoader().unloadTarget(viewWrapper.mImageView);
    }

    @Override
    public int getItemViewType(int position) {
	BasicListing item = getItem(position);
	int index;
	if (item instanceof BasicListingHeading) {
	    index = 1;
	} else {
	    index = 0;
	}

	return index;
    }

    @Override
    public boolean isEnabled(int position) {
	BasicListing item = getItem(position);
	boolean enabled;
	if (item instanceof BasicListingHeading) {
	    enabled = false;
	} else {
	    enabled = true;
	}

	return enabled;
    }

    private static class ArrayRow extends
	    RESPropertyArrayAdapter.Row<BasicListing, RowWrapper> {
	public ArrayRow(Context context) {
	    super(context);
	}

	@Override
	public void updateRow(RowWrapper viewWrapper, Cursor cursor,
		BasicListing item) {
	    // The cursor is ignored; only the listing is passed on to the base row's update.
	    super.updateRow(viewWrapper, item);
	}
    }

    private static class BoldArrayRow extends ArrayRow {
	public BoldArrayRow(Context context) {
	    super(context);

	    // Set in the constructor so it holds for every row this renderer updates.
	    mBoldFirstAddressLine = true;
	}
    }
}
