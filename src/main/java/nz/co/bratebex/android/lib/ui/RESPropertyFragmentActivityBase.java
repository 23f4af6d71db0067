/*
 * Shows one property listing in tabs. A details tab is always shown, and an affordability tab is
 * added when the subclass's showAffordabilityTab allows it for the current listing type. onCreate
 * builds the tabs, reads the listing id from the launching intent and starts a background task
 * that runs two jobs: one fetches the listing from the server or the local database, and the other
 * looks up the listing's my-property entry. When the task finishes, it gives the listing to the
 * tab fragments and refreshes the action bar menu, or it closes the screen if nothing loaded. Menu
 * actions then add or remove the listing locally and start sync services, email it, or open the
 * map screen. Broadcast receivers registered here are tracked so that any still registered are
 * dropped in onDestroy.
 */
package nz.co.bratebex.android.lib.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask.BackgroundJobMethod;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.database.RESDbListingDetail;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheMyPropertyListingJob;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil.AddRecentListingIntentService;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil.CacheMyPropertyListingIntentService;
import nz.co.bratebex.android.lib.eo.server.job.RESListingDetailJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingDetailResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingDetailResource.ListingDetailsRequest;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil.PingListingDetailsServiceIntentService;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService;
import nz.co.bratebex.android.lib.ui.property.RESPropertyAffordabilityFragment;
import nz.co.bratebex.android.lib.ui.property.RESPropertyDetailsFragment;
import nz.co.bratebex.android.lib.ui.property.RESPropertyDetailsFragment.FragmentListener;
import nz.co.bratebex.android.lib.util.RESSupportTabManager;

import org.jsoup.Jsoup;

public abstract class RESPropertyFragmentActivityBase extends JSASherlockFragmentActivity implements FragmentListener, JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * Intent extra key written by getStartActivityIntent and read in onCreate; both must use it
	 * for the id to arrive.
	 */
	private static final String	EXTRA_LISTING_ID	= "listingId";
	
    private RESPropertyDetailsFragment  mPropertyDetailsFragment;
    private RESPropertyAffordabilityFragment mPropertyAffordabilityFragment;
    /**
     * Holds the tabs; onCreate adds the fragments to it and onSaveInstanceState reads its selected
     * index from it.
     */
    private RESSupportTabManager mManager;
    
    /**
     * Kept so that onDestroy can cancel the load if the screen closes before it finishes.
     */
    private LoadListingDetailsAsyncTask mLoadListingTask;
        
    /**
     * Null until the load task delivers a listing; the menu hides add, remove and map while it is
     * null, which keeps the add and remove handlers from reading a null listing.
     */
    private FullListing     mListing;
    private int             mListingId;
    /**
     * Set from the second job's result and flipped by the add and remove handlers; it decides
     * whether the menu shows add or remove.
     */
    private boolean			mIsMyPropertyListing;
    
    /**
     * Receivers registered through this activity, so onDestroy can unregister any still
     * registered.
     */
    private List<BroadcastReceiver> mRegisteredReceivers = new ArrayList<BroadcastReceiver>();
    
    /**
     * Resolves the concrete activity class from the application model under the
     * "property_fragment_activity" key, so the subclass of this abstract base is what gets
     * launched.
     */
    public static Intent getStartActivityIntent(Activity activity, int listingId) {        
        Class<?> cls = RESApplicationBase.getApplicationModelBase().getActivityIntentClass("property_fragment_activity");
        Intent intent = new Intent(activity, cls);
        intent.putExtra(EXTRA_LISTING_ID, listingId);
        return intent;
    }
    
    public static void startActivity(Activity activity, int listingId) {
        Intent intent = RESPropertyFragmentActivityBase.getStartActivityIntent(activity, listingId);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.property_layout);   
        
        int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Tab contents go into the view with id realtabcontent; no tab listener is passed.
        mManager = new RESSupportTabManager(this, (RESSupportTabManager.TabListener) null, R.id.realtabcontent);
        mManager.addTab("propertyDetails", getString(R.string.details), RESPropertyDetailsFragment.class);    
        
        // The affordability tab is optional, so mPropertyAffordabilityFragment below can be null,
        // and onPostExecute checks it before use.
        if(showAffordabilityTab(listingTypeId)) {
            mManager.addTab("propertyAffordability", getString(R.string.affordability), RESPropertyAffordabilityFragment.class);
        }
        
        // Reselects the tab saved as "index" by onSaveInstanceState; this runs after the tabs are
        // added because the selected index must exist.
        if(icicle != null) {
            actionBar.setSelectedNavigationItem(icicle.getInt("index", 0));
        }
                
        mPropertyDetailsFragment = (RESPropertyDetailsFragment)mManager.getFragment("propertyDetails");
        mPropertyAffordabilityFragment = (RESPropertyAffordabilityFragment)mManager.getFragment("propertyAffordability");
        
        // A missing intent or extra gives id 0, which is still tracked and requested.
        mListingId = getIntent() != null ? getIntent().getIntExtra(EXTRA_LISTING_ID, 0) : 0;
            
        // The details fragment reports enquiry and image clicks back through onEnquireClick and
        // showListingImages.
        mPropertyDetailsFragment.setFragmentListener(this);
        
        // Paired with unregisterListener in onDestroy.
        RESApplicationBase.getApplicationModelBase().registerListener(this);
        
        // tracking
        RESApplicationBase.getAnalyticsTracker().trackPageView(String.format(RESConstantsBase.PAGE_LISTING_ID, mListingId));
        
        // Runs last, after the fragments are looked up, because the task's result is delivered to
        // them.
        loadListing();
    }
    
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
    	// Every receiver is recorded before registration so onDestroy can unregister it even if
    	// the caller never does.
    	mRegisteredReceivers.add(receiver);
        return super.registerReceiver(receiver, intentFilter);
    }
    
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
    	// Only receivers in the list are passed on to the platform; an unknown or already removed
    	// receiver is ignored instead of reaching super.
    	boolean remove = mRegisteredReceivers.remove(receiver);
    	if(remove) {
    		super.unregisterReceiver(receiver);
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same tab after the activity is recreated.
        outState.putInt("index", mManager.getSelectedTabIndex());
    }
        
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mLoadListingTask != null) {
            // Stops the load that may still be pending when the screen goes away.
            mLoadListingTask.cancel(true);
        }
        
        RESApplicationBase.getApplicationModelBase().unregisterListener(this);
        
        // Calls super directly so that the overridden unregisterReceiver does not remove items
        // from the list while it is being iterated; a failure for one receiver is swallowed so the
        // rest are still unregistered.
        for(BroadcastReceiver receiver : mRegisteredReceivers) {
        	try {
        		super.unregisterReceiver(receiver);
        	}
        	catch(Exception e) {}
        }

    }
    
    @Override
    public void onEnquireClick(FullListing listing) {
        Intent intent = new Intent(getApplicationContext(), RESEnquiryFragmentActivity.class);
        intent.putExtra("listing", listing);
        startActivity(intent);
    }
        
    @Override
    public void showListingImages(int imagePosition) {
        Intent intent = new Intent(getApplicationContext(), RESPropertyImagesFragmentActivity.class);
        // Uses the loaded mListing rather than a listing from the fragment; putBundle also records
        // which image to open first.
        RESPropertyImagesFragmentActivity.putBundle(intent, mListing, imagePosition);
        startActivity(intent);        
    }        
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // All three menus are inflated every time, and onPrepareOptionsMenu then hides items
        // according to the current state.
        menuInflater.inflate(R.menu.property_menu, menu);  
        menuInflater.inflate(R.menu.property_menu_remove, menu);
        menuInflater.inflate(R.menu.property_menu_add, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        MenuItem removeItem = menu.findItem(R.id.remove);
        // Once the listing is loaded, exactly one of remove and add is visible; before that, both
        // are hidden.
        removeItem.setVisible(mListing != null && mIsMyPropertyListing);
        
        MenuItem addItem = menu.findItem(R.id.add);
        addItem.setVisible(mListing != null && !mIsMyPropertyListing);
        
        MenuItem mapItem = menu.findItem(R.id.map);
        // The map item may be absent from the inflated menus, hence the null check; it shows only
        // when the listing has a location.
        if(mapItem != null) {
            mapItem.setVisible(mListing != null && mListing.location != null);
        }        
        
        return result;
    }    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other id goes to the superclass.
        boolean result = true;
        if(item.getItemId() == R.id.add) {
            onAddToMyProperty();
        } else if(item.getItemId() == R.id.remove) {
            onRemoveFromMyProperty();
        } else if(item.getItemId() == R.id.email) {
            onEmailListing();    
        } else if(item.getItemId() == R.id.map){
            onShowMapView();
		} else if(item.getItemId() == android.R.id.home) {
			// The up arrow just finishes, returning to whatever launched this screen.
			finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
	}

	private void onAddToMyProperty() {
        RESApplicationBase.getAnalyticsTracker().trackEvent("listing", "details", "add-to-my-property", 1L);
        
        // local add
        SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        // Needs mListing to be non-null, which holds because the add item is only visible once the
        // listing has loaded.
        RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().insertItem(mListing.id, db);
        
        // sync add with server async
        SynchroniseMyPropertyListingsIntentService.startServiceLoggedIn(getApplicationContext());
        
        // invalidate action bar menu to allow menu to update
        supportInvalidateOptionsMenu();
        
        // toast message
        Toast.makeText(getApplicationContext(), getString(R.string.added_to_my_property), Toast.LENGTH_SHORT).show();        
        
        // update cache
        CacheMyPropertyListingIntentService.startService(getApplicationContext(), mListingId);    
        // The menu refresh requested above happens later on the main thread, so setting the flag
        // here still makes remove replace add.
        mIsMyPropertyListing = true;
    }

    private void onRemoveFromMyProperty() {
        RESApplicationBase.getAnalyticsTracker().trackEvent("listing", "details", "remove-from-my-property", 1L);
        
        // local remove
        SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        // The row is keyed by the listing id as a string, as the detail table lookups in
        // getMethods also are.
        RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().deleteRow(Integer.toString(mListing.id), db);
        
        // invalidate action bar menu to allow menu to update
        supportInvalidateOptionsMenu();
        
        // sync remove with server async
        SynchroniseMyPropertyListingsIntentService.startServiceLoggedIn(getApplicationContext());
        
        // toast message
        Toast.makeText(getApplicationContext(), getString(R.string.removed_from_my_property), Toast.LENGTH_SHORT).show();
        
        // update cache
        RESApplicationBase.getApplicationModelBase().addCachedMyPropertyListing(mListingId, null);
        // The cache entry for this id is set to null instead of being reloaded, and the flag swaps
        // the menu back to add.
        mIsMyPropertyListing = false;
    }
    
    private void onEmailListing() {
        // Email needs the teaser, description and url, so nothing happens before the listing
        // loads.
        if(mListing == null) {
            return;
        }
        RESApplicationBase.getAnalyticsTracker().trackEvent("listing", "details", "email-property", 1L);
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mListing.teaser);
        intent.putExtra(Intent.EXTRA_TEXT, constructEmailBody());
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));    
    }

	private String constructEmailBody() {
        // The description is HTML and is reduced to plain text with Jsoup; a null description
        // stays null so the next step drops it.
        String[] parts = new String[] { mListing.description != null ? Jsoup.parse(mListing.description).text() : null, mListing.url };
        parts = JSAArrayUtil.toArray(JSAArrayUtil.filter(parts, new JSAFilterUtil.NonNullFilterFunction<String>()), String.class);
		// Non-null parts are joined with a blank line, so with both parts the body is the text, an
		// empty line, then the url; with no description it is just the url.
		return JSAArrayUtil.join(parts, "\n\n");
	}
    
    private void onShowMapView() {
		// The map item only shows when mListing and its location are set, so this receives a
		// loaded listing.
		startActivity(buildPropertyMapActivityIntent(mListing));
    }
    
	private Intent buildPropertyMapActivityIntent(FullListing listing) {
	    Intent intent = new Intent(getApplicationContext(), RESPropertyMapFragmentActivity.class);
	    RESPropertyMapFragmentActivity.putBundle(intent, listing);
	    return intent;
	}


    /**
     * Decides per listing type id, which onCreate reads from the application model.
     */
    protected abstract boolean showAffordabilityTab(int listingTypeId);
        
    private void loadListing() {
        // The request carries only the listing id; the task runs both jobs built by getMethods.
        mLoadListingTask = new LoadListingDetailsAsyncTask(new ListingDetailsRequest(mListingId));
        mLoadListingTask.execute();
    }
    
    /**
     * Builds the two jobs run by the load task; their order fixes the order of the results, with
     * index 0 the listing and index 1 the my-property entry, as onPostExecute reads them.
     */
    private static List<BackgroundJobMethod<?>> getMethods(final RESListingDetailResource.ListingDetailsRequest request, final Context context, final Handler handler) {
        // method to load listing
        BackgroundJobMethod<FullListing> loadListingMethod = new BackgroundJobMethod<FullListing>() {            
            @Override
            public FullListing execute() {
                SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
                RESDbListingDetail dbListingDetail = RESApplicationBase.getDbHelperBase().getDbListingDetail();
                boolean exists = dbListingDetail.exists(Integer.toString(request.getListingId()), db);
                FullListing result = null;
                if(!exists) {
                    // With no local row, the server job is the only source, and a null from it
                    // stays null.
                    result = JSABackgroundJob.Helper.execute(new RESListingDetailJob(), context, RESListingDetailJob.buildBundleGetListingDetails(request), handler);
                } else {
                    // in db so get that one
                    boolean cacheValid = dbListingDetail.isDataRefreshRequired(request.getListingId(), db);
                    // When isDataRefreshRequired returns true, the server is tried first; for
                    // example, a stored row that needs a refresh and a server that returns null
                    // leads to the refresh service below and the stored copy.
                    if(cacheValid) {
                        result = JSABackgroundJob.Helper.execute(new RESListingDetailJob(), context, RESListingDetailJob.buildBundleGetListingDetails(request), handler);
                    }
                    
                    // get from db cache
                    if(!cacheValid || result == null) {
                        
                        // fire off refresh service request
                        if(exists) {
                            // Reached when the server was not asked or returned null; a background
                            // service is asked to refresh the stored details while the stored copy
                            // is returned below.
                            PingListingDetailsServiceIntentService.startService(context, request);
                        }                        
                        
                        // Within this branch exists is always true, so the row is read from the
                        // database.
                        result = exists ? dbListingDetail.getItem(Integer.toString(request.getListingId()), db, true) : null;                        
                    }
                }        
                
                return result;
            }
        };
        
        BackgroundJobMethod<MyPropertyListing> loadMyPropertyMethod = new BackgroundJobMethod<MyPropertyListing>() {
            @Override
            public MyPropertyListing execute() {
                // A non-null result from this caching job is what onPostExecute takes as the
                // listing being in the user's list.
                return JSABackgroundJob.Helper.execute(new RESCacheMyPropertyListingJob(), context, RESCacheMyPropertyListingJob.buildBundle(request.getListingId()), handler);
            }
            
        };
        
        // Order matters: the listing job comes first and the my-property job second.
        return JSAArrayUtil.toArrayList(new BackgroundJobMethod<?>[] { loadListingMethod, loadMyPropertyMethod });
    }
    
    private class LoadListingDetailsAsyncTask extends JSABackgroundJobMultiAsyncTask {
        public LoadListingDetailsAsyncTask(RESListingDetailResource.ListingDetailsRequest request) {
            // The Handler is created on the thread that builds the task, which is the main thread
            // when called from onCreate; both jobs get the application context rather than the
            // activity.
            super(RESPropertyFragmentActivityBase.getMethods(request, getApplicationContext(), new Handler()), getApplicationContext());
        }
        
        @Override
        protected void onPostExecute(List<Object> result) {
            FullListing listing = null;
            MyPropertyListing myPropertyListing = null;
            // Each index is guarded separately, so a null or short result list yields nulls
            // instead of an exception.
            if(result != null && result.size() != 0) {
                listing = (FullListing) result.get(0);
            }
            if(result != null && result.size() >= 2) {
                myPropertyListing = (MyPropertyListing) result.get(1);
            }
            // Any non-null second result counts as saved; for example, a result of [listing, null]
            // leaves add visible.
            mIsMyPropertyListing = (myPropertyListing != null);

            mListing = listing;
            
            // Without a listing the screen has nothing to show, so it reports the error and
            // closes.
            if(listing == null) {
                Toast.makeText(RESPropertyFragmentActivityBase.this, R.string.error_retrieving_listing_details, Toast.LENGTH_LONG).show();
                finish();
            } else {                
                mPropertyDetailsFragment.setListing(mListing);
                // Null when the affordability tab was not added.
                if(mPropertyAffordabilityFragment != null) {
                    mPropertyAffordabilityFragment.setListing(listing);
                }
                // need to call to refresh options menu
                supportInvalidateOptionsMenu(); 
                
                // Starts AddRecentListingIntentService only after a successful load.
                AddRecentListingIntentService.startService(getApplicationContext(), mListing);
            }
        }
    }
    
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        if(event.equals("cachedMyPropertyListing")) {            
        }
    }
    
}
