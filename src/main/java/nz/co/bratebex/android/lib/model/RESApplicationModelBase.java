/*
 * Holds the app's shared state: login, the current listing type, search requests, bounded caches
 * of server results, ad images and sync status. Values that must outlive the process go through
 * the inherited shared-preference and persistent-property helpers, while server data lives in
 * transient in-memory fields. Writers update a field while holding getLock(), then call
 * dispatchEvent with one of the public key constants once the lock is released. Listeners are told
 * which kind of state changed. Subclasses supply the listing-type ids, titles, ad sections and
 * inspection options, which the getCurrent* helpers bind to the selected listing type.
 */
package nz.co.bratebex.android.lib.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMapUtil;
import nz.co.meldavia.android.util.JSATimeUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource.District;
import nz.co.bratebex.android.lib.eo.server.rest.RESFeaturedListingResource.FeaturedListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource.InitialListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.ListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource.ListingType;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource.ListingTypeSubType;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsResult;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource.Region;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource.Suburb;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource.ATM;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource.Branch;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource.RatesResult;
import nz.co.bratebex.android.lib.ui.myproperty.RESOpenHomesArrayAdapter.AdapterItem;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption.Details;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Abstract model base. A concrete subclass must supply getListingTypeIds() with at least one id,
 * because the current listing type falls back to the first element of that array.
 */
public abstract class RESApplicationModelBase extends JSAModel {

    /**
     * Capacity passed to each JSAMapUtil.FixedLengthMap built below. The maps are created lazily
     * on the first add, so these limits only apply once a cache exists.
     */
    private static final int MAX_INITIAL_LISTING_PAIRS = 10;
    private static final int MAX_CURRENT_MAP_LISTINGS_PAIRS = 10;
    private static final int MAX_CACHED_LISTING_DISTANCE_PAIRS = 10;
    private static final int MAX_CACHED_DISTRICT_PAIRS = 10;
    private static final int MAX_CACHED_SUBURB_PAIRS = 10;
    private static final int MAX_CACHED_MY_PROPERTY_LISTINGS = 10;

    /**
     * Stored in shared preferences by its constant name, so renaming a constant makes saved values
     * unreadable by getMapAppearance.
     */
    public static enum MapAppearance {
        MAP,
        HYBRID
    }

    /**
     * Event keys passed to dispatchEvent. Several, such as LOGGED_IN_USER, MAP_APPEARANCE and the
     * two sync-time keys, also go as the extra argument to setSharedPreference. Changing a string
     * changes what listeners must match.
     */
    public static final String LOGGED_IN_USER = "loggedInUser";
    public static final String CURRENT_LISTING_TYPE_ID = "currentListingTypeId";
    public static final String CURRENT_LISTINGS = "currentListings";
    public static final String CURRENT_MAP_LISTINGS = "currentMapListings";
    public static final String CURRENT_MAP_LISTING_REQUEST_COUNT = "currentMapListingRequestCount";
    public static final String CURRENT_INITIAL_LISTING = "currentInitialListings";
    public static final String CURRENT_FEATURED_LISTINGS = "currentFeaturedListings";
    public static final String CACHED_LISTING_DISTANCES = "cachedListingDistances";
    public static final String CACHED_LISTING_TYPES = "cachedListingTypes";
    public static final String CACHED_LISTING_TYPE_SUB_TYPES = "cachedListingTypeSubTypes";
    public static final String CACHED_REGIONS = "cachedRegions";
    public static final String CACHED_DISTRICTS = "cachedDistricts";
    public static final String CACHED_SUBURBS = "cachedSuburbs";
    public static final String CACHED_MY_PROPERTY_LISTING = "cachedMyPropertyListing";
    public static final String CACHED_OPEN_HOMES = "cachedOpenHomes";
    public static final String CACHED_OPEN_HOME_ADAPTER_ITEMS = "cachedPresentableOpenHomes";
    public static final String CACHED_WESTPAC_BRANCHES = "cachedWestpacBranches";
    public static final String CACHED_WESTPAC_ATMS = "cachedWestpacATMs";
    public static final String CURRENT_WESTPAC_RATES = "currentWestpacRates";
    public static final String CURRENT_USER_LOCATION = "userLocation";
    public static final String MAP_APPEARANCE = "mapAppearance";

    public static final String AD_IMAGE = "adImage";

    /**
     * The two sync-time keys name events only. The preference keys themselves are built per server
     * as "lastSyncTime:<server>" and "lastSyncEndTime:<server>".
     */
    public static final String LAST_SERVER_SYNC_TIME = "lastServerSyncTime";
    public static final String LAST_SERVER_SYNC_END_TIME = "lastServerSyncEndTime";
    public static final String SYNCHRONISING = "synchronising";

    private static final long serialVersionUID = 1863360555936709924L;

    /**
     * Every cache field is transient, so it is skipped by Java serialization and is null after
     * deserialization or before first use. That is why each accessor either creates the field on
     * demand or treats null as empty.
     */
    private transient SparseArray<ListingsRequest> mCurrentBaseListingsRequests;
    private transient SparseArray<MapListingsRequest> mCurrentBaseMapListingsRequests;
    /**
     * Wrapped in Collections.synchronizedMap once created. Single calls are synchronized, but a
     * caller iterating the map returned by getCurrentMapListings must synchronize on that map
     * itself.
     */
    private transient Map<RESMapListingResource.MapListingsRequest, MapListingsResult> mCurrentMapListings;
    /**
     * Number of map-listing requests in flight. It never goes below zero because decrement stops
     * at zero.
     */
    private transient int mCurrentMapListingRequestCount;
    private transient List<FeaturedListing> mCurrentFeaturedListings;
    private transient Map<Integer, InitialListing> mCurrentInitialListing;
    private transient List<RESListingTypeResource.ListingType> mListingTypes;
    private transient List<RESListingTypeResource.ListingTypeSubType> mListingSubTypes;
    private transient Map<Integer, Integer> mCachedListingDistances;
    private transient List<RESRegionResource.Region> mRegions;
    private transient Map<Integer, List<RESDistrictResource.District>> mDistricts;
    private transient Map<Integer, List<RESSuburbResource.Suburb>> mSuburbs;
    private transient Map<Integer, MyPropertyListing> mMyPropertyListings;
    private transient List<JSATuple<OpenHome, FullListing>> mOpenHomes;
    private transient List<AdapterItem> mOpenHomeAdapterItems;
    private transient List<RESWestpacResource.Branch> mBranches;
    private transient List<RESWestpacResource.ATM> mATMs;
    private transient RatesResult mCurrentWestpacRates;
    private transient Location mCurrentUserLocation;

    /**
     * Keyed by ad section string. These are plain HashMaps with no size limit, unlike the
     * FixedLengthMap caches above.
     */
    private transient Map<String, File> mAdImages;
    private transient Map<String, String> mAdImageUrl;
    private transient Map<String, Boolean> mSynchronisingMap;


    /**
     * Hooks the subclass implements. Several are reached only through getCurrentAdhubSection,
     * getCurrentListingTypeTitle and getCurrentInspectionOptions, which pass the current listing
     * type id.
     */
    protected abstract String getAdhubSection(int listingTypeId, String sectionCode);
    public abstract Class<? extends Activity> getActivityIntentClass(String actionIntentName);
    public abstract int[] getListingTypeIds();
    public abstract int getMyPropertyChannel();
    protected abstract String getListingTypeTitle(int listingTypeId);
    public abstract String getAdhubFormatUrl();
    public abstract List<RESInspectionOption.Config> getInspectionOptions(int listingTypeId);
    public abstract String getGoogleAnalyticsTrackingCode();

    @Override
    protected SharedPreferences getSharedPreferences() {
        // Uses the app-wide default preferences file, so the credentials, inspection options, map
        // appearance and sync times below all share one store.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public RESApplicationModelBase(Context context) {
        super(context);
    }

    public boolean isUserLoggedIn() {
        return getLoggedInUser() != null;
    }

    /**
     * Returns (username, password) only when both preferences are present. If either one is
     * missing the user counts as logged out, and isUserLoggedIn relies on that.
     */
    public JSATuple<String,String> getLoggedInUser() {
        // Read through the cached-preference helper.
        final String username = getCachedStringSharedPreference("loggedInUsername", null);
        final String password = getCachedStringSharedPreference("loggedInUserPassword", null);
        return username == null || password == null ? null : new JSATuple<String, String>(username, password);
    }

    public void setLoggedInUser(String username, String password) {
        setSharedPreference("loggedInUsername", username);
        // Only the password write passes LOGGED_IN_USER as the extra argument, so the username
        // must be written first to be in place when that write completes.
        setSharedPreference("loggedInUserPassword", password, LOGGED_IN_USER);
    }

    /**
     * Writes null for both values, so getLoggedInUser and isUserLoggedIn then see no user.
     */
    public void removeLoggedInUser() {
        setLoggedInUser(null, null);
    }

    /**
     * Re-sends the current login state without changing it.
     */
    public void notifyLoggedInUser() {
        dispatchEvent(LOGGED_IN_USER, isUserLoggedIn());
    }

    public int getCurrentListingTypeId() {
        // Defaults to the first id from getListingTypeIds(). If the subclass returns an empty
        // array, this throws ArrayIndexOutOfBoundsException.
        return (Integer) getPersistentProperty(CURRENT_LISTING_TYPE_ID, getListingTypeIds()[0]);
    }

    public void setCurrentListingTypeId(int listingTypeId) {
        setPersistentProperty(CURRENT_LISTING_TYPE_ID, listingTypeId);
    }

    /**
     * Moves to the next id in getListingTypeIds() and wraps around at the end. For example, with
     * ids {4, 7, 9} and current 9 at index 2, (2 + 1) % 3 = 0 selects 4.
     */
    public synchronized void toggleCurrentListingTypeId() {
        int idIndex = JSAArrayUtil.indexOf(getCurrentListingTypeId(), getListingTypeIds());
        setCurrentListingTypeId(getListingTypeIds()[(idIndex + 1) % getListingTypeIds().length]);
    }

    /**
     * Returns one mutable ListingsRequest per listing type, creating it the first time that type
     * is asked for. Callers edit the returned object in place, and the edits persist for that type
     * across toggles.
     */
    public synchronized ListingsRequest getCurrentBaseListingsRequest() {
        int currentListingTypeId = getCurrentListingTypeId();
        if (mCurrentBaseListingsRequests == null) {
            mCurrentBaseListingsRequests = new SparseArray<ListingsRequest>();
        }
        // Keyed by listing type id in a SparseArray. A missing entry reads as null, which triggers
        // creation of a fresh default request.
        if (mCurrentBaseListingsRequests.get(currentListingTypeId) == null) {
            mCurrentBaseListingsRequests.put(currentListingTypeId, new ListingsRequest());
        }
        return mCurrentBaseListingsRequests.get(currentListingTypeId);
    }

    /**
     * Same per-type, create-on-first-use scheme as getCurrentBaseListingsRequest, but for map
     * searches kept separately from list searches.
     */
    public synchronized MapListingsRequest getCurrentBaseMapListingsRequest() {
        int currentListingType = getCurrentListingTypeId();
        if (mCurrentBaseMapListingsRequests == null) {
            mCurrentBaseMapListingsRequests = new SparseArray<MapListingsRequest>();
        }
        if (mCurrentBaseMapListingsRequests.get(currentListingType) == null) {
            mCurrentBaseMapListingsRequests.put(currentListingType, new MapListingsRequest());
        }
        return mCurrentBaseMapListingsRequests.get(currentListingType);
    }

    /**
     * May return null until the first addCurrentMapListing call. Callers must null-check the
     * result.
     */
    public Map<MapListingsRequest, MapListingsResult> getCurrentMapListings() {
        return mCurrentMapListings;
    }

    /**
     * Stores a result under its request key in a map built with capacity
     * MAX_CURRENT_MAP_LISTINGS_PAIRS. A repeated request key replaces the earlier result.
     */
    public void addCurrentMapListing(MapListingsRequest request, MapListingsResult result) {
        synchronized (getLock()) {
            if (mCurrentMapListings == null) {
                mCurrentMapListings = Collections.synchronizedMap(new JSAMapUtil.FixedLengthMap<MapListingsRequest, MapListingsResult>(MAX_CURRENT_MAP_LISTINGS_PAIRS));
            }
            mCurrentMapListings.put(request, result);
        }
        // Dispatched after the lock is released, so listeners run without holding getLock(). They
        // receive the whole map, not only the new pair.
        dispatchEvent(CURRENT_MAP_LISTINGS, mCurrentMapListings);
    }

    /**
     * If no result was ever added, the method returns early and dispatches no event.
     */
    public void clearCurrentMapListings() {
        synchronized (getLock()) {
            if (mCurrentMapListings == null) {
                return;
            }
            mCurrentMapListings.clear();
        }
        dispatchEvent(CURRENT_MAP_LISTINGS, mCurrentMapListings);
    }

    /**
     * Read without locking.
     */
    public int getCurrentMapListingRequestCount() {
        return mCurrentMapListingRequestCount;
    }

    /**
     * The event carries the count as it is read after the lock is released.
     */
    public void incrementCurrentMapListingRequestCount() {
        synchronized (getLock()) {
            ++mCurrentMapListingRequestCount;
        }
        dispatchEvent(CURRENT_MAP_LISTING_REQUEST_COUNT, mCurrentMapListingRequestCount);
    }

    public void decrementCurrentMapListingRequestCount() {
        synchronized (getLock()) {
            // Keeps the count non-negative. An extra decrement at zero is ignored and sends no
            // event.
            if (mCurrentMapListingRequestCount == 0) {
                return;
            }
            --mCurrentMapListingRequestCount;
        }
        dispatchEvent(CURRENT_MAP_LISTING_REQUEST_COUNT, mCurrentMapListingRequestCount);
    }

    /**
     * Null until setCurrentFeaturedListings is called. The setter stores the caller's list
     * reference as-is.
     */
    public List<FeaturedListing> getCurrentFeaturedListings() {
        return mCurrentFeaturedListings;
    }

    /**
     * Accepts null, unlike the cached-list setters, and dispatches whatever was stored.
     */
    public void setCurrentFeaturedListings(List<FeaturedListing> listings) {
        mCurrentFeaturedListings = listings;
        dispatchEvent(CURRENT_FEATURED_LISTINGS, mCurrentFeaturedListings);
    }

    /**
     * Returns null both when no distance cache exists yet and when the listing has no entry. The
     * int parameter is autoboxed for the lookup.
     */
    public synchronized Integer getCachedListingDistance(int listingId) {
        return mCachedListingDistances == null ? null : mCachedListingDistances.get(listingId);
    }

    /**
     * Distances are kept in a map capped by MAX_CACHED_LISTING_DISTANCE_PAIRS, keyed by listing
     * id.
     */
    public void addCachedListingDistance(int listingId, int distance) {
        synchronized (getLock()) {
            if (mCachedListingDistances == null) {
                mCachedListingDistances = Collections.synchronizedMap(new JSAMapUtil.FixedLengthMap<Integer, Integer>(MAX_CACHED_LISTING_DISTANCE_PAIRS));
            }
            mCachedListingDistances.put(listingId, distance);
        }
        // The event payload is the new distance alone, not the listing id or the map.
        dispatchEvent(CACHED_LISTING_DISTANCES, distance);
    }

    /**
     * Looks up the entry for the current listing type, so it returns null after toggling to a type
     * with no stored initial listing.
     */
    public synchronized InitialListing getCurrentInitialListing() {
        return mCurrentInitialListing == null ? null : mCurrentInitialListing.get(getCurrentListingTypeId());
    }

    /**
     * Each listing type id holds at most one initial listing, and a later add for the same id
     * replaces it.
     */
    public void addCurrentInitialListing(Integer listingTypeId, InitialListing listing) {
        synchronized (getLock()) {
            if (mCurrentInitialListing == null) {
                mCurrentInitialListing = Collections.synchronizedMap(new JSAMapUtil.FixedLengthMap<Integer, InitialListing>(MAX_INITIAL_LISTING_PAIRS));
            }
            mCurrentInitialListing.put(listingTypeId, listing);
        }
        // The event carries the stored listing, which can be null if null was passed.
        dispatchEvent(CURRENT_INITIAL_LISTING, listing);
    }

    public RatesResult getCurrentWestpacRates() {
        return mCurrentWestpacRates;
    }

    /**
     * Accepts null, which the getter then returns.
     */
    public void setCurrentWestpacRates(RatesResult rates) {
        mCurrentWestpacRates = rates;
        dispatchEvent(CURRENT_WESTPAC_RATES, mCurrentWestpacRates);
    }

    /**
     * Never returns null. Before any set, it creates and keeps an empty list, so items a caller
     * adds to it stay cached.
     */
    public List<ATM> getCachedWestpacATMs() {
        if (mATMs == null) {
            mATMs = new ArrayList<ATM>();
        }
        return mATMs;
    }

    /**
     * Rejects null with IllegalArgumentException so the getter keeps its non-null guarantee. The
     * list reference is stored as-is.
     */
    public void setCachedWestpacATMs(List<ATM> atms) {
        if (atms == null) {
            throw new IllegalArgumentException();
        }
        mATMs = atms;
        dispatchEvent(CACHED_WESTPAC_ATMS, mATMs);
    }

    public List<Branch> getCachedWestpacBranches() {
        if (mBranches == null) {
            mBranches = new ArrayList<Branch>();
        }
        return mBranches;
    }

    public void setCachedWestpacBranches(List<Branch> branches) {
        if (branches == null) {
            throw new IllegalArgumentException();
        }
        mBranches = branches;
        dispatchEvent(CACHED_WESTPAC_BRANCHES, mBranches);
    }

    /**
     * Returns the map or null before the first addCachedDistricts. The ternary yields the field
     * either way.
     */
    public synchronized Map<Integer, List<District>> getCachedDistricts() {
        return mDistricts == null ? null : mDistricts;
    }

    /**
     * Districts are keyed by region.id, so a null region throws NullPointerException before
     * anything is stored.
     */
    public void addCachedDistricts(Region region, List<District> districts) {
        synchronized (getLock()) {
            if (mDistricts == null) {
                // The second argument true is passed to JSAMapUtil.FixedLengthMap for the
                // district, suburb and my-property caches, but not for the other fixed-length
                // maps.
                mDistricts = Collections.synchronizedMap(new JSAMapUtil.FixedLengthMap<Integer, List<District>>(MAX_CACHED_DISTRICT_PAIRS, true));
            }
            mDistricts.put(region.id, districts);
        }
        dispatchEvent(CACHED_DISTRICTS, mDistricts);
    }

    /**
     * Like getCachedDistricts, this returns null until the first suburb list is added.
     */
    public synchronized Map<Integer, List<Suburb>> getCachedSuburbs() {
        return mSuburbs == null ? null : mSuburbs;
    }

    /**
     * Keyed by district.id, so a null district throws before the map is touched. The event carries
     * the whole suburb map.
     */
    public void addCachedSuburbs(District district, List<Suburb> suburbs) {
        synchronized (getLock()) {
            if (mSuburbs == null) {
                mSuburbs = Collections.synchronizedMap(new JSAMapUtil.FixedLengthMap<Integer, List<Suburb>>(MAX_CACHED_SUBURB_PAIRS, true));
            }
            mSuburbs.put(district.id, suburbs);
        }
        dispatchEvent(CACHED_SUBURBS, mSuburbs);
    }

    /**
     * Returns null when no listing types have been set. Otherwise it searches the cached types for
     * one whose id equals the current listing type id.
     */
    public synchronized ListingType getCurrentCachedListingType() {
        if (mListingTypes == null) {
            return null;
        }
        // Captured in a final local so the anonymous matcher can read it.
        final int listingTypeId = getCurrentListingTypeId();
        return JSAArrayUtil.find(mListingTypes, new JSAArrayUtil.FindFunction<ListingType>() {
            @Override
            public boolean matches(ListingType item) {
                return item.id == listingTypeId;
            }
        });
    }

    /**
     * Unlike the other list caches, listing types have no getter that returns the whole list; it
     * is read only through getCurrentCachedListingType.
     */
    public void setCachedListingTypes(List<ListingType> types) {
        if (types == null) {
            throw new IllegalArgumentException();
        }
        mListingTypes = types;
        dispatchEvent(CACHED_LISTING_TYPES, mListingTypes);
    }

    /**
     * Lazily creates an empty list, so callers never receive null.
     */
    public List<ListingTypeSubType> getCachedListingTypeSubTypes() {
        if (mListingSubTypes == null) {
            mListingSubTypes = new ArrayList<RESListingTypeResource.ListingTypeSubType>();
        }
        return mListingSubTypes;
    }

    public void setCachedListingTypeSubTypes(List<ListingTypeSubType> types) {
        if (types == null) {
            throw new IllegalArgumentException();
        }
        mListingSubTypes = types;
        dispatchEvent(CACHED_LISTING_TYPE_SUB_TYPES, mListingSubTypes);
    }

    /**
     * Same pattern as the other list caches: an empty list until set, and setting null throws.
     */
    public List<Region> getCachedRegions() {
        if (mRegions == null) {
            mRegions = new ArrayList<RESRegionResource.Region>();
        }
        return mRegions;
    }

    public void setCachedRegions(List<Region> regions) {
        if (regions == null) {
            throw new IllegalArgumentException();
        }
        mRegions = regions;
        dispatchEvent(CACHED_REGIONS, mRegions);
    }

    /**
     * Each element pairs an open home with its full listing. The empty list created here is kept
     * as the cache.
     */
    public List<JSATuple<OpenHome, FullListing>> getCachedOpenHomes() {
            if (mOpenHomes == null) {
                mOpenHomes = new ArrayList<JSATuple<OpenHome, FullListing>>();
            }
        return mOpenHomes;
    }

    /**
     * Stores the caller's list and dispatches it under CACHED_OPEN_HOMES.
     */
    public void setCachedOpenHomes(List<JSATuple<OpenHome, FullListing>> homes) {
        if (homes == null) {
            throw new IllegalArgumentException();
        }
        mOpenHomes = homes;
        dispatchEvent(CACHED_OPEN_HOMES, mOpenHomes);
    }

    /**
     * Holds the adapter rows derived for display, kept apart from the raw open-home pairs above
     * and set independently of them.
     */
    public List<AdapterItem> getCachedOpenHomeAdapterItems() {
        if (mOpenHomeAdapterItems == null) {
            mOpenHomeAdapterItems = new ArrayList<AdapterItem>();
        }
        return mOpenHomeAdapterItems;
    }

    public void setCachedOpenHomeAdapterItems(List<AdapterItem> homes) {
        if (homes == null) {
            throw new IllegalArgumentException();
        }
        mOpenHomeAdapterItems = homes;
        dispatchEvent(CACHED_OPEN_HOME_ADAPTER_ITEMS, mOpenHomeAdapterItems);
    }

    /**
     * Returns null before any add or when the listing id has no entry.
     */
    public synchronized MyPropertyListing getCachedMyPropertyListing(int listingId) {
        return mMyPropertyListings == null ? null : mMyPropertyListings.get(listingId);
    }

    /**
     * Entries are keyed by listing id in a map capped by MAX_CACHED_MY_PROPERTY_LISTINGS. A
     * repeated id replaces the stored listing.
     */
    public void addCachedMyPropertyListing(int listingId, MyPropertyListing listing) {
        synchronized (getLock()) {
            if (mMyPropertyListings == null) {
                mMyPropertyListings = Collections.synchronizedMap(new JSAMapUtil.FixedLengthMap<Integer, MyPropertyListing>(MAX_CACHED_MY_PROPERTY_LISTINGS, true));
            }
            mMyPropertyListings.put(listingId, listing);
        }
        dispatchEvent(CACHED_MY_PROPERTY_LISTING, mMyPropertyListings);
    }

    public Location getCurrentUserLocation() {
        return mCurrentUserLocation;
    }

    /**
     * A null location is ignored and sends no event, so the last known location is kept.
     */
    public void setCurrentUserLocation(Location location) {
        synchronized (getLock()) {
            if (location == null) {
                return;
            }
            mCurrentUserLocation = location;
        }
        dispatchEvent(CURRENT_USER_LOCATION, mCurrentUserLocation);
    }

    /**
     * Returns null when no images have been cached or when the section has none.
     */
    public synchronized File getAdImage(String section) {
        return mAdImages == null ? null : mAdImages.get(section);
    }

    /**
     * Both ad maps raise the same AD_IMAGE event with the section string. Listeners cannot tell
     * from the event whether the file or the URL changed.
     */
    public void addAdImage(String section, File image) {
        synchronized (getLock()) {
            if (mAdImages == null) {
                mAdImages = new HashMap<String, File>();
            }
            mAdImages.put(section, image);
        }
        dispatchEvent(AD_IMAGE, section);
    }

    /**
     * Read under the instance monitor; adding a URL locks getLock().
     */
    public synchronized String getAdImageUrl(String section) {
        return mAdImageUrl == null ? null : mAdImageUrl.get(section);
    }

    /**
     * A later URL for the same section replaces the earlier one.
     */
    public void addAdImageUrl(String section, String url) {
        synchronized (getLock()) {
            if (mAdImageUrl == null) {
                mAdImageUrl = new HashMap<String, String>();
            }
            mAdImageUrl.put(section, url);
        }
        dispatchEvent(AD_IMAGE, section);
    }

    /**
     * Returns null for a null option, an absent preference, or JSON that Jackson cannot map to
     * Details. The exception is swallowed, so null covers all three cases.
     */
    public Details getInspectionOption(int listingId, String option) {
        if (option == null) {
            return null;
        }
        // The key format is "inspectionOption:<listingId>:<option>". For example, listing 42 with
        // option "roof" reads "inspectionOption:42:roof".
        String jsonData = getStringSharedPreference("inspectionOption:" + listingId + ":" + option, null);
        if (jsonData == null) {
            return null;
        }
        // Uses the application-wide Jackson mapper so reads match the format written by
        // setInspectionOption.
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        Details details = null;
        try {
            details = mapper.readValue(jsonData, Details.class);
        } catch (Exception e) {
        }
        return details;
    }

    /**
     * @deprecated Do not use.
     */
    @Deprecated
    public boolean setInspectionOption(int listingId, String option, Details details) {
        // Returns false for null input or if serialization throws. The write uses the same
        // "inspectionOption:<id>:<option>" key the getter reads.
        if (option == null || details == null) {
            return false;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        try {
            setSharedPreference("inspectionOption:" + listingId + ":" + option, mapper.writeValueAsString(details));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true whenever the option is non-null, whether or not a value was stored under that
     * key.
     */
    public boolean removeInspectionOption(int listingId, String option) {
        if (option == null) {
            return false;
        }
        removeSharedPreference("inspectionOption:" + listingId + ":" + option);
        return true;
    }

    /**
     * Defaults to MAP when no preference is set.
     */
    public MapAppearance getMapAppearance() {
        final String defaultMappearance = MapAppearance.MAP.toString();
        final String key = MAP_APPEARANCE;
        final String value = getCachedStringSharedPreference(getSharedPreferences(), key, defaultMappearance);
        // Enum.valueOf throws IllegalArgumentException if the stored string is not exactly a
        // MapAppearance constant name.
        return MapAppearance.valueOf(value);
    }

    public void setMapAppearance(MapAppearance appearance) {
        if (appearance == null) {
            throw new IllegalArgumentException();
        }
        final String key = MAP_APPEARANCE;
        final String value = appearance.toString();
        // Stores the constant name under MAP_APPEARANCE, passing the same key as the extra
        // argument, plus a final true.
        setSharedPreference(key, value, key, true);
    }

    /**
     * Reads the per-server key "lastSyncTime:<server>". It returns null when nothing is stored,
     * otherwise whatever JSATimeUtil.decodeDate gives with null as its second argument.
     */
    public Date getLastServerSyncTime(String server) {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        final String key = "lastSyncTime:" + server;
        final String value = getStringSharedPreference(getSharedPreferences(), key, null);
        return value != null ? JSATimeUtil.decodeDate(value, null) : null;
    }

    /**
     * Both arguments are required. The date is stored as text by JSATimeUtil.encodeDate, which the
     * getter decodes.
     */
    public void setLastServerSyncTime(String server, Date date) {
        if (server == null || date == null) {
            throw new IllegalArgumentException();
        }
        final String key = "lastSyncTime:" + server;
        final String value = JSATimeUtil.encodeDate(date);
        // The event key LAST_SERVER_SYNC_TIME does not include the server name, so listeners must
        // re-query the server they care about.
        setSharedPreference(key, value, LAST_SERVER_SYNC_TIME);
    }

    /**
     * Removes the stored time and then dispatches the event with a null payload.
     */
    public void clearLastServerSyncTime(String server) {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        final String key = "lastSyncTime:" + server;
        removeSharedPreference(key);
        dispatchEvent(LAST_SERVER_SYNC_TIME, null);
    }

    /**
     * Same scheme as getLastServerSyncTime, under the separate key "lastSyncEndTime:<server>".
     */
    public Date getLastServerSyncEndTime(String server) {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        final String key = "lastSyncEndTime:" + server;
        final String value = getStringSharedPreference(getSharedPreferences(), key, null);
        return value != null ? JSATimeUtil.decodeDate(value, null) : null;
    }

    /**
     * Mirrors setLastServerSyncTime but records when a sync finished.
     */
    public void setLastServerSyncEndTime(String server, Date date) {
        if (server == null || date == null) {
            throw new IllegalArgumentException();
        }
        final String key = "lastSyncEndTime:" + server;
        final String value = JSATimeUtil.encodeDate(date);
        setSharedPreference(key, value, LAST_SERVER_SYNC_END_TIME);
    }

    /**
     * Removes the end time only; the start time for the same server is left in place.
     */
    public void clearLastServerSyncEndTime(String server) {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        final String key = "lastSyncEndTime:" + server;
        removeSharedPreference(key);
        dispatchEvent(LAST_SERVER_SYNC_END_TIME, null);
    }

    /**
     * Servers never marked are not synchronising; a null server throws IllegalArgumentException.
     */
    public synchronized boolean isSynchronising(String server) {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        if (mSynchronisingMap == null) {
            return false;
        }
        // A missing entry reads as null and counts as false.
        final Boolean value = mSynchronisingMap.get(server);
        return value != null && value;
    }

    /**
     * Flags are in-memory only, in a transient field, so all servers read as not synchronising
     * after the field is lost.
     */
    public void setIsSynchronising(String server, boolean value) {
        if (server == null) {
            throw new IllegalArgumentException();
        }
        synchronized (getLock()) {
            if (mSynchronisingMap == null) {
                mSynchronisingMap = new HashMap<String, Boolean>();
            }
            mSynchronisingMap.put(server, value);
        }
        // The payload is the server name, not the new flag value.
        dispatchEvent(SYNCHRONISING, server);
    }

    /**
     * Asks the subclass for the ad section of the currently selected listing type.
     */
    public String getCurrentAdhubSection(String key) {
        return getAdhubSection(getCurrentListingTypeId(), key);
    }

    /**
     * The title changes as toggleCurrentListingTypeId moves between types.
     */
    public String getCurrentListingTypeTitle() {
        return getListingTypeTitle(getCurrentListingTypeId());
    }

    /**
     * Delegates to the subclass with the current listing type id.
     */
    public List<RESInspectionOption.Config> getCurrentInspectionOptions() {
        return getInspectionOptions(getCurrentListingTypeId());
    }

}
