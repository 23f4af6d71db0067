/*
 * Shows a list of property listings for one listings request and result pair, topped by a spacer
 * header row whose height follows the sub-header that shows the current sort order. The request
 * and result are kept in fields. Those fields survive recreation through the retained instance and
 * the saved-state bundle. The list adapter is rebuilt from them in onStart, or as soon as
 * setListingsRequestAndResult is called once the views exist. Row taps are shifted past the header
 * to a listing, logged to analytics and passed to the hosting activity when it implements
 * FragmentListener.
 */
package nz.co.bratebex.android.lib.ui.searchlocation;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public class RESSearchListFragment extends ListFragment {

	/**
	 * Bundle keys under which the request and result are serialised in onSaveInstanceState and
	 * read back in onActivityCreated.
	 */
	private static final String REQUEST = "extra_request";
	private static final String RESULT = "extra_result";

	/**
	 * Set true only at the end of onActivityCreated; updateView and setListingsRequestAndResult
	 * check it so they never touch views before they have been looked up.
	 */
	private boolean mViewsInitialised;
	private FragmentListener mFragmentListener;
	private RESListingResource.ListingsRequest mListingsRequest;
	private RESListingResource.ListingsResult mListingsResult;
	/**
	 * Picks the analytics section in onListItemClick: true gives "listings_list", false gives
	 * "listings_map_cluster_list".
	 */
	private boolean mListViewFromUserInteraction;
	private View mListHeaderView;
	private View mListSubHeader;
	private TextView mOrderedByTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_list_fragment, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment object is kept across activity recreation, so its fields persist; the
		// bundle restore below covers cases where a new instance is built instead.
		super.setRetainInstance(true);

		if (savedInstanceState != null && savedInstanceState.containsKey(REQUEST)) {
			mListingsRequest = (RESListingResource.ListingsRequest) savedInstanceState.get(REQUEST);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey(RESULT)) {
			mListingsResult = (RESListingResource.ListingsResult) savedInstanceState.get(RESULT);
		}

		// The listener is the activity only if it implements the interface; otherwise it stays
		// null and taps only send the analytics event.
		mFragmentListener = getActivity() instanceof FragmentListener ? (FragmentListener) getActivity() : null;
		
		mListSubHeader = getView().findViewById(R.id.list_subheader);
		mOrderedByTextView = (TextView) getView().findViewById(R.id.ordered_by_textview);
		
		// Inflated with the list as layout parent but not attached, then added as a header; this
		// happens before any adapter is set, because updateListAdapter only runs after
		// mViewsInitialised is true.
		mListHeaderView = (View) getActivity().getLayoutInflater().inflate(R.layout.search_map_list_header, getListView(), false);
		getListView().addHeaderView(mListHeaderView);

		mViewsInitialised = true;

		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();

		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTINGS_MAP_SEARCH);
		
		// The adapter is rebuilt on every start, and only once both request and result have been
		// set or restored.
		if (mListingsRequest != null && mListingsResult != null) {
			updateListAdapter(mListingsRequest, mListingsResult);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		updateView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both are written even when null, so a restore after an empty state leaves the fields
		// null.
		outState.putSerializable(REQUEST, mListingsRequest);
		outState.putSerializable(RESULT, mListingsResult);

		super.onSaveInstanceState(outState);
	}

	public void updateView() {
		if (!mViewsInitialised) {
			return;
		}

		// hack to update the height of the header (so the list scrolls correctly)
		mListSubHeader.post(new Runnable() {
			@Override
			public void run() {
				// Runs from a post so the sub-header has been laid out and getHeight returns its
				// measured size rather than 0.
				mListHeaderView.getLayoutParams().height = mListSubHeader.getHeight();
			}
		});

		// Each parsed entry has a "description" and a "value", and the two lists are parallel. The
		// index of the request's sort order in sortValues therefore picks its label: if the sort
		// order equals the third value, the third description is shown. The sort order is read
		// from the model's current request, not from mListingsRequest.
		List<Map<String, String>> sortOptions = JSAResourceUtil.parseStringMapArray(getResources(), R.xml.arrays, "listing_sort_options");
		List<String> sortDescriptions = JSAArrayUtil.map(sortOptions, new JSAFilterUtil.MapItemMapFunction("description"));
		List<String> sortValues = JSAArrayUtil.map(sortOptions, new JSAFilterUtil.MapItemMapFunction("value"));
		String orderedBy = sortDescriptions.get(sortValues.indexOf(this.getListingsRequest().getSortOrder()));
		
		mOrderedByTextView.setText(orderedBy);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Position 0 is the header row. Other positions are shifted down by one, so list position
		// 3 is adapter item 2.
		if (position != 0) {
			position -= 1;
			// Once a header is added the ListView wraps the adapter, so it is unwrapped twice:
			// header wrapper, then the endless adapter, then the property adapter.
			WrapperListAdapter wrapperListAdapter = (WrapperListAdapter) getListView().getAdapter();
			RESPropertyArrayAdapter.EndlessPropertyArrayAdapter endlessPropertyArrayAdapter = (RESPropertyArrayAdapter.EndlessPropertyArrayAdapter) wrapperListAdapter.getWrappedAdapter();

			// Any row past the property adapter's count, which the endless adapter may add, gets
			// no action.
			if (position < endlessPropertyArrayAdapter.getWrappedAdapter().getCount()) {
				// view a listing
				RESListing.BasicListing listing = endlessPropertyArrayAdapter.getWrappedAdapter().getItem(position);

				String section = mListViewFromUserInteraction ? "listings_list" : "listings_map_cluster_list";
				RESApplicationBase.getAnalyticsTracker().trackEvent(section, "listing", Integer.toString(listing.id), 1L);

				if (mFragmentListener != null) {
					mFragmentListener.showProperty(listing.id);
				}
			}
		}
	}

	private void onSortClick() {
		if (mFragmentListener != null) {
			mFragmentListener.onSortClick();
		}
	}

	/**
	 * Reads the request from the application model, not the stored field.
	 */
	private RESListingResource.ListingsRequest getListingsRequest() {
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		return applicationModelBase.getCurrentBaseListingsRequest();
	}

	public void setListViewFromUserInteraction(boolean listViewFromUserInteraction) {
		mListViewFromUserInteraction = listViewFromUserInteraction;
	}

	/**
	 * If the fragment is not yet added or its views are not ready, the pair is only stored and the
	 * adapter is built later in onStart.
	 */
	public void setListingsRequestAndResult(RESListingResource.ListingsRequest request, RESListingResource.ListingsResult result) {
		mListingsRequest = request;
		mListingsResult = result;

		if (isAdded() && mViewsInitialised) {
			updateListAdapter(mListingsRequest, mListingsResult);
		}
	}

	private void updateListAdapter(RESListingResource.ListingsRequest request, RESListingResource.ListingsResult result) {
		// Create the adapter and set it to the list
		RESPropertyArrayAdapter adapter = constructAdapter(result);
		// Fresh adapters are built on each call; the endless adapter wraps the property adapter
		// and is also given the request.
		RESPropertyArrayAdapter.EndlessPropertyArrayAdapter endlessAdapter = new RESPropertyArrayAdapter.EndlessPropertyArrayAdapter(getActivity(), adapter, request);

		getListView().setAdapter(endlessAdapter);
		// Registered as recycler listener so the endless adapter is told when rows are recycled.
		getListView().setRecyclerListener(endlessAdapter);

		updateView();
	}

	/**
	 * Full results are turned into basic listings, and other results use their listings directly.
	 * A null result fails the instanceof test and reaches the adapter as a null list.
	 */
	protected RESPropertyArrayAdapter constructAdapter(RESListingResource.ListingsResult result) {
		boolean isFullListingsResult = result instanceof RESListingResource.FullListingsResult;

		List<RESListing.BasicListing> basicListings = null;
		if (result != null) {
			if (isFullListingsResult) {
				basicListings = RESListingUtil.mapToBasicListing(((RESListingResource.FullListingsResult) result).listings);
			} else {
				basicListings = result.listings;
			}
		}

		return new RESPropertyArrayAdapter(getActivity(), basicListings);
		
	}

	/**
	 * Implemented by the host activity to open a listing by id and to handle sort requests.
	 */
	public static interface FragmentListener {
		public void showProperty(int listingId);
		public void onSortClick();
	}

}
