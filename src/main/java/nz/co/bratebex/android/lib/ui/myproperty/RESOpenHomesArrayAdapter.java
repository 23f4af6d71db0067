/*
 * Adapts open homes for a list in which date header rows group the open home rows below them.
 * Items come in two kinds behind the empty AdapterItem interface: an open home paired with its
 * listing, and a header holding a date and all open homes for it. Open home rows reuse the shared
 * property row and add the times text; header rows show the date and wire a map button that hands
 * the header's open homes or date to the AdapterListener. Any other AdapterItem type makes
 * getItemViewType and updateRow throw.
 */
package nz.co.bratebex.android.lib.ui.myproperty;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.widget.adapter.JSAFlexibleArrayAdapter;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public class RESOpenHomesArrayAdapter extends
	JSAFlexibleArrayAdapter<RESOpenHomesArrayAdapter.AdapterItem, RESOpenHomesArrayAdapter.RowWrapper> {
    public static interface AdapterItem {
    };

    public static class OpenHomeAdapterItem implements Serializable,
	    AdapterItem, RESPropertyArrayAdapter.RowListing {
	private static final long serialVersionUID = 7192281930958765050L;

	/**
	 * Never null; the tuple's first element is the open home and its second the listing shown in
	 * the row.
	 */
	private final JSATuple<OpenHome, FullListing> mOpenHome;

	public OpenHomeAdapterItem(JSATuple<OpenHome, FullListing> openHome) {
	    super();

	    if (openHome == null)
		throw new IllegalArgumentException();

	    mOpenHome = openHome;
	}

	@Override
	public BasicListing getListing() {
	    return mOpenHome.getB();
	}

	public JSATuple<OpenHome, FullListing> getOpenHomeTuple() {
	    return mOpenHome;
	}
    }

    public static class DateHeaderAdapterItem implements Serializable,
	    AdapterItem {
	private static final long serialVersionUID = 3446078522969828483L;

	/**
	 * Must be non-empty as well as non-null, since the header's date text is read from its first
	 * element.
	 */
	private final List<JSATuple<OpenHome, FullListing>> mOpenHomes;
	private final Date mDate;

	public DateHeaderAdapterItem(
		List<JSATuple<OpenHome, FullListing>> openHomes, Date date) {
	    super();

	    // Only null is rejected; an empty list passes here but fails when the header row is drawn.
	    if (openHomes == null || date == null)
		throw new IllegalArgumentException();

	    mOpenHomes = openHomes;
	    mDate = date;
	}

	public List<JSATuple<OpenHome, FullListing>> getOpenHomes() {
	    return mOpenHomes;
	}

	public Date getDate() {
	    return mDate;
	}
    }

    /**
     * One wrapper type serves both kinds of row, and each kind uses only some fields: time text
     * for open homes, date text and map button for headers.
     */
    public static class RowWrapper extends RESPropertyArrayAdapter.RowWrapper {
	private final TextView mTimeTextView;
	private final TextView mDateTextView;
	private final View mMapButton;

	public RowWrapper(View convertView) {
	    super(convertView);

	    mTimeTextView = (TextView) convertView
		    .findViewById(R.id.time_textview);
	    mDateTextView = (TextView) convertView
		    .findViewById(R.id.date_textview);
	    mMapButton = convertView.findViewById(R.id.map_button);
	}
    }

    public static interface AdapterListener {
	public void onMapClick(
		List<JSATuple<OpenHome, FullListing>> openHomeTuples, Date date);

	public void onMapLongClick(Date date);
    }

    public RESOpenHomesArrayAdapter(Activity context,
	    List<AdapterItem> openHomes, AdapterListener listener) {
	this(context, openHomes, listener, false);
    }

    public RESOpenHomesArrayAdapter(Activity context,
	    List<AdapterItem> openHomes, AdapterListener listener, boolean bold) {
	super(bold ? new BoldArrayRow(context, listener) : new ArrayRow(context,
		listener), RowWrapper.class, context, new int[] {
		R.layout.open_homes_list_row, R.layout.open_homes_list_header_row },
		openHomes);
    }

    @Override
    protected void onRowRecycled(RowWrapper viewWrapper) {
	super.onRowRecycled(viewWrapper);

	// The image view is null-checked before the image loader is told to let go of it.
	if (viewWrapper.mImageView != null) {
	    RESApplicationBase.getImageLoader().unloadTarget(
		    viewWrapper.mImageView);
	}
    }

    @Override
    public boolean isEnabled(int position) {
	AdapterItem item = getItem(position);
	boolean result;
	if (item instanceof DateHeaderAdapterItem) {
	    result = false;
	} else {
	    result = true;
	}

	return result;
    }

    @Override
    public int getViewTypeCount() {
	// Matches the two layouts passed to the constructor and the two values from getItemViewType.
	return 2;
    }

    @Override
    public int getItemViewType(int position) {
	AdapterItem item = getItem(position);
	int result;
	if (item instanceof OpenHomeAdapterItem) {
	    result = 0;
	} else if (item instanceof DateHeaderAdapterItem) {
	    result = 1;
	} else {
	    throw new IllegalArgumentException();
	}

	return result;
    }

    private static class ArrayRow extends
	    RESPropertyArrayAdapter.Row<AdapterItem, RowWrapper> {
	private final AdapterListener mListener;

	public ArrayRow(Context context, AdapterListener listener) {
	    super(context);

	    mListener = listener;
	}

	@Override
	public void updateRow(RowWrapper viewWrapper, Cursor cursor,
		final AdapterItem item) {
	    if (item instanceof OpenHomeAdapterItem) {
		updateRowOpenHome(viewWrapper, (OpenHomeAdapterItem) item);
	    } else if (item instanceof DateHeaderAdapterItem) {
		updateRowDateHeader(viewWrapper, (DateHeaderAdapterItem) item);
	    } else
		throw new IllegalArgumentException();
	}

	private void updateRowOpenHome(RowWrapper viewWrapper,
		OpenHomeAdapterItem item) {
	    super.updateRow(viewWrapper, item);

	    // Adds the open home's times text after the base row update.
	    viewWrapper.mTimeTextView.setText(RESListingUtil
		    .getOpenHomeTimesText(item.getOpenHomeTuple().getA()));
	}

	private void updateRowDateHeader(RowWrapper viewWrapper,
		final DateHeaderAdapterItem item) {
	    // The date text comes from the first open home, not from mDate.
	    viewWrapper.mDateTextView.setText(RESListingUtil
		    .getOpenHomeDateText(item.getOpenHomes().get(0).getA()));

	    // Listeners are set again on every bind, so a recycled header view calls back with the
	    // item it now shows; a null listener turns taps into no-ops.
	    viewWrapper.mMapButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		    if (mListener != null)
			mListener.onMapClick(item.getOpenHomes(), item.getDate());
		}
	    });
	    viewWrapper.mMapButton.setLongClickable(true);
	    viewWrapper.mMapButton
		    .setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
			    if (mListener != null) {
				mListener.onMapLongClick(item.getDate());
			    }

			    // Returning false leaves the long press unconsumed.
			    return false;
			}
		    });
	}
    }

    private static class BoldArrayRow extends ArrayRow {
	public BoldArrayRow(Context context, AdapterListener listener) {
	    super(context, listener);

	    // Set in the constructor so it holds for every row this renderer updates.
	    mBoldFirstAddressLine = true;
	}
    }
}
