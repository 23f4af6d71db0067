/*
 * Cursor adapter for rows of recently viewed listings. Each row rebuilds a full listing from the
 * cursor's current position through the recent-listing table and passes it to the shared Row
 * drawing code from RESPropertyArrayAdapter. The bold variant only sets the inherited flag that
 * bolds the first address line. When a row is recycled, its image view is released from the
 * application's image loader.
 */
package nz.co.bratebex.android.lib.ui.myproperty;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.widget.adapter.JSAFlexibleCursorAdapter;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter;

public final class RESRecentListingsCursorAdapter extends JSAFlexibleCursorAdapter<RESListing.BasicListing, RESPropertyArrayAdapter.RowWrapper> {

	public RESRecentListingsCursorAdapter(Activity activity, Cursor cursor) {
		// Defaults to plain, non-bold rows.
		this(activity, cursor, false);
	}

	public RESRecentListingsCursorAdapter(Activity activity, Cursor cursor, boolean bold) {
		// The bold flag only chooses between BoldCursorRow and CursorRow; everything else is
		// passed to the base adapter unchanged.
		super((bold ? new BoldCursorRow(activity) : new CursorRow(activity)), RESPropertyArrayAdapter.RowWrapper.class, activity, cursor, R.layout.my_property_list_row);
	}

	@Override
	protected void onRowRecycled(RESPropertyArrayAdapter.RowWrapper rowWrapper) {
		super.onRowRecycled(rowWrapper);
		// Releases the recycled row's image view from the shared image loader, so the view can be
		// used again for another listing.
		RESApplicationBase.getImageLoader().unloadTarget(rowWrapper.mImageView);
	}

	private static class CursorRow extends RESPropertyArrayAdapter.Row<RESListing.BasicListing, RESPropertyArrayAdapter.RowWrapper> {

		public CursorRow(Context context) {
			super(context);
		}

		@Override
		public void updateRow(RESPropertyArrayAdapter.RowWrapper rowWrapper, Cursor cursor, RESListing.BasicListing data) {
			// The data argument is not used; the listing is loaded again from the cursor row with
			// the table's own loader.
			SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
			RESListing.FullListing fullListing = RESApplicationBase.getDbHelperBase().getDbRecentPropertyListing().loadItemFromCursor(cursor, db, true, null);
			super.updateRow(rowWrapper, fullListing);
		}

	}

	private static class BoldCursorRow extends CursorRow {

		public BoldCursorRow(Context context) {
			super(context);
			// Set after super(context) so that it overrides whatever value the Row constructor
			// assigns to the inherited flag.
			mBoldFirstAddressLine = true;
		}

	}

}
