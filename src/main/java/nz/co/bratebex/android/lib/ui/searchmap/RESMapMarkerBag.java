/*
 * Turns map listing clusters into Google Maps markers and handles taps on them. getMapItem, called
 * by the RESMarkerBag base class for each cluster, picks one of four MarkerConfig kinds: open
 * home, single property, property collection or numeric cluster. The pick depends on the cluster's
 * bounds, listing count and first listing. Each config chooses its icon and anchor from outer-bag
 * state (mShowClustersOnly and the cached pin descriptors). Its click handlers either animate the
 * camera through centerAndZoomToPoint or centerAndZoomToBounds, or pass a listing or area to the
 * BagListener. Rendered cluster and open-home badges go into a static cache shared by every bag
 * instance.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.ListingCluster;
import nz.co.bratebex.android.lib.util.RESListingUtil;
import nz.co.bratebex.android.lib.util.RESMapItem;
import nz.co.bratebex.android.lib.util.RESMapUtil;

/**
 * ListingCluster is the source item type; the MarkerConfig built for each cluster is what the base
 * class keeps per Marker for click routing.
 */
public class RESMapMarkerBag extends RESMarkerBag<ListingCluster, RESMapMarkerBag.MarkerConfig>
{

    // ----- Inner classes -----
    public static interface BagListener {

        public void showDirections(BasicListing listing);

        public void showListing(BasicListing listing);

        public void showListings(JSAGeoBounds bounds);
    }

    /**
     * Base for the per-cluster marker configs. getIcon and getAnchor supply the defaults when the
     * constructor is given none.
     */
    public static abstract class MarkerConfig extends RESMapItem {

        // member variables
        protected final RESMapMarkerBag mBag;
        protected final RESMapListingResource.ListingCluster mCluster;

        public MarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster, String title, String snippet) {
            this(bag, point, cluster, title, snippet, null);
        }

        public MarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster, String title, String snippet, BitmapDescriptor icon) {
            this(bag, point, cluster, title, snippet, icon, null);
        }

        public MarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster, String title, String snippet, BitmapDescriptor icon,
                JSATuple<Float, Float> anchor) {
            // RESMapItem receives only position, title and snippet; icon and anchor are applied
            // below once the cluster is stored.
            super(point, title, snippet);

            // Subclass getIcon and getAnchor dereference mCluster, and inner subclasses reach
            // outer fields, so both must be present.
            if (bag == null || cluster == null)
                throw new IllegalArgumentException();

            mCluster = cluster;
            mBag = bag;

            // requires the cluster of the marker (the cluster needs to have been set first)
            setIcon(icon == null ? getIcon() : icon);
            // A null anchor goes on to setDefaultAnchor in SimpleMapItem, which pins the bottom
            // centre of the icon (0.5, 1.0) to the point.
            setAnchor(anchor == null ? getAnchor() : anchor);
        }

        public abstract JSATuple<Float, Float> getAnchor();

        public abstract BitmapDescriptor getIcon();
    }

    /**
     * Marker for a lone location whose first listing is an open home; an OpenHome value adds the
     * viewing times to the snippet and uses a badge icon showing those times.
     */
    class OpenHomeMarkerConfig extends MarkerConfig {

        // member variables
        private final OpenHome mOpenHome;

        public OpenHomeMarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster) {
            this(bag, point, cluster, null);
        }

        public OpenHomeMarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster, OpenHome openHome) {
            // Title and snippet come from the first and second address lines of the first listing,
            // so the cluster needs at least one listing with two address lines or this throws,
            // which getMapItem catches and logs.
            super(bag, point, cluster, cluster.listings.get(0).address.text.get(0), cluster.listings.get(0).address.text.get(1)
                    + (openHome == null ? "" : ", " + RESListingUtil.getOpenHomeTimesText(openHome)), getOpenHomeMarkerDescriptor(cluster,
                    openHome), getOpenHomeMarkerAnchor(cluster, openHome));

            mOpenHome = openHome;
        }

        @Override
        public JSATuple<Float, Float> getAnchor() {
            // Recomputed from the current mShowClustersOnly, so the result can differ from what
            // the constructor applied if the toggle changed since.
            return getOpenHomeMarkerAnchor(mCluster, mOpenHome);
        }

        @Override
        public BitmapDescriptor getIcon() {
            return getOpenHomeMarkerDescriptor(mCluster, mOpenHome);
        }

        @Override
        public boolean isSelectable() {
            return mSelectable;
        }

        @Override
        public boolean isShowDirections() {
            return mOpenHome != null;
        }

        @Override
        public boolean onInfoWindowClick(Marker marker) {
            // Opens the first listing's details; returning true tells the base class the click was
            // handled.
            mListener.showListing(mCluster.listings.get(0));
            return true;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {

            // Returning false leaves the tap to the map's default handling (showing the info
            // window); in clusters-only mode the tap instead zooms to the point.
            boolean handled = false;

            if (mShowClustersOnly) {
                centerAndZoomToPoint(new LatLng(mCluster.getLatitude(), mCluster.getLongitude()));
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Marker for a group spread over an area; its icon is a round badge with the listing count,
     * and it has no title or snippet.
     */
    private class ClusterMarkerConfig extends MarkerConfig {

        public ClusterMarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster) {
            super(bag, point, cluster, null, null);
        }

        @Override
        public JSATuple<Float, Float> getAnchor() {
            // Centres the badge on the point rather than pinning its bottom, since the badge is
            // not a pin.
            return new JSATuple<Float, Float>(0.5f, 0.5f);
        }

        @Override
        public BitmapDescriptor getIcon() {
            // For example 25 listings gives the badge cached under "cluster:25".
            return getClusterDrawable(mCluster.listing_count);
        }

        @Override
        public boolean isSelectable() {
            return mSelectable;
        }

        @Override
        public boolean isShowDirections() {
            return false;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // A cluster tap always zooms toward its bounds, or lists its listings when the map is
            // already at maximum zoom.
            centerAndZoomToBounds(mCluster.getBounds());
            return true;
        }
    }

    /**
     * Marker for several listings at the same location (the bounds have no span in latitude or
     * longitude).
     */
    private class PropertyCollectionMarkerConfig extends MarkerConfig {

        public PropertyCollectionMarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster) {
            super(bag, point, cluster, cluster.listings.get(0).address.text.get(0), cluster.listings.get(0).address.text.get(1));
        }

        @Override
        public JSATuple<Float, Float> getAnchor() {
            // A null anchor falls back to the bottom-centre pin anchor; clusters-only mode shows a
            // centred count badge instead.
            return mShowClustersOnly ? new JSATuple<Float, Float>(0.5f, 0.5f) : null;
        }

        @Override
        public BitmapDescriptor getIcon() {
            // Order of checks: clusters-only mode gives the count badge, otherwise the recent
            // collection pin, otherwise the plain collection pin.
            return mShowClustersOnly ? getClusterDrawable(mCluster.listing_count) : mCluster.isRecent() ? mCachedPropertyCollectionRecentDrawable
                    : mCachedPropertyCollectionDrawable;
        }

        @Override
        public boolean isSelectable() {
            return mSelectable;
        }

        @Override
        public boolean isShowDirections() {
            return false;
        }

        @Override
        public boolean onInfoWindowClick(Marker marker) {
            // The listings share one spot, so the info window opens a list for the cluster's area
            // rather than one listing.
            showListings(mCluster.getBounds());
            return true;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean handled = false;
            if (mShowClustersOnly) {
                centerAndZoomToPoint(new LatLng(mCluster.getLatitude(), mCluster.getLongitude()));
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Marker for a single listing at a single location.
     */
    private class PropertyMarkerConfig extends MarkerConfig {

        public PropertyMarkerConfig(RESMapMarkerBag bag, LatLng point, ListingCluster cluster) {
            super(bag, point, cluster, cluster.listings.get(0).address.text.get(0), cluster.listings.get(0).address.text.get(1));
        }

        @Override
        public JSATuple<Float, Float> getAnchor() {
            return mShowClustersOnly ? new JSATuple<Float, Float>(0.5f, 0.5f) : null;
        }

        @Override
        public BitmapDescriptor getIcon() {
            // Clusters-only mode gives a badge numbered 1; otherwise promotion wins over recent,
            // and recent wins over the plain pin.
            return mShowClustersOnly ? getClusterDrawable(1) : mCluster.listings.get(0).isOnPromotion() ? mCachedPropertyPromotionalDrawable
                    : mCluster.isRecent() ? mCachedPropertyRecentDrawable : mCachedPropertyDrawable;
        }

        @Override
        public boolean isSelectable() {
            return mSelectable;
        }

        @Override
        public boolean isShowDirections() {
            return false;
        }

        @Override
        public boolean onInfoWindowClick(Marker marker) {
            mListener.showListing(mCluster.listings.get(0));
            return true;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean handled = false;
            if (mShowClustersOnly) {
                centerAndZoomToPoint(new LatLng(mCluster.getLatitude(), mCluster.getLongitude()));
                handled = true;
            }
            return handled;
        }
    }

    // class constants
    private static final double CLUSTER_ALPHA = 0.75;
    /**
     * Zoom used by centerAndZoomToPoint when the camera is further out than this.
     */
    private static final int SINGLE_PROPERTY_ZOOM_LEVEL = 18;

    // cache of drawables
    private static Map<String, BitmapDescriptor> mCachedDrawableMap = new HashMap<String, BitmapDescriptor>();

    // marker descriptors
    private BitmapDescriptor mCachedPropertyDrawable;
    private BitmapDescriptor mCachedPropertyCollectionDrawable;
    private BitmapDescriptor mCachedPropertyRecentDrawable;
    private BitmapDescriptor mCachedPropertyCollectionRecentDrawable;
    private BitmapDescriptor mCachedPropertyPromotionalDrawable;
    private BitmapDescriptor mCachedOpenHomeDrawable;
    private BitmapDescriptor mCachedOpenHomeRecentDrawable;

    // member variables
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private BagListener mListener;
    /**
     * Returned by each config's isSelectable, so a change takes effect on the next query;
     * setSelectable does not rebuild markers.
     */
    private boolean mSelectable;

    // -- view toggles
    private boolean mShowClustersOnly;

    public RESMapMarkerBag(GoogleMap map, Context context, BagListener listener) {
        super(map);

        if (listener == null || context == null)
            throw new IllegalArgumentException();

        // store member variables
        mSelectable = true;
        mListener = listener;
        // The inflater is kept for building the cluster and open-home badge views.
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        // load cached drawables
        mCachedOpenHomeDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_open_home);
        mCachedPropertyDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property);

        mCachedPropertyCollectionDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property_collection);

        mCachedOpenHomeRecentDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_open_home_recent);
        mCachedPropertyRecentDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property_recent);
        mCachedPropertyCollectionRecentDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property_collection_recent);
        mCachedPropertyPromotionalDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property_promotion);
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public void setShowClustersOnly(boolean showClustersOnly) {
        if (showClustersOnly != mShowClustersOnly) {
            mShowClustersOnly = showClustersOnly;

            // Rebuilds every marker because each config fixes its icon and anchor from this flag
            // when it is created.
            updateMapMarkers();
        }
    }

    @Override
    protected MarkerConfig getMapItem(ListingCluster cluster, int count) {
        MarkerConfig markerConfig = null;

        if (cluster != null) {

            try {
                LatLng point = new LatLng(cluster.getLatitude(), cluster.getLongitude());
                // For example a cluster with latitude span 0 and longitude span 0.02 still counts
                // as a single location, since either span being zero is enough.
                boolean singleMarker = cluster.getBounds().getLatitudeSpan() == 0 || cluster.getBounds().getLongitudeSpan() == 0;

                // make sure there is at least one listing to create a marker for
                if (cluster.listings != null && cluster.listing_count != 0) {

                    // determine if the property collection or individual marker can be based to the marker bag
                    if (singleMarker && cluster.listing_count > 1)
                        markerConfig = new PropertyCollectionMarkerConfig(this, point, cluster);
                    else {// create the correct marker for the listing
                        BasicListing listing = cluster.listings.get(0);

                        markerConfig = singleMarker && listing.open_home ? new OpenHomeMarkerConfig(this, point, cluster) : singleMarker ? new PropertyMarkerConfig(
                                this, point, cluster) : new ClusterMarkerConfig(this, point, cluster);
                    }
                }
                else {
                    // when there are no listings (or zero listings) create the marker as a cluster
                    markerConfig = new ClusterMarkerConfig(this, point, cluster);
                }
            }
            catch (Exception e) {
                // Any failure, such as an empty listings list or a missing address line, is logged
                // and null is returned, so the base class adds no marker for this cluster.
                JSALogUtil.e("error creating marker config: " + cluster, e);
            }
        }

        return markerConfig;
    }

    private BitmapDescriptor getOpenHomeMarkerDescriptor(ListingCluster mCluster, OpenHome openHome) {
        // A given OpenHome takes the times badge. Without one, clusters-only mode gives the
        // count-1 badge, then promotion, recent and plain open-home pins in that order.
        return openHome != null ? getOpenHomePin(openHome) : mShowClustersOnly ? getClusterDrawable(1) : mCluster.listings.get(0).isOnPromotion() ? mCachedPropertyPromotionalDrawable
                : mCluster.isRecent() ? mCachedOpenHomeRecentDrawable : mCachedOpenHomeDrawable;
    }

    private JSATuple<Float, Float> getOpenHomeMarkerAnchor(ListingCluster cluster, OpenHome openHome) {
        // Null means the default bottom-centre pin anchor; only the count badge shown in
        // clusters-only mode without an OpenHome is centred.
        return openHome == null && mShowClustersOnly ? new JSATuple<Float, Float>(0.5f, 0.5f) : null;
    }

    // ----- Private methods -----

    // ---- drawables

    private BitmapDescriptor getClusterDrawable(int clusterCount) {
        // Badges are built at most once per count across all bags, since inflating and rendering a
        // view is the costly step.
        BitmapDescriptor drawable;
        String markerDrawableCode;
        if (mCachedDrawableMap.containsKey(markerDrawableCode = "cluster:" + clusterCount))
            // return cached drawable
            drawable = mCachedDrawableMap.get(markerDrawableCode);
        else {
            // load view
            View clusterView = mLayoutInflater.inflate(R.layout.cluster_badge, null, false);

            // Counts below 10, 100 and 1000 get a one-, two- or three-digit background; 1000 or
            // more keeps whatever image the layout itself sets.
            int clusterIconResId = 0;

            if (clusterCount < 10)
                clusterIconResId = R.drawable.ic_pin_cluster_1;
            else if (clusterCount < 100)
                clusterIconResId = R.drawable.ic_pin_cluster_2;
            else if (clusterCount < 1000)
                clusterIconResId = R.drawable.ic_pin_cluster_3;

            // check the threshold display the correct one
            if (clusterIconResId != 0)
                ((ImageView) clusterView.findViewById(R.id.imageview)).setImageResource(clusterIconResId);

            // show the listing count
            ((TextView) clusterView.findViewById(R.id.textview)).setText(Integer.toString(clusterCount));

            // create drawable
            BitmapDrawable bitmapDrawable = JSABitmapUtil.loadBitmapDrawableFromView(mContext, clusterView);
            // 255 * 0.75 truncates to 191, about three-quarters opaque.
            bitmapDrawable.setAlpha((int) (255 * CLUSTER_ALPHA));

            // create marker descriptor
            drawable = BitmapDescriptorFactory.fromBitmap(renderDrawable(bitmapDrawable));

            mCachedDrawableMap.put(markerDrawableCode, drawable);
        }
        return drawable;
    }

    private BitmapDescriptor getOpenHomePin(OpenHome openHome) {

        String openHomeTimes = RESListingUtil.getOpenHomeTimesText(openHome);

        BitmapDescriptor drawable;
        String markerDrawableCode;
        // Cached by the times text, so open homes showing the same times share one badge.
        if (mCachedDrawableMap.containsKey(markerDrawableCode = "open_home:" + openHomeTimes))
            // return cached drawable
            drawable = mCachedDrawableMap.get(markerDrawableCode);
        else {
            // load view
            View openHomeView = mLayoutInflater.inflate(R.layout.open_home_badge, null, false);

            ((TextView) openHomeView.findViewById(R.id.textview)).setText(openHomeTimes);

            // create drawable
            BitmapDrawable bitmapDrawable = JSABitmapUtil.loadBitmapDrawableFromView(mContext, openHomeView);
            bitmapDrawable.setAlpha((int) (255 * CLUSTER_ALPHA));

            // create marker descriptor
            drawable = BitmapDescriptorFactory.fromBitmap(renderDrawable(bitmapDrawable));

            mCachedDrawableMap.put(markerDrawableCode, drawable);
        }
        return drawable;
    }

    private static Bitmap renderDrawable(BitmapDrawable bitmapDrawable) {
        Bitmap source = bitmapDrawable.getBitmap();
        // The alpha set on a BitmapDrawable affects only how it is drawn, not its bitmap, so
        // drawing into a new ARGB_8888 bitmap of the same size bakes that transparency in.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        bitmapDrawable.setBounds(0, 0, source.getWidth(), source.getHeight());
        bitmapDrawable.draw(new Canvas(result));
        return result;
    }

    // ----- Infowindow handling
    private void centerAndZoomToBounds(JSAGeoBounds geoBounds) {
        float zoomLevel = getMap().getCameraPosition().zoom;
        // The centre is cast to GeoPoint and read in microdegrees; for example a latitudeE6 of
        // -36848460 divided by 1E6 gives -36.84846.
        GeoPoint centerPoint = (GeoPoint) geoBounds.getCenter();

        // show the listings if the map can't show any more detail
        if (zoomLevel >= getMap().getMaxZoomLevel())
            showListings(geoBounds);
        else {
            // zoom in on the cluster
            float newZoomLevel = Math.max(zoomLevel + 1, RESMapUtil.getZoomLevelFromBounds(geoBounds) - 1);

            CameraUpdate cameraAnimation = CameraUpdateFactory.newLatLngZoom(new LatLng(centerPoint.getLatitudeE6() / 1E6, centerPoint.getLongitudeE6()
                    / 1E6), newZoomLevel);

            getMap().animateCamera(cameraAnimation);
        }
    }

    private void centerAndZoomToPoint(LatLng point) {

        // zoom in on the cluster
        float zoomLevel = getMap().getCameraPosition().zoom;

        // if currently zoomed out further than the zoom level to select the property correctly
        // increase the zoom to this level. If the current zoom is already at or beyond this,
        // zoom in one level to show the property
        float newZoomLevel = zoomLevel < SINGLE_PROPERTY_ZOOM_LEVEL ? SINGLE_PROPERTY_ZOOM_LEVEL : zoomLevel + 1;

        CameraUpdate cameraAnimation = CameraUpdateFactory.newLatLngZoom(point, newZoomLevel);

        getMap().animateCamera(cameraAnimation);
    }

    private void showListings(JSAGeoBounds bounds) {
        // make the area slighty wider
        GeoPoint newCenterPoint = (GeoPoint) JSALocationUtil.distanceBearingOffsetPoint(bounds.getCenter(), 0.01, 0);
        double northSouthBuffer = Math.abs(bounds.getNorth() - newCenterPoint.getLatitudeE6() / 1E6);
        JSAGeoBounds boundsToUse = new JSAGeoBounds(bounds.getCenter(), northSouthBuffer, northSouthBuffer);

        mListener.showListings(boundsToUse);
    }

    // ----- Public methods -----

    public Drawable boundCenterDrawable(Drawable drawable) {
        // Places the drawable with its top at half its intrinsic height, so a height of 40 gives
        // bounds (0, 20, width, 60).
        int mMarkerHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(0, mMarkerHeight / 2, drawable.getIntrinsicWidth(), mMarkerHeight / 2 + mMarkerHeight);
        return drawable;
    }
}
