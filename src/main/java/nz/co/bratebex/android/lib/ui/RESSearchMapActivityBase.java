/*
 * Hosts a two-page pager with a map fragment on page 0 and a list fragment on page 1. The
 * launching intent carries either geographic bounds or a ready-made listings request and result.
 * Page swipes, the menu toggle and the back key all go through showMapView and showListView, which
 * keep mShowingListView, the pager position and the analytics page views in step. Listing searches
 * run in an inner async task that shows a cancellable progress dialog and hands its request and
 * result to the list fragment. A banner ad is drawn from a cached file, or a download is started
 * when the file is missing.
 */
package nz.co.bratebex.android.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.app.JSAFragmentPagerAdapter;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSAViewPager;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.searchlocation.RESSearchListFragment;
import nz.co.bratebex.android.lib.ui.searchlocation.RESSearchMapFragment;
import nz.co.bratebex.android.lib.util.RESListingUtil;

/**
 * Displays property markers on a map
 * Touching a property marker will show property details
 */
public abstract class RESSearchMapActivityBase
			extends JSASherlockFragmentActivity
			implements JSAOnEventListener<JSAPropertyChangeEvent>,
			RESSearchMapFragment.FragmentListener,
			RESSearchListFragment.FragmentListener {
	
	// Constants
	private static final int ACTIVITY_REQUEST_CODE_REFINE = 0;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult routes results on them, so
	 * 0 and 1 must stay distinct.
	 */
	private static final int ACTIVITY_REQUEST_CODE_LOCATION = 1;

	/**
	 * Intent extra keys; EXTRA_BOUNDS is also the key read from the location activity's result
	 * intent.
	 */
	private static final String EXTRA_BOUNDS = "bounds";
	private static final String EXTRA_PAN_TO_USER_LOCATION = "panToUserLocation";
	private static final String EXTRA_LISTINGS_REQUEST = "listings_request";
	private static final String EXTRA_LISTINGS_RESULT = "listings_result";
	
	/**
	 * Tags that onCreate looks up to reuse fragments the fragment manager already holds; the pager
	 * adapter's getItemTag returns the same values.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";
	private static final String LIST_FRAGMENT_TAG = "list";
	
	/**
	 * Set once onCreate has built the views; updateView returns early until then.
	 */
	private boolean mViewsInitialised;
	
	// Whether the map can be switched to, or only the list is shown
	private static enum ViewMode {
		MAP_THEN_LIST,
		LIST_ONLY
	}
	
	/**
	 * Becomes LIST_ONLY only in initialiseViewModeToList, when both a request and a result arrive
	 * in the intent; it hides the map toggle and changes how back is handled.
	 */
	private ViewMode mViewMode = ViewMode.MAP_THEN_LIST;
	
	// Progress dialog
	private ProgressDialog mListingSearchDialog;
	
	// Components
	private RESSearchListFragment mListFragment;
	private RESSearchMapFragment mMapFragment;
	private ImageView mAdvertisementImageView;
	
	// State
	private SendListingsRequestAsyncTask mListingSearchTask;
	
	/**
	 * True while page 1, the list, is shown; it starts false, so the pager opens on the map.
	 */
	private boolean mShowingListView;
	
	// View pager
	private JSAViewPager mViewPager;
	
	/**
	 * The intent's request in list-only mode; onSortClick re-sorts and resends it instead of the
	 * model's base request.
	 */
	private RESListingResource.ListingsRequest mListingRequest;
	
	// Whether to pan the map to the user's location
	private boolean mPanToUserLocation;
		
	/**
	 * The activity class comes from the application model under the search_map_activity key, so
	 * the model picks the concrete subclass. The bounds set the initial map area, and
	 * panToUserLocation asks for a pan to the user instead when a location is known.
	 */
	public static Intent getStartActivityIntentBounds(Activity startingActivity,
			JSAGeoBounds bounds, boolean panToUserLocation) {
		// Setup the intent
		RESApplicationModelBase modelBase = RESApplicationBase.getApplicationModelBase();
		Class<?> intentClass = modelBase.getActivityIntentClass("search_map_activity");
		
		Intent intent = new Intent(startingActivity, intentClass);
		intent.putExtra(EXTRA_BOUNDS, bounds);
		intent.putExtra(EXTRA_PAN_TO_USER_LOCATION, panToUserLocation);
		
		return intent;
	}
	
	/**
	 * Starts with the given bounds and no pan to the user's location.
	 */
	public static void startActivity(Activity startingActivity, JSAGeoBounds bounds) {
		startActivity(startingActivity, bounds, false);
	}
		
	public static void startActivity(Activity startingActivity, JSAGeoBounds bounds,
			boolean panToUserLocation) {
		// Setup the intent
		Intent intent = getStartActivityIntentBounds(startingActivity, bounds, panToUserLocation);
		
		// Start the activity
		startingActivity.startActivity(intent);
	}
	
	/**
	 * Both objects must be non-null for list-only mode; if either is null, the activity opens on
	 * the map as usual.
	 */
	public static void startActivity(Activity startingActivity,
			RESListingResource.ListingsRequest listingsRequest,
			RESListingResource.ListingsResult listingsResult) {
		// Setup the intent
		RESApplicationModelBase modelBase = RESApplicationBase.getApplicationModelBase();
		Class<?> intentClass = modelBase.getActivityIntentClass("search_map_activity");
		
		Intent intent = new Intent(startingActivity, intentClass);
		intent.putExtra(EXTRA_LISTINGS_REQUEST, listingsRequest);
		intent.putExtra(EXTRA_LISTINGS_RESULT, listingsResult);
		
		// Start the activity
		startingActivity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search_map_activity);
	    
	    // The title depends on the subclass and on the listing type current in the application
	    // model.
	    getSupportActionBar().setTitle(getActionBarTitle(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId()));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    // After recreation the fragment manager still holds fragments added under these tags, so
	    // they are reused; new instances are made only when none is found.
	    mMapFragment = (RESSearchMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
	    mListFragment = (RESSearchListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
	    
	    if (mMapFragment == null) {
	    	mMapFragment = new RESSearchMapFragment();
	    }
	    
	    if (mListFragment == null) {
	    	mListFragment = new RESSearchListFragment();
	    }
	    
	    // Setup the view pager
	    mViewPager = (JSAViewPager) findViewById(R.id.viewpager);
	    mViewPager.setAdapter(new SimplePagerAdapter(getSupportFragmentManager()));
	    // mShowingListView is still false here, so this selects the map page; list-only mode moves
	    // to page 1 later, in initialiseViewModeToList.
	    mViewPager.setCurrentItem(mShowingListView ? 1 : 0);
	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrollStateChanged(int i) { }

	        @Override
	        public void onPageScrolled(int i, float v, int i2) { }

	        @Override
	        public void onPageSelected(int i) {
	        	// Swipes use the same show methods as the menu, and a swipe to the list counts as
	        	// a user list view. The menu is then rebuilt so its icons match the page.
	        	if (i==0) {
	        		showMapView();
	        	} else {
	        		showListView(true);
	        	}
	        	supportInvalidateOptionsMenu();
	        }
	    });
	       
	    mAdvertisementImageView = (ImageView) findViewById(R.id.ad_imageview);
	    mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdvertisementImageClick();
			}
	    });
	    
	    Location currentLocation = RESApplicationBase.getApplicationModelBase().getCurrentUserLocation();
	    
	    // Setup pan to location
	    mPanToUserLocation = getIntent().getBooleanExtra(EXTRA_PAN_TO_USER_LOCATION, false);
	    
	    // Panning needs a known location; the field is cleared once the pan has been requested.
	    if (currentLocation != null && mPanToUserLocation) {
	    	mMapFragment.setMapToUserLocation();
	    	mPanToUserLocation = false;
	    }

	    // Get the listings options from the intent
	    JSAGeoBounds bounds = (JSAGeoBounds) getIntent().getSerializableExtra(EXTRA_BOUNDS);
	    // This local is reread from the intent, so the check below sees the requested value even
	    // though the field was cleared above. For example, with bounds present, a pan requested
	    // and a location known, the map pans and the bounds are not applied. With no location, the
	    // bounds are used.
	    boolean mPanToUserLocation = getIntent().getBooleanExtra(EXTRA_PAN_TO_USER_LOCATION, false);
	    
	    if (bounds != null) {
	    	if (!mPanToUserLocation || currentLocation == null) {
	    		mMapFragment.setMapToBounds(bounds);
	    	}
	    }
	    	    
	    updateAdvertisementImage();
	    
	    // Components shared by all subclasses
	    initialiseSharedComponents();
	    
	    // Register for model events
	    RESApplicationBase.getApplicationModelBase().registerListener(this);
	    
	    // Set before initialiseViewModeToList so that its updateView calls get past the guard.
	    mViewsInitialised = true;
	    
	    // Switch to list-only mode if a listings request and result were passed in
	    initialiseViewModeToList();
	}
	
	protected abstract String getActionBarTitle(int listingTypeId);
	
	/**
	 * Initialises components shared by all subclasses
	 */
	private void initialiseSharedComponents() {
		
	}
	
	/**
	 * Does nothing when the map is already shown, so only a real switch records a map page view.
	 */
	private void showMapView() {
		if (mShowingListView) {
			RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTINGS_MAP);
			mViewPager.setCurrentItem(0);
			mShowingListView = false;
			updateView();
		}
	}
	
	/**
	 * Shows the listing view
	 * @param trackListView If true pageview with PAGE_LISTINGS_LIST is tracked.
	 * If false PAGE_CLUSTER_LIST is tracked
	 * @return True if the listing view is shown. This is false if it is already shown.
	 */
	private boolean showListView(boolean trackListView) {
		// Stays false when the list is already shown. onOptionsItemSelected fetches listings only
		// on a true return, so a repeated toggle does not start a second search.
		boolean listingsViewDisplayedNow = false;
		
		if (!mShowingListView) {
			RESApplicationBase.getAnalyticsTracker().trackPageView(
					trackListView ? RESConstantsBase.PAGE_LISTINGS_LIST : RESConstantsBase.PAGE_CLUSTER_LIST);
			mViewPager.setCurrentItem(1);
			mShowingListView = true;
			// The fragment learns whether the switch came from the user before it refreshes.
			mListFragment.setListViewFromUserInteraction(trackListView);
			mListFragment.updateView();
			updateView();
			listingsViewDisplayedNow = true;
		}
		
		return listingsViewDisplayedNow;
	}
	
	/**
	 * Shows only the list when the intent carries a listings request and result,
	 * otherwise keeps the map view
	 */
	private void initialiseViewModeToList() {
		// LIST_ONLY is chosen only when both extras are present. With either one missing, the
		// activity stays in MAP_THEN_LIST and only refreshes the view.
		mListingRequest = (RESListingResource.ListingsRequest) getIntent().getSerializableExtra(EXTRA_LISTINGS_REQUEST);
		RESListingResource.ListingsResult listingsResult = (RESListingResource.ListingsResult) getIntent().getSerializableExtra(EXTRA_LISTINGS_RESULT);
		
		if (mListingRequest != null && listingsResult != null) {
			mViewMode = ViewMode.LIST_ONLY;
		}
		
		if (mViewMode == ViewMode.LIST_ONLY) {
			mListFragment.setListingsRequestAndResult(mListingRequest, listingsResult);
			// false records the cluster-list page view rather than the listings-list one.
			showListView(false);
		} else {
			updateView();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Records a page view on every start, including returns from the property, refine or
		// location activities, for whichever page is current.
		RESApplicationBase.getAnalyticsTracker().trackPageView(mShowingListView ? RESConstantsBase.PAGE_LISTINGS_LIST : RESConstantsBase.PAGE_LISTINGS_MAP);
	}
	
	@Override
	protected void onDestroy() {
		// The task and the dialog both belong to this activity; cancelling and dismissing them
		// here keeps a late result or an open dialog from outliving it.
		if (mListingSearchTask != null) {
			mListingSearchTask.cancel(true);
			mListingSearchTask = null;
		}
		
		if (mListingSearchDialog != null) {
			mListingSearchDialog.dismiss();
			mListingSearchDialog = null;
		}
		
		super.onDestroy();
		
	    // Pairs with registerListener in onCreate.
	    RESApplicationBase.getApplicationModelBase().unregisterListener(this);
	}

    private void updateView() {
		if (!mViewsInitialised) { return; }
		
	}
	
	private void updateAdvertisementImage() {
		RESApplicationModelBase modelBase = RESApplicationBase.getApplicationModelBase();
		// The banner shows only when both a cached image file and a click-through URL exist for
		// the map section. Otherwise it is hidden and a download is started for that section.
		String section = modelBase.getCurrentAdhubSection("map");
		boolean showAdImage = modelBase.getAdImage(section) != null && modelBase.getAdImageUrl(section) != null;
		
		mAdvertisementImageView.setVisibility(showAdImage ? View.VISIBLE : View.GONE);

		int imageWidth = JSADimensionUtil.getDefaultDisplayWidth(this);
		
		// Display the ad image
		if (showAdImage) {
			// The decoded file and the display width both go to tileBitmapEnds, so the banner is
			// built for the screen width.
			BitmapDrawable adImageDrawable = new BitmapDrawable(getResources(),
					JSABitmapUtil.tileBitmapEnds(BitmapFactory.decodeFile(modelBase.getAdImage(section).getAbsolutePath()), imageWidth));
			mAdvertisementImageView.setImageDrawable(adImageDrawable);
		} else {
			RESServerRequestUtil.DownloadAdImageIntentService.startService(getApplicationContext(), section);
		}
	}
	
	private void onAdvertisementImageClick() { 
		RESApplicationModelBase modelBase = RESApplicationBase.getApplicationModelBase();
		String section = modelBase.getCurrentAdhubSection("map");
		String adImageUrl = modelBase.getAdImageUrl(section);
		
		// With no URL, a click does nothing.
		if (adImageUrl != null) {
			RESListingUtil.openBrowser(this, adImageUrl);
		}
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		if (event.equals("adImage")) { updateAdvertisementImage(); }
	}

	/**
	 * Called when the location activity finishes
	 * @param resultCode 1 moves the map to the bounds returned by the location activity
	 * @param data
	 */
	private void onLocationActivityResult(int resultCode, Intent data) {
		// Only result code 1 carries bounds; the data intent then has to hold EXTRA_BOUNDS, which
		// goes straight to the map.
		if (resultCode == 1) {
			// Show the bounds of the new location
			JSAGeoBounds bounds = (JSAGeoBounds) data.getSerializableExtra(EXTRA_BOUNDS);
			mMapFragment.setMapToBounds(bounds);
		}
	}	

    /**
     * Called when the refine or location activities finish
     *
     * @param requestCode The request code passed to startActivityForResult, used to
     *                    distinguish each result
     * @param resultCode  {@link RESSearchRefineFragmentActivity#ACTIVITY_RESULT_REFINED } for the refine activity
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// - Called when the search refine activity finishes
		if (requestCode == ACTIVITY_REQUEST_CODE_REFINE) {
			onRefineActivityResult(resultCode, data);
		} else if (requestCode == ACTIVITY_REQUEST_CODE_LOCATION) {
			onLocationActivityResult(resultCode, data);
		}
	}
	
	private void onRefineActivityResult(int resultCode, @SuppressWarnings("UnusedParameters") Intent data) {
		// The refine activity returns this code from both its Refine button and the back key, and
		// the map fragment then fetches listings again. Its up button finishes without a result,
		// so no fetch follows.
		if (resultCode == RESSearchRefineFragmentActivity.ACTIVITY_RESULT_REFINED) {
			mMapFragment.retrieveMapListings();
		}
	}
	
	@Override
	public void onBackPressed() {
		// In MAP_THEN_LIST mode, back from the list returns to the map; from the map, or in
		// list-only mode, it leaves the activity.
		if (mShowingListView && mViewMode != ViewMode.LIST_ONLY) {
			showMapView();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows the details of a property
	 */
	@Override
	public void showProperty(int propertyId) {
		RESPropertyFragmentActivityBase.startActivity(this, propertyId);
	}
	
	@Override
	public void showListings(JSAGeoBounds bounds) {
		// The map fragment calls this with an area. It switches to the list, tracking the
		// cluster-list page, then searches that area; the search runs even when the list was
		// already showing.
		showListView(false);
		retrieveListings(bounds);
	}
	
	@Override
	public void showListing(RESListing.BasicListing listing) {
		// Logs the listing id as an analytics event before the property opens.
		RESApplicationBase.getAnalyticsTracker().trackEvent("listings_map", "listing", Integer.toString(listing.id), 1);
		RESPropertyFragmentActivityBase.startActivity(this, listing.id);
	}
	
	@Override
	public void showDirections(RESListing.BasicListing listing) {
	}
	
	@Override
	public void showATM(RESWestpacResource.ATM atm) {
	}
	
	@Override
	public void showBranch(RESWestpacResource.Branch branch) {
		// A null branch is ignored.
		if (branch != null) {
			Intent branchIntent = new Intent(getApplicationContext(), RESWestpacBranchFragmentActivity.class);
			RESWestpacBranchFragmentActivity.putBundle(branchIntent, branch);
			startActivity(branchIntent);
		}
	}

	@Override
	public void onRefineClick() {
		// - Start the refine activity
		Intent intent = new Intent(this, RESSearchRefineFragmentActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REFINE);
	}
	
	@Override
	public void onLocationClick() {
		// - Start the location activity
		Intent intent = new Intent(this, RESSearchLocationFragmentActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE_LOCATION);
	}
	
	/**
	 * Used in list-only mode: the sort order is written onto the given request object itself, and
	 * then that request is sent.
	 */
	private void retrieveListings(RESListingResource.ListingsRequest listingRequest, String sortOrder) {
		// Modify the listing request's sort order then send to the server
		listingRequest.setSortOrder(sortOrder);
		mListingSearchTask = new SendListingsRequestAsyncTask(listingRequest);
		mListingSearchTask.execute();
	}
	
	private void retrieveListings(JSAGeoBounds bounds) {
		// Retrieve the listings within the enlarged bounds
		if (bounds != null) {
			// The model's base request is cloned and given the bounds scaled by 1.2 and the
			// current listing type. Null bounds start no search.
			RESListingResource.ListingsRequest listingsRequest = getListingsRequest().clone();
			listingsRequest.setBounds(bounds.scale(1.2));
			listingsRequest.setListingTypeId(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());
			
			mListingSearchTask = new SendListingsRequestAsyncTask(listingsRequest);
			mListingSearchTask.execute();
		}
	}
	
	private RESListingResource.ListingsRequest getListingsRequest() {
		RESApplicationModelBase modelBase = RESApplicationBase.getApplicationModelBase();
		return modelBase.getCurrentBaseListingsRequest();
	}
	
	@Override
	public void onSortClick() {
		// In list-only mode the sort reads and changes the intent's request. Otherwise it changes
		// the model's base request, which retrieveListings(bounds) clones, so setting its sort
		// order first carries the choice into the new search.
		final boolean listOnly = mViewMode == ViewMode.LIST_ONLY;
		
		// Show a dialog to choose the sort order
		List<Map<String, String>> sortOptions = JSAResourceUtil.parseStringMapArray(getResources(),
				R.xml.arrays, "listing_sort_options");
		// All three lists come from the same parsed options, so one index selects a title, its
		// value and its analytics label.
		final List<String> sortTitles = JSAArrayUtil.map(sortOptions, new JSAFilterUtil.MapItemMapFunction("title"));
		final List<String> sortValues = JSAArrayUtil.map(sortOptions, new JSAFilterUtil.MapItemMapFunction("value"));
		final List<String> sortAnalytics= JSAArrayUtil.map(sortOptions, new JSAFilterUtil.MapItemMapFunction("analytics"));
		
		// indexOf gives -1 when the current order is not among the values; the dialog then checks
		// no item, and any choice counts as a change.
		final int sortOrderIndex = sortValues.indexOf(
				listOnly ? mListingRequest.getSortOrder() : getListingsRequest().getSortOrder());
		
		 new AlertDialog.Builder(this)
				.setTitle(getString(R.string.sort))
				.setSingleChoiceItems(JSAArrayUtil.toArray(sortTitles, String.class),
						sortOrderIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking the item that is already checked only closes the dialog.
						dialog.dismiss();
						// Check if the selected sort order is different to the current sort order
						if (which != sortOrderIndex) {
							// Track the chosen sort order
							RESApplicationBase.getAnalyticsTracker().trackEvent("listings", "list",
									sortAnalytics.get(which), 1);

							if (listOnly) {
								retrieveListings(mListingRequest, sortValues.get(which));
							} else {
								getListingsRequest().setSortOrder(sortValues.get(which));
								retrieveListings(mMapFragment.getMapBounds());
							}
							
							updateView();
						}
					}
		}).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.search_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Each icon shows the view a tap switches to. In list view the second item sorts; on the
	    // map it refines. The map toggle is hidden in list-only mode.
	    MenuItem mapItem = menu.findItem(R.id.map_list);
	    MenuItem filterItem = menu.findItem(R.id.sort_filter);
	    
	    mapItem.setIcon(mShowingListView ? R.drawable.ic_map_white_24dp : R.drawable.ic_list_white_24dp);
	    filterItem.setIcon(mShowingListView ? R.drawable.ic_sort_white_24dp : R.drawable.ic_filter_list_white_24dp);
	    mapItem.setVisible(mViewMode != ViewMode.LIST_ONLY);
	    
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
        default:
        	// Switching to the list searches the current map bounds only when showListView reports
        	// a real switch. The menu is rebuilt afterwards so the icons follow the new view.
        	if (item.getItemId() == R.id.map_list) {
        		if (mShowingListView) {
					showMapView();
        		} else {
        			boolean listingsShown = showListView(true);
        			if (listingsShown) {
						retrieveListings(mMapFragment.getMapBounds());
					}
        		}
        		supportInvalidateOptionsMenu();
        	}
        	if (item.getItemId() == R.id.sort_filter) {
        		if (mShowingListView) {
        			onSortClick();
        		} else {
        			onRefineClick();
        		}
        	}
        	// Every item other than home also passes through the superclass, and its return value
        	// is used.
        	result = super.onOptionsItemSelected(item);
        	break;
	    }
	    
	    return result;
	}

	private class SimplePagerAdapter extends JSAFragmentPagerAdapter {
		public SimplePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Page 0 is the map and page 1 the list; getItem, getItemTag, showMapView and
			// showListView all rely on this order.
			return 2;
		}

		@Override
		public Fragment getItem(int i) {
			return i == 0 ? mMapFragment : mListFragment;
		}

		@Override
		protected String getItemTag(int position) {
			return position == 0 ? MAP_FRAGMENT_TAG : LIST_FRAGMENT_TAG;
		}
	}

	/**
	 * Performs a listings request to the server
	 */
	private class SendListingsRequestAsyncTask extends RESServerRequestUtil.SendListingsRequestAsyncTask {
		/**
		 * Kept so that onPostExecute hands the list fragment the request that produced the result.
		 */
		private RESListingResource.ListingsRequest mRequest;
		
		public SendListingsRequestAsyncTask(
				RESListingResource.ListingsRequest listingRequest) {
			super(RESSearchMapActivityBase.this, listingRequest);
			mRequest = listingRequest;
		}
		
		@Override
		protected void onPreExecute() {
		    // The dialog can be cancelled, and cancelling it cancels whichever task
		    // mListingSearchTask holds at that moment.
		    mListingSearchDialog = ProgressDialog.show(RESSearchMapActivityBase.this, getString(R.string.retrieving_listings),
		            getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		        	if (mListingSearchTask != null) {
		        		mListingSearchTask.cancel(true);
		        	}
		        }
		    });
		}
		
		@Override
		protected void onPostExecute(RESListingResource.ListingsResult listingResult) {
			if (mListingSearchDialog != null) {
				mListingSearchDialog.dismiss();
			}
			
			// Both fields are cleared whether or not the task was cancelled.
			mListingSearchDialog = null;
			mListingSearchTask = null;
			
			if (!isCancelled()) {
				// A null result means the request failed and is reported with a toast; a cancelled
				// task leaves the list unchanged.
				if (listingResult == null) {
					Toast.makeText(RESSearchMapActivityBase.this, R.string.error_retrieving_listings, Toast.LENGTH_SHORT).show();
				} else {
					mListFragment.setListingsRequestAndResult(mRequest, listingResult);
				}
			}
		}
	}
}
