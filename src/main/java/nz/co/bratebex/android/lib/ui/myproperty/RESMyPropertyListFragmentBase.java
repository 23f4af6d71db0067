/*
 * Shows the user's saved properties, read from the local database on a background loader, as a
 * list split into current and archived groups with heading rows, plus an optional advertisement
 * banner above it. The fragment owns mListAdapterListings and hands it to the adapter built by the
 * subclass; each load replaces its contents and notifies the adapter. Removing a property on long
 * press, a finished my-property sync and a logout all restart the same loader with id 0, while an
 * adImage event refreshes the banner. Item taps go to the FragmentListener if one is set.
 */
package nz.co.bratebex.android.lib.ui.myproperty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAArrayUtil.FilterFunction;
import nz.co.meldavia.android.util.JSAArrayUtil.MapFunction;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter.BasicListingHeading;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public abstract class RESMyPropertyListFragmentBase extends ListFragment
	implements LoaderCallbacks<List<? extends BasicListing>>,
	JSAOnEventListener<JSAPropertyChangeEvent> {
    /**
     * Shared with the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private final List<BasicListing> mListAdapterListings = new ArrayList<BasicListing>();
    private RESMyPropertyArrayAdapter mListAdapter;
    private FragmentListener mFragmentListener;

    private ImageView mAdvertisementImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	return inflater.inflate(R.layout.my_property_list_fragment, container,
		false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// Keeps this fragment instance, with its list and adapter fields, across configuration
	// changes.
	super.setRetainInstance(true);

	// Built before initLoader below, so loaded data has an adapter to show it.
	mListAdapter = constructAdapter(mListAdapterListings);
	setListAdapter(mListAdapter);
	// The adapter also serves as the list's recycler listener.
	getListView().setRecyclerListener(mListAdapter);

	mAdvertisementImageView = (ImageView) getView().findViewById(
		R.id.ad_imageview);
	mAdvertisementImageView.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		onAdvertisementImageClick();
	    }
	});

	// Shows or hides the banner at once; later adImage events call this again.
	updateAdvertisementImage();

	// init loader
	getLoaderManager().initLoader(0, null, this);

	// register for event
	RESApplicationBase.getApplicationModelBase().registerListener(this);

	// on long click listener
	getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view,
		    int position, long id) {
		return RESMyPropertyListFragmentBase.this
			.onListItemLongClick(position);
	    }
	});
    }

    @Override
    public void onStart() {
	super.onStart();

	RESApplicationBase.getAnalyticsTracker().trackPageView(
		RESConstantsBase.PAGE_MY_PROPERTY_PROPERTIES);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();

	RESApplicationModelBase appModelBase = RESApplicationBase
		.getApplicationModelBase();
	appModelBase.unregisterListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	BasicListing listing = mListAdapter.getItem(position);
	// Heading rows are disabled by the adapter, so clicks reach here for listing rows; without a
	// listener the tap is ignored.
	if (mFragmentListener != null)
	    mFragmentListener.onPropertySelected(listing.id);
    }

    /**
     * Returns true when a dialog is shown, so the list treats the long press as handled; an
     * out-of-range position returns false.
     */
    private boolean onListItemLongClick(int position) {
	boolean result;
	if (position < 0 || position >= mListAdapter.getCount()) {
	    result = false;
	} else {
	    final BasicListing listing = mListAdapter.getItem(position);

	    String title;
	    // The title falls back to a generic string when the listing has no address or its address
	    // text list is empty.
	    if (listing.address != null && listing.address.text != null
		    && listing.address.text.size() != 0) {
		title = listing.address.text.get(0);
	    } else {
		title = getString(R.string.property);
	    }

	    new AlertDialog.Builder(getActivity())
		    .setTitle(title)
		    .setSingleChoiceItems(
			    new String[] { getString(R.string.remove_from_my_property) },
			    -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
				    onRemoveProperty(listing);
				    dialog.dismiss();
				}
			    })
		    .setNegativeButton(R.string.cancel,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {
				    dialog.dismiss();
				}
			    })
			    .show();

	    result = true;
	}

	return result;
    }

    /**
     * The database row is deleted before the loader restarts, so the reload no longer finds this
     * property.
     */
    private void onRemoveProperty(BasicListing listing) {
	final String category = "listing";
	final String action = "details";
	final String label = "remove-from-my-property";
	final long value = 1;
	RESApplicationBase.getAnalyticsTracker().trackEvent(category, action,
		label, value);

	SQLiteDatabase db = RESApplicationBase.getDbHelperBase()
		.getWritableDatabase();
	RESApplicationBase.getDbHelperBase().getDbMyPropertyListing()
		.deleteRow(Integer.toString(listing.id), db);

	// resync my property
	RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService
		.startServiceLoggedIn(getActivity().getApplicationContext());

	// update my property listing
	RESApplicationBase.getApplicationModelBase().addCachedMyPropertyListing(
		listing.id, null);

	getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The banner is shown only when both a stored image file and a click-through URL exist for the
     * current section; otherwise it is hidden and a download is requested for that section.
     */
    private void updateAdvertisementImage() {
	RESApplicationModelBase appModelBase = RESApplicationBase
		.getApplicationModelBase();
	String section = appModelBase.getCurrentAdhubSection("my_property");

	boolean adImage = appModelBase.getAdImage(section) != null
		&& appModelBase.getAdImageUrl(section) != null;
	mAdvertisementImageView.setVisibility(adImage ? View.VISIBLE
		: View.GONE);

	int width = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
	if (adImage) {
	    Bitmap bitmap = BitmapFactory.decodeFile(appModelBase.getAdImage(
		    section).getAbsolutePath());
	    bitmap = JSABitmapUtil.tileBitmapEnds(bitmap, width);
	    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
	    mAdvertisementImageView.setImageDrawable(drawable);
	} else {
	    // download ad if one doesn't exist
	    RESServerRequestUtil.DownloadAdImageIntentService.startService(
		    getActivity().getApplicationContext(), section);
	}
    }

    private void onAdvertisementImageClick() {
	RESApplicationModelBase appModelBase = RESApplicationBase
		.getApplicationModelBase();
	String section = appModelBase.getCurrentAdhubSection("my_property");
	// The section is looked up again at tap time, so a tap follows the current section's URL; a
	// null URL makes the tap do nothing.
	String url = appModelBase.getAdImageUrl(section);
	if (url != null)
	    RESListingUtil.openBrowser(getActivity(), url);
    }

    /**
     * Called once in onActivityCreated with the fragment's shared list, which the returned adapter
     * should show.
     */
    protected abstract RESMyPropertyArrayAdapter constructAdapter(
	    List<BasicListing> listings);

    /** Loader methods. */
    @Override
    public Loader<List<? extends BasicListing>> onCreateLoader(int id,
	    Bundle args) {
	return new AsyncTaskLoader<List<? extends BasicListing>>(getActivity()
		.getApplicationContext()) {

	    // Builds the list in four steps: unwrap the saved listings, drop sold or withdrawn ones
	    // whose status changed more than 30 days ago, pull out every listing that is not active,
	    // then add headings. For example, with active A, B sold 10 days ago and C withdrawn 40
	    // days ago, C is dropped and the result is current heading, A, archived heading, B.
	    @Override
	    public List<? extends BasicListing> loadInBackground() {
		List<BasicListing> result = new ArrayList<BasicListing>();
		List<? extends BasicListing> listings;
		final SQLiteDatabase db = RESApplicationBase.getDbHelperBase()
			.getReadableDatabase();
		final Context context = RESApplicationBase.getContext();
		// The cutoff is now minus 30 days, taken once per load.
		final Calendar archiveCutoffCalendar = Calendar.getInstance();
		archiveCutoffCalendar.add(Calendar.DATE, -30); // 30 days
		final Date archiveCutoffDate = archiveCutoffCalendar.getTime();

		// get all properties
		final List<MyPropertyListing> myPropertyListings = RESApplicationBase
			.getDbHelperBase().getDbMyPropertyListing()
			.getAllItems(db, true);
		listings = JSAArrayUtil
			.map(myPropertyListings,
				new MapFunction<MyPropertyListing, FullListing>() {
				    @Override
				    public FullListing map(MyPropertyListing item) {
					return item.listing;
				    }
				});

		// remove sold/withdrawn older than 30 days
		listings = JSAArrayUtil.filter(listings,
			new FilterFunction<BasicListing>() {
			    @Override
			    public boolean filter(BasicListing item) {
				boolean result = true;
				if (item.isSold() || item.isWithdrawn()) {
				    final Date date = item
					    .getListingStatusChangeDate();
				    // A sold or withdrawn listing with no status change date is always kept.
				    if (date != null) {
					result = date.after(archiveCutoffDate);
				    }
				}

				return result;
			    }
			});

		// split list by active and archived
		final List<BasicListing> archivedListings = JSAArrayUtil.filter(
			listings, new FilterFunction<BasicListing>() {
			    @Override
			    public boolean filter(BasicListing item) {
				return !item.isActive();
			    }
			});

		// With nothing archived, the filtered list is returned as is, with no headings.
		if (archivedListings.size() != 0) {
		    listings.removeAll(archivedListings);

		    // If every remaining listing is archived, the current heading is left out and only the
		    // archived heading and its listings follow.
		    if (listings.size() != 0) {
			// add current property heading
			result.add(new BasicListingHeading(context
				.getString(R.string.current_properties)));

			result.addAll(listings);
		    }

		    // add archived heading
		    result.add(new BasicListingHeading(context
			    .getString(R.string.archived_properties)));

		    result.addAll(archivedListings);

		    listings = result;
		}

		return listings;
	    }

	    @Override
	    protected void onStartLoading() {
		super.onStartLoading();
		// Loads afresh on every start instead of keeping earlier results.
		forceLoad();
	    }
	};
    }

    @Override
    public void onLoadFinished(
	    Loader<List<? extends BasicListing>> loader,
	    List<? extends BasicListing> data) {
	// Replaces the shared list in place; the null check covers the case where no adapter has been
	// set.
	mListAdapterListings.clear();
	mListAdapterListings.addAll(data);
	if (mListAdapter != null)
	    mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<? extends BasicListing>> loader) {
	// Empties the list so the adapter no longer shows the discarded data.
	mListAdapterListings.clear();
	if (mListAdapter != null) {
	    mListAdapter.notifyDataSetChanged();
	}
    }

    /** OnEventListener methods. */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
	// An adImage event redraws or hides the banner.
	if (event.equals("adImage")) {
	    updateAdvertisementImage();
	}

	// A my-property sync counts as finished when a synchronising event names my_property_listings
	// and the model no longer reports that sync as running.
	final boolean myPropertySyncFinished = event
		.equals("synchronising")
		&& JSAObjectUtil.equals(event.getValue(),
			"my_property_listings")
			&& !RESApplicationBase
			.getApplicationModelBase()
			.isSynchronising(
				"my_property_listings");

	boolean isLoggedIn = RESApplicationBase
		.getApplicationModelBase().isUserLoggedIn();
	// && binds tighter than ||, so the list reloads after that sync or on a loggedInUser event
	// while logged out; a login alone does not reload here.
	if (myPropertySyncFinished
		|| event.equals("loggedInUser")
		&& !isLoggedIn) {
	    getLoaderManager().restartLoader(0, null, this);
	}
    }

    /*
     * Fragment listener.
     */
    public interface FragmentListener {
	/**
	 * Receives the id of the tapped listing.
	 */
	public void onPropertySelected(int listingId);
    }

    public void setFragmentListener(FragmentListener listener) {
	mFragmentListener = listener;
    }

}
