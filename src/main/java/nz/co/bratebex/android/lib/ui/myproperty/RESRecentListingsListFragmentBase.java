/*
 * Abstract list fragment that shows recently viewed listings from the recent-listing table, with
 * an advertisement banner. Subclasses supply the adapter through constructAdapter. A cursor loader
 * with id 1 runs the query, and the fragment restarts it each time an "addRecentListingComplete"
 * broadcast arrives; every finished cursor is swapped into the adapter. Model events only refresh
 * the banner. A tap on a row loads the full listing at that cursor position and sends its id to
 * the FragmentListener, which must be set before then.
 */
package nz.co.bratebex.android.lib.ui.myproperty;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.database.JSAAbstractCursorLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.database.RESDbRecentPropertyListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public abstract class RESRecentListingsListFragmentBase extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * Built by the subclass in onActivityCreated; its cursor is swapped by the loader callbacks.
	 */
	private RESRecentListingsCursorAdapter mListAdapter;
	private ImageView mAdvertisementImageView;
	private FragmentListener mFragmentListener;

	/**
	 * Kept across activity recreation because the instance is retained; started in
	 * onActivityCreated and stopped in onDestroy.
	 */
	private JSABroadcastHandler mBroadcastHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_listings_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.setRetainInstance(true);

		// The adapter must exist before initLoader is called, because onLoadFinished uses it
		// without a null check.
		mListAdapter = constructAdapter();
		setListAdapter(mListAdapter);
		getListView().setRecyclerListener(mListAdapter);

		mAdvertisementImageView = (ImageView) getView().findViewById(R.id.ad_imageview);
		mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdvertisementImageClick();
			}
		});
		updateAdvertisementImage();

		// Uses the same id 1 that onReceiveBroadcast passes to restartLoader; no arguments are
		// needed.
		getLoaderManager().initLoader(1, null, this);
		RESApplicationBase.getApplicationModelBase().registerListener(this);

		// The null check reuses a single handler when onActivityCreated runs again on the retained
		// instance.
		if (mBroadcastHandler == null) {
			// Listens only for the "addRecentListingComplete" action, and uses the application
			// context rather than the activity.
			mBroadcastHandler = new JSABroadcastHandler(getActivity().getApplicationContext(), this, new String[]{"addRecentListingComplete"});
		}
		mBroadcastHandler.startHandling();

	}

	@Override
	public void onStart() {
		super.onStart();
		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_MY_PROPERTY_RECENT);
	}

	@Override
	public void onDestroy() {
		if (mBroadcastHandler != null) {
			mBroadcastHandler.stopHandling();
		}
		RESApplicationBase.getApplicationModelBase().unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
		// Reads the listing at the tapped position straight from the adapter's current cursor.
		RESListing.FullListing listing = RESApplicationBase.getDbHelperBase().getDbRecentPropertyListing().loadItemFromCursor(mListAdapter.getCursor(), db, position, true);
		mFragmentListener.onPropertySelected(listing.id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new JSAAbstractCursorLoader(getActivity().getApplicationContext()) {
			@Override
			public Cursor loadCursor() {
				SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
				RESDbRecentPropertyListing table = RESApplicationBase.getDbHelperBase().getDbRecentPropertyListing();
				// _ROWID_ is aliased to _id for the cursor adapter. Rows are ordered by highest
				// internal id first, so internal ids 3, 7 and 5 are listed as 7, 5, 3.
				String sql = "SELECT *, _ROWID_ as _id FROM " + table.getTableName() + " ORDER BY recentpropertylisting_internal_id DESC";
				return db.rawQuery(sql, null);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Hands the newly queried cursor to the adapter in place of the old one.
		mListAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter from the cursor the loader is releasing.
		mListAdapter.changeCursor(null);
	}

	private void updateAdvertisementImage() {
		RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();

		// show image
		String section = model.getCurrentAdhubSection("recent_properties");
		boolean hasAd = (model.getAdImage(section) != null) && (model.getAdImageUrl(section) != null);
		mAdvertisementImageView.setVisibility(hasAd ? View.VISIBLE : View.GONE);
		int imageViewWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());

		// load image if needed
		if (hasAd) {
			// Decodes the cached file and passes it to JSABitmapUtil.tileBitmapEnds with the full
			// display width as the target width.
			Drawable image = new BitmapDrawable(getResources(), JSABitmapUtil.tileBitmapEnds(BitmapFactory.decodeFile(model.getAdImage(section).getAbsolutePath()), imageViewWidth));
			mAdvertisementImageView.setImageDrawable(image);
		} else {
			// onEvent calls this method again when the model reports an "adImage" change.
			RESServerRequestUtil.DownloadAdImageIntentService.startService(getActivity().getApplicationContext(), section);
		}
	}

	private void onAdvertisementImageClick() {
		String section = RESApplicationBase.getApplicationModelBase().getCurrentAdhubSection("recent_properties");
		String url = RESApplicationBase.getApplicationModelBase().getAdImageUrl(section);
		if (url != null) {
			RESListingUtil.openBrowser(getActivity(), url);
		}
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Only the banner depends on model events; list changes arrive through the broadcast
		// instead.
		if (event.getPropertyName().equals("adImage")) {
			updateAdvertisementImage();
		}
	}

	//
	// Misc
	//

	public void setFragmentListener(FragmentListener fragmentListener) {
		mFragmentListener = fragmentListener;
	}

	public interface FragmentListener {
		public void onPropertySelected(int listingId);
	}

	@Override
	public void onReceiveBroadcast(String action, Intent data) {
		// Listing was added to DB, so reload the list
		getLoaderManager().restartLoader(1, null, this);
	}

	/**
	 * Called once in each onActivityCreated; the subclass chooses, for example, whether rows use
	 * the bold adapter variant.
	 */
	protected abstract RESRecentListingsCursorAdapter constructAdapter();

}
