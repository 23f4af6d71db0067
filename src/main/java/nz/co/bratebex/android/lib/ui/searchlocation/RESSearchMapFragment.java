/*
 * Shows listing clusters and ATM and branch markers on a map and keeps them in step with the
 * camera and the application model. The map arrives asynchronously, and initialiseMap then wires
 * the listeners, seeds the cluster manager from cached listings and builds one marker bag for
 * listings and one for ATMs and branches. Camera moves end in updateMapOnChange, which decides
 * whether retrieveMapListings starts a background request. Results come back as model property
 * events that feed the cluster manager, whose change callback redraws the listing bag. Camera
 * moves asked for too early are kept as one PendingCameraUpdate, retried when the map becomes
 * ready, on resume and on user location changes, and dropped on any touch.
 */
package nz.co.bratebex.android.lib.ui.searchlocation;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.GeoPoint;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.searchmap.RESClusterManager;
import nz.co.bratebex.android.lib.ui.searchmap.RESMapInfoWindowAdapter;
import nz.co.bratebex.android.lib.ui.searchmap.RESMapMarkerBag;
import nz.co.bratebex.android.lib.ui.searchmap.RESMarkerBag;
import nz.co.bratebex.android.lib.ui.searchmap.RESWestpacMarkerBag;
import nz.co.bratebex.android.lib.util.RESMapItem;
import nz.co.bratebex.android.lib.util.RESMapUtil;
import nz.co.bratebex.android.lib.util.RESTouchableMapView;

/**
 * Acts as listener for the model, the cluster manager, both marker bags, the touchable map view
 * and the map itself, so most of its work is done in callbacks rather than direct calls.
 */
public class RESSearchMapFragment extends Fragment
        implements JSAOnEventListener<JSAPropertyChangeEvent>, RESClusterManager.ClusterChangeListener, RESMapMarkerBag.BagListener,
        RESWestpacMarkerBag.BagListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, RESTouchableMapView.OnTouchedChangeListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationChangeListener {
    private static final int DEFAULT_USER_LOCATION_ZOOM_LEVEL = 16;
    /**
     * New listings are fetched once the map center has moved at least this fraction of the visible
     * east-west span, so with a span of 10 km a 6 km pan triggers a fetch and a 5 km pan does not.
     */
    private static final double PAN_REFRESH_SCREEN_RATIO = 0.6; // Zoom is refreshed any time
    /**
     * ATMs need zoom 14 or more and branches 11 or more, so at zoom 12 only branches are shown and
     * below 11 neither is.
     */
    private static final int MIN_WESTPAC_ATM_ZOOM_LEVEL = 14;
    private static final int MIN_WESTPAC_BRANCH_ZOOM_LEVEL = 11;
    private GoogleMap mMap;
    private RESTouchableMapView mMapView;
    private RESClusterManager mClusterManager;
    /**
     * Center and integer zoom of the last listings query; a null center means no query has been
     * made yet, so the next camera change always fetches.
     */
    private GeoPoint mLastQueriedMapCenter;
    private int mLastQueriedMapZoomLevel;
    /**
     * Stays null until a listings result has been seen, which keeps the count label hidden.
     */
    private Integer mListingCount;
    private TextView mListingCountTextView;
    private RESMapMarkerBag mMapMarkerBag;
    private RESWestpacMarkerBag mWestpacMarkerBag;
    private View mLocationButton;
    private View mMapAppearanceMapButton;
    private View mMapAppearanceHybridButton;
    /**
     * Set at the end of initialiseMap; updateView does nothing before that, because the map is not
     * ready yet.
     */
    private boolean mViewsInitialised;
    /**
     * Holds at most one queued camera move; each new request replaces the previous one.
     */
    private PendingCameraUpdate mPendingCameraUpdate;
    /**
     * Null when the host activity does not implement FragmentListener; every forwarding method
     * checks for this.
     */
    private FragmentListener mFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_map_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps fields such as the last queried center across configuration
        // changes while the view and map are rebuilt.
        super.setRetainInstance(true);
        mFragmentListener = (getActivity() instanceof FragmentListener ? (FragmentListener) getActivity() : null);
        
        ViewGroup root = (ViewGroup) getView().findViewById(R.id.root_layout);
        // Stops parent views from taking touch events, so drag and pinch gestures reach the map.
        root.requestDisallowInterceptTouchEvent(true);

        mMapView = (RESTouchableMapView) getView().findViewById(R.id.map);
        // MapView needs its host's lifecycle calls forwarded to it; this one is paired with the
        // onResume, onPause, onDestroy, onSaveInstanceState and onLowMemory forwards below.
        mMapView.onCreate(savedInstanceState);
        mMapView.requestDisallowInterceptTouchEvent(true);
        mMapView.setOnTouchedChangeListener(this);
        // mMap stays null until this callback runs. The overlay update is forced because the
        // freshly made ATM bag's flags may already equal the computed ones, which would otherwise
        // skip filling it.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                JSALogUtil.d("Map ready");
                mMap = googleMap;
                initialiseMap();
                updateWestpacOverlay(true);
            }
        });

        mListingCountTextView = (TextView) getView().findViewById(R.id.listing_count_textview);
        mLocationButton = getView().findViewById(R.id.location_button);
        mMapAppearanceMapButton = getView().findViewById(R.id.map_appearance_map_button);
        mMapAppearanceHybridButton = getView().findViewById(R.id.map_appearance_hybrid_button);

        // The appearance buttons only write to the model; updateView reacts to the resulting
        // "mapAppearance" event by updating button selection and map type.
        mMapAppearanceMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (RESApplicationBase.getApplicationModelBase()).setMapAppearance(RESApplicationModelBase.MapAppearance.MAP);
            }
        });

        mMapAppearanceHybridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RESApplicationBase.getApplicationModelBase().setMapAppearance(RESApplicationModelBase.MapAppearance.HYBRID);
            }
        });

        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocationClick();
            }
        });

        // Paired with unregisterListener in onDestroyView, so each new view registers once.
        RESApplicationBase.getApplicationModelBase().registerListener(this);
    }

    private void initialiseMap() {
        // Check if we were successful in obtaining the map.
        if (mMap != null) {
            // Initialises the maps library before factory classes such as CameraUpdateFactory are
            // used.
            MapsInitializer.initialize(getActivity());
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMyLocationChangeListener(this);
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                // the map is shown without the my-location layer
            }

            mClusterManager = new RESClusterManager(this);

            // Seeds the cluster manager from listings cached in the model, holding the same lock
            // that onCurrentMapListingsChange takes on this map. Each entry overwrites the last
            // center, zoom and count, so the last entry in iteration order wins.
            Map<RESMapListingResource.MapListingsRequest, RESMapListingResource.MapListingsResult> listings = RESApplicationBase.getApplicationModelBase().getCurrentMapListings();
            if (listings != null) {
                synchronized (listings) {
                    for (Map.Entry<RESMapListingResource.MapListingsRequest, RESMapListingResource.MapListingsResult> entry : RESApplicationBase.getApplicationModelBase()
                            .getCurrentMapListings()
                            .entrySet()) {
                        RESMapListingResource.MapListingsRequest request = entry.getKey();
                        mClusterManager.addClusters(request.getZoomLevel(), entry.getValue().clusters, true);
                        mLastQueriedMapCenter = (GeoPoint) request.getBounds().getCenter();
                        mLastQueriedMapZoomLevel = request.getZoomLevel();
                        mListingCount = entry.getValue().count;
                    }

                    // Populate items
                    mClusterManager.triggerClusterChangeEvent(0);
                }
            }

            mMapMarkerBag = new RESMapMarkerBag(mMap, getActivity(), this);
            // Zoom is truncated, so 13.7 counts as 13; the bag shows clusters only when the best
            // cluster level for that zoom is a clustered one.
            mMapMarkerBag.setShowClustersOnly(mClusterManager.isZoomLevelClustered(mClusterManager.bestClusterLevel((int) mMap.getCameraPosition().zoom)));
            mMapMarkerBag.addItems(mClusterManager.bestClustersForLevel((int) mMap.getCameraPosition().zoom));

            // Starts empty; it is filled by updateWestpacOverlay once the map-ready callback
            // returns from here.
            mWestpacMarkerBag = new RESWestpacMarkerBag(mMap, getActivity(), this);

            // The info window adapter receives both bags, so it can render a window for a marker
            // from either one.
            List<RESMarkerBag<?, ? extends RESMapItem>> bags = new ArrayList<RESMarkerBag<?, ? extends RESMapItem>>();
            bags.add(mMapMarkerBag);
            bags.add(mWestpacMarkerBag);

            mMap.setInfoWindowAdapter(new RESMapInfoWindowAdapter(getActivity(), bags));

            // Runs a camera move queued before the map was ready; if it fails, for example with no
            // user location yet, it stays queued.
            if (mMap != null && mPendingCameraUpdate != null) {
                boolean success = mPendingCameraUpdate.execute(mMap);
                if (success) {
                    mPendingCameraUpdate = null;
                }
            }

            mViewsInitialised = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a page view on every start, including returns from the background.
        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTINGS_MAP_SEARCH);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing on the first resume, since mMap is only set later by the map-ready
        // callback.
        updateClustersFromManager();
        mMapView.onResume();
        updateView();

        // Retries a queued camera move, for example a user-location move that failed while no
        // location was known.
        if (mMap != null && mPendingCameraUpdate != null) {
            boolean success = mPendingCameraUpdate.execute(mMap);
            if (success) {
                mPendingCameraUpdate = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the map view is destroyed, so no model event reaches a fragment
        // without a live map.
        RESApplicationBase.getApplicationModelBase().unregisterListener(this);
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Guarded because this callback can arrive before onActivityCreated has found the map
        // view.
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * The label reads "updating" while the model counts any outstanding listing request, otherwise
     * shows the formatted listing count, and is invisible when there is neither.
     */
    private void updateView() {
        if (mViewsInitialised) {
            String countFormat = getString(R.string.showing_n_listings);

            boolean updatingListings = RESApplicationBase.getApplicationModelBase().getCurrentMapListingRequestCount() != 0;
            mListingCountTextView.setVisibility(updatingListings || mListingCount != null ? View.VISIBLE : View.INVISIBLE);
            if (updatingListings) {
                mListingCountTextView.setText(getString(R.string.updating_listings));
            }
            else if (mListingCount != null) {
                mListingCountTextView.setText(MessageFormat.format(countFormat, mListingCount));
            }

            // Update button appearance
            RESApplicationModelBase.MapAppearance mapAppearance = RESApplicationBase.getApplicationModelBase().getMapAppearance();
            boolean isHybrid = JSAObjectUtil.equals(mapAppearance, RESApplicationModelBase.MapAppearance.HYBRID);

            mMapAppearanceMapButton.setSelected(JSAObjectUtil.equals(mapAppearance, RESApplicationModelBase.MapAppearance.MAP));
            mMapAppearanceHybridButton.setSelected(isHybrid);

            // Update mapType
            int mapType = isHybrid ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
            // Changes the map type only when it differs, so repeated events do not reset the map.
            if (mMap != null && mapType != mMap.getMapType()) {
                mMap.setMapType(mapType);
            }
        }
    }

    /**
     * Rebuilds the ATM and branch items only when forced or when zoom has moved across a
     * visibility threshold. For example, zooming from 13 to 14 adds ATMs to the branches, and
     * zooming to 10 sets an empty list. Null cached lists are skipped.
     */
    private void updateWestpacOverlay(boolean force) {
        if (mWestpacMarkerBag != null && mMap != null) {
            int zoom = (int) mMap.getCameraPosition().zoom;
            boolean atms = isShowWestpacATMs(zoom);
            boolean branches = isShowWestpacBranches(zoom);

            if (force || mWestpacMarkerBag.isShowingATMs() != atms || mWestpacMarkerBag.isShowingBranches() != branches) {
                List<Object> items = new ArrayList<>();
                RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
                if (model.getCachedWestpacATMs() != null && atms) {
                    items.addAll(model.getCachedWestpacATMs());
                }
                if (model.getCachedWestpacBranches() != null && branches) {
                    items.addAll(model.getCachedWestpacBranches());
                }
                mWestpacMarkerBag.setShowingATMs(atms);
                mWestpacMarkerBag.setShowingBranches(branches);
                mWestpacMarkerBag.setItems(items);
            }
        }
    }

    private boolean isShowWestpacATMs(int zoom) {
        return zoom >= MIN_WESTPAC_ATM_ZOOM_LEVEL;
    }

    private boolean isShowWestpacBranches(int zoom) {
        return zoom >= MIN_WESTPAC_BRANCH_ZOOM_LEVEL;
    }

    /**
     * Each camera method below tries the move at once and otherwise queues it in
     * mPendingCameraUpdate, replacing any move already queued. This one jumps without animation.
     */
    public void setMapToUserLocation() {
        UserLocationPendingCameraUpdate update = new UserLocationPendingCameraUpdate(false);
        if (mMap == null) {
            mPendingCameraUpdate = update;
        }
        else if (!update.execute(mMap)) {
            mPendingCameraUpdate = update;
        }
    }

    /**
     * Same pattern as setMapToUserLocation, but animated.
     */
    public void animateMapToUserLocation(boolean userInitiated) {
        UserLocationPendingCameraUpdate update = new UserLocationPendingCameraUpdate(true);
        if (mMap == null) {
            mPendingCameraUpdate = update;
        }
        else if (!update.execute(mMap)) {
            mPendingCameraUpdate = update;
        }
    }

    /**
     * Jumps without animation to a zoom derived from the bounds; null bounds never succeed, so
     * such a move stays queued until it is replaced or the user touches the map.
     */
    public void setMapToBounds(JSAGeoBounds bounds) {
        BoundsPendingCameraUpdate update = new BoundsPendingCameraUpdate(bounds, false);
        if (mMap == null) {
            mPendingCameraUpdate = update;
        }
        else if (!update.execute(mMap)) {
            mPendingCameraUpdate = update;
        }
    }

    /**
     * Animated move that keeps the current zoom.
     */
    public void animateMapToPosition(LatLng latlng) {
        PositionPendingCameraUpdate update = new PositionPendingCameraUpdate(latlng, true);
        if (mMap == null) {
            mPendingCameraUpdate = update;
        }
        else if (!update.execute(mMap)) {
            mPendingCameraUpdate = update;
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Routes model property events by name. A user location change also retries only a queued
        // user-location move.
        if (event.equals("currentMapListings")) {
            onCurrentMapListingsChange();
        }
        else if (event.equals("currentMapListingRequestCount")) {
            onCurrentMapListingRequestCountChange();
        }
        else if (event.equals("cachedWestpacATMs")) {
            updateWestpacOverlay(true);
        }
        else if (event.equals("cachedWestpacBranches")) {
            updateWestpacOverlay(true);
        }
        else if (event.equals("userLocation")) {
            updateView();
            onCurrentUserLocationChange();
        }
        else if (event.equals("mapAppearance")) {
            updateView();
        }
    }

    /**
     * Camera changes while a finger is on the map are ignored; onTouchedChange does the check once
     * on release instead of on every change during the drag.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (!mMapView.isTouched()) {
            updateMapOnChange();
        }
    }

    @Override
    public void onTouchedChange(boolean touched) {
        // Any touch drops a queued camera move, so a late programmatic move cannot override the
        // user's gesture.
        mPendingCameraUpdate = null;

        if (!touched) {
            updateMapOnChange();
        }
    }

    /**
     * Decides whether to fetch listings, with three cases: no query yet, a change of integer zoom,
     * or a pan that is too far. For example, with last zoom 12 and now 13, clusters for 13 are
     * shown at once and the overlay is checked before the fetch. At the same zoom with a span of
     * 2000 units, a 1300 unit move fetches and 1100 does not.
     */
    private void updateMapOnChange() {
        if (mMap != null) {
            int zoom = (int) mMap.getCameraPosition().zoom;
            double latitudeSpan = RESMapUtil.getLatitudeSpan(mMap);
            double longitudeSpan = RESMapUtil.getLongitudeSpan(mMap);
            LatLng ll = mMap.getCameraPosition().target;
            // GeoPoint stores microdegrees as integers, so a latitude of -36.5 becomes -36500000.
            GeoPoint center = new GeoPoint(JSALocationUtil.toE6(ll.latitude), JSALocationUtil.toE6(ll.longitude));

            if (mLastQueriedMapCenter == null) {
                retrieveMapListings();
            }
            // Zoom change, refresh listings
            else if (mLastQueriedMapZoomLevel != zoom) {
                updateClustersFromManager();
                updateWestpacOverlay(false);
                retrieveMapListings();
            }
            // Check if map panned too far
            else {
                JSAGeoBounds mapBounds = new JSAGeoBounds(center, latitudeSpan, longitudeSpan);
                double mapSpanDistance = JSALocationUtil.distance(mapBounds.getEastCenterPoint(), mapBounds.getWestCenterPoint());
                double scrolledDistance = JSALocationUtil.distance(center, mLastQueriedMapCenter);

                if (!(scrolledDistance < (PAN_REFRESH_SCREEN_RATIO * mapSpanDistance))) {
                    retrieveMapListings();
                }
            }
        }
    }

    /**
     * Records the center and zoom before sending, so later camera changes are measured against
     * this query even before its result arrives. Results are not returned here; they come back
     * through the model's "currentMapListings" event.
     */
    public void retrieveMapListings() {
        if (mMap != null) {
            int zoom = (int) mMap.getCameraPosition().zoom;
            double latitudeSpan = RESMapUtil.getLatitudeSpan(mMap);
            double longitudeSpan = RESMapUtil.getLongitudeSpan(mMap);
            LatLng ll = mMap.getCameraPosition().target;
            GeoPoint center = new GeoPoint(JSALocationUtil.toE6(ll.latitude), JSALocationUtil.toE6(ll.longitude));

            mLastQueriedMapCenter = center;
            mLastQueriedMapZoomLevel = zoom;

            // Works on a clone of the model's base request, so the model's own request object is
            // not changed by the fields set below. The bounds are the visible ones scaled by 1.2.
            RESMapListingResource.MapListingsRequest request = getMapListingsRequest().clone();
            request.setBounds(new JSAGeoBounds(center, latitudeSpan, longitudeSpan).scale(1.2));
            request.setZoomLevel(zoom);
            request.setListingTypeId(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());

            // Uses the application context, so the request does not depend on this fragment's
            // activity.
            RESServerRequestUtil.SendMapListingsRequestIntentService.startService(getActivity().getApplicationContext(), request);
        }
    }

    /**
     * Returns null before the map is ready; otherwise returns the visible bounds, unscaled, unlike
     * those sent in retrieveMapListings.
     */
    public JSAGeoBounds getMapBounds() {
        JSAGeoBounds bounds;

        if (mMap == null) {
            bounds = null;
        }
        else {
            double latitudeSpan = RESMapUtil.getLatitudeSpan(mMap);
            double longitudeSpan = RESMapUtil.getLongitudeSpan(mMap);
            LatLng center = mMap.getCameraPosition().target;
            GeoPoint gp = new GeoPoint(JSALocationUtil.toE6(center.latitude), JSALocationUtil.toE6(center.longitude));
            bounds = new JSAGeoBounds(gp, latitudeSpan, longitudeSpan);
        }

        return bounds;
    }

    /**
     * Adds the clusters of every cached entry on each event, not just the new one, and keeps the
     * count of the last entry seen.
     */
    private void onCurrentMapListingsChange() {
        Map<RESMapListingResource.MapListingsRequest, RESMapListingResource.MapListingsResult> listings = RESApplicationBase.getApplicationModelBase().getCurrentMapListings();

        if (mClusterManager == null) {
            // Cached listings are loaded in initialiseMap once the map is ready.
            return;
        }

        synchronized (listings) {
            for (Map.Entry<RESMapListingResource.MapListingsRequest, RESMapListingResource.MapListingsResult> entry : listings.entrySet()) {
                RESMapListingResource.MapListingsRequest request = entry.getKey();
                int zoom = request.getZoomLevel();
                mClusterManager.addClusters(zoom, entry.getValue().clusters, true);
                mListingCount = entry.getValue().count;
            }

            // Populate items
            mClusterManager.triggerClusterChangeEvent(0);
        }

        updateView();
    }

    private void onCurrentMapListingRequestCountChange() {
        updateView();
    }

    @Override
    public void onClusterChange(int zoomLevel) {
        updateClustersFromManager();
    }

    /**
     * Replaces the listing bag's items with the best clusters for the current zoom, unlike
     * initialiseMap, which adds them to an empty bag.
     */
    private void updateClustersFromManager() {
        if (mMap != null) {
            int zoom = (int) mMap.getCameraPosition().zoom;

            if (mMapMarkerBag != null) {
                if (mMapView != null) {
                    mMapMarkerBag.setShowClustersOnly(mClusterManager.isZoomLevelClustered(mClusterManager.bestClusterLevel(zoom)));
                    mMapMarkerBag.setItems(mClusterManager.bestClustersForLevel(zoom));
                }
            }
        }
    }

    private void onRefineClick() {
        if (mFragmentListener != null) {
            mFragmentListener.onRefineClick();
        }
    }

    /**
     * Returns the model's shared base request; callers that modify it must clone it first, as
     * retrieveMapListings does.
     */
    private RESMapListingResource.MapListingsRequest getMapListingsRequest() {
        RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
        RESMapListingResource.MapListingsRequest request = model.getCurrentBaseMapListingsRequest();
        return request;
    }

    private void onUserLocationClick() {
        animateMapToUserLocation(true);
    }

    /**
     * The location button only notifies the host; camera moves are requested by the host through
     * the public methods above.
     */
    private void onLocationClick() {
        if (mFragmentListener != null) {
            mFragmentListener.onLocationClick();
        }
    }

    /**
     * Marker bag callback: an animated move that keeps the current zoom.
     */
    @Override
    public void animateToPosition(LatLng latlng) {
        animateMapToPosition(latlng);
    }

    /**
     * These bag callbacks forward to the host activity and are dropped when it does not implement
     * FragmentListener.
     */
    @Override
    public void showATM(RESWestpacResource.ATM atm) {
        if (mFragmentListener != null) {
            mFragmentListener.showATM(atm);
        }
    }

    @Override
    public void showBranch(RESWestpacResource.Branch branch) {
        if (mFragmentListener != null) {
            mFragmentListener.showBranch(branch);
        }
    }

    @Override
    public void showListings(JSAGeoBounds bounds) {
        if (mFragmentListener != null) {
            mFragmentListener.showListings(bounds);
        }
    }

    @Override
    public void showListing(RESListing.BasicListing listing) {
        if (mFragmentListener != null) {
            mFragmentListener.showListing(listing);
        }
    }

    @Override
    public void showDirections(RESListing.BasicListing listing) {
        if (mFragmentListener != null) {
            mFragmentListener.showDirections(listing);
        }
    }

    /**
     * The listing bag is asked first; the ATM bag handles the click only when the listing bag
     * reports that the marker is not its own.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (!mMapMarkerBag.onInfoWindowClick(marker)) {
            mWestpacMarkerBag.onInfoWindowClick(marker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, which skips the map's default centering and info
        // window for that marker.
        return mMapMarkerBag.onMarkerClick(marker) ? true : mWestpacMarkerBag.onMarkerClick(marker);
    }

    private void onCurrentUserLocationChange() {
        // Only user-location moves are retried here, since the other kinds do not depend on the
        // location.
        if (mMap != null && mPendingCameraUpdate != null && mPendingCameraUpdate instanceof UserLocationPendingCameraUpdate) {
            boolean success = mPendingCameraUpdate.execute(mMap);
            if (success) {
                mPendingCameraUpdate = null;
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Stores the location in the model; this fragment reacts to the model's "userLocation"
        // event rather than to the location directly.
        RESApplicationBase.getApplicationModelBase().setCurrentUserLocation(location);
    }

    /**
     * Implemented by the host activity to receive navigation requests from the map.
     */
    public interface FragmentListener {
        void onRefineClick();

        void onLocationClick();

        void showBranch(RESWestpacResource.Branch branch);

        void showATM(RESWestpacResource.ATM atm);

        void showListings(JSAGeoBounds bounds);

        void showListing(RESListing.BasicListing listing);

        void showDirections(RESListing.BasicListing listing);
    }

    /**
     * Fails while the model has no user location, so the move stays queued until a location
     * arrives; on success it centers at zoom 16.
     */
    private static class UserLocationPendingCameraUpdate implements PendingCameraUpdate {
        private final boolean mAnimate;

        private UserLocationPendingCameraUpdate(boolean animate) {
            mAnimate = animate;
        }

        @Override
        public boolean execute(GoogleMap map) {
            boolean updated = false;

            if (map != null) {
                Location location = RESApplicationBase.getApplicationModelBase().getCurrentUserLocation();
                if (location != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(RESMapUtil.toLatLng(location), DEFAULT_USER_LOCATION_ZOOM_LEVEL);
                    if (mAnimate) {
                        map.animateCamera(update);
                    }
                    else {
                        map.moveCamera(update);
                    }
                    updated = true;
                }
            }

            return updated;
        }
    }

    private static class BoundsPendingCameraUpdate implements PendingCameraUpdate {
        private final boolean mAnimate;
        private final JSAGeoBounds mBounds;

        public BoundsPendingCameraUpdate(JSAGeoBounds bounds, boolean animate) {
            mAnimate = animate;
            mBounds = bounds;
        }

        @Override
        public boolean execute(GoogleMap map) {
            boolean updated;

            if (map != null && mBounds != null) {
                // The zoom is computed from the size of the bounds, and only the center is used as
                // the camera target.
                float newZoom = RESMapUtil.getZoomLevelFromBounds(mBounds);

                // Bounds keep the type they were made from: near me, the map link and geocode
                // results give bounds around a LatLng.
                Object center = mBounds.getCenter();
                GeoPoint gp = center instanceof LatLng ? new GeoPoint(JSALocationUtil.toE6(((LatLng) center).latitude), JSALocationUtil.toE6(((LatLng) center).longitude)) : (GeoPoint) center;
                // Converts microdegrees back to degrees, so -36500000 becomes -36.5.
                LatLng ll = new LatLng(gp.getLatitudeE6() / 1E6, gp.getLongitudeE6() / 1E6);

                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, newZoom);
                if (mAnimate) {
                    map.animateCamera(update);
                }
                else {
                    map.moveCamera(update);
                }
                updated = true;
            }
            else {
                updated = false;
            }

            return updated;
        }
    }

    /**
     * Uses newLatLng, so the camera target changes while the zoom stays as it is.
     */
    private static class PositionPendingCameraUpdate implements PendingCameraUpdate {
        private final LatLng mPosition;
        private final boolean mAnimate;

        public PositionPendingCameraUpdate(LatLng position, boolean animate) {
            mPosition = position;
            mAnimate = animate;
        }

        @Override
        public boolean execute(GoogleMap map) {
            boolean updated;

            if (map != null && mPosition != null) {
                CameraUpdate update = CameraUpdateFactory.newLatLng(mPosition);
                if (mAnimate) {
                    map.animateCamera(update);
                }
                else {
                    map.moveCamera(update);
                }
                updated = true;
            }
            else {
                updated = false;
            }

            return updated;
        }
    }

    /**
     * Returns true when the camera was moved, so the caller can clear the queued slot; false
     * leaves it queued for a later retry.
     */
    private interface PendingCameraUpdate {
        boolean execute(GoogleMap map);
    }
}
