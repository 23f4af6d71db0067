/*
 * Keeps a list of source items and mirrors it onto a GoogleMap as markers. Each subclass turns one
 * item into a MapItem through getMapItem. Any change to the items or to marker visibility rebuilds
 * everything: removeMapMarkers deletes every marker, then addMapMarkers asks for a fresh MapItem
 * per item. The Marker-to-MapItem map built along the way lets the public click handlers find the
 * item behind a tapped marker.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class RESMarkerBag<T, M extends RESMarkerBag.MapItem>
{

    // ----- Inner classes -----

    public interface MapItem {

        public MarkerOptions getMarkerOptions();

        public boolean onInfoWindowClick(Marker marker);

        public boolean onMarkerClick(Marker marker);

    }

    /**
     * MapItem backed by one MarkerOptions built up front; its click handlers return false, leaving
     * taps to the map's default behaviour.
     */
    public static class SimpleMapItem implements MapItem {

        // member variables
        private final MarkerOptions mOptions;

        public SimpleMapItem(MarkerOptions options) {
            mOptions = options;
        }

        public SimpleMapItem(LatLng point, String title, String snippet) {
            this(point, title, snippet, null);
        }

        public SimpleMapItem(LatLng point, String title, String snippet, BitmapDescriptor icon) {
            // Title, snippet and icon are optional and applied only when non-null; the position is
            // required.
            if (point == null)
                throw new IllegalArgumentException();

            mOptions = new MarkerOptions();
            mOptions.position(point);
            if (title != null)
                mOptions.title(title);
            if (snippet != null)
                mOptions.snippet(snippet);
            if (icon != null)
                mOptions.icon(icon);
        }

        @Override
        public MarkerOptions getMarkerOptions() {
            return mOptions;
        }

        @Override
        public boolean onInfoWindowClick(Marker marker) {
            return false;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            return false;
        }

        // ----- Public methods -----
        public void setAnchor(float x, float y) {
            mOptions.anchor(x, y);
        }

        public void setAnchor(JSATuple<Float, Float> anchor) {
            // Null stands for the default anchor rather than leaving any earlier anchor in place.
            if (anchor == null)
                setDefaultAnchor();
            else
                setAnchor(anchor.getA(), anchor.getB());
        }

        public void setDefaultAnchor() {
            // anchor the bottom of the bitmap descriptor (i.e. payload of the marker) to the point
            setAnchor(0.5f, 1.0f);
        }

        public void setIcon(BitmapDescriptor icon) {
            mOptions.icon(icon);
        }
    }

    // ----- Class constants -----
    private static final boolean DEBUG = true;

    // ----- Member variables -----

    // list of markers
    private final List<T> mItems = new ArrayList<T>();

    // map of generated markers to searchMapPropertyItems
    private final Map<Marker, M> mMapItems = new HashMap<Marker, M>();

    // google map object
    private final GoogleMap mMap;

    private boolean mShowMapMarkers = true;

    public RESMarkerBag(GoogleMap map) {
        if (map == null)
            throw new IllegalArgumentException();

        mMap = map;
    }

    // ----- Public methods -----

    public void clearItems() {

        mItems.clear();
        updateMapMarkers();
    }

    public void addItems(List<? extends T> items) {
        // Uses the current visibility, so this only appends and redraws.
        addItems(items, mShowMapMarkers);
    }

    public void addItems(List<? extends T> items, boolean showMarkers) {
        if (items == null)
            throw new IllegalArgumentException();

        // An empty list changes nothing and triggers no redraw; a null list throws.
        if (items.size() != 0) {
            mItems.addAll(items);

            // setShowMapMarkers redraws when the flag changes, so only one branch updates and
            // markers are not rebuilt twice.
            if (showMarkers != mShowMapMarkers)
                setShowMapMarkers(showMarkers);
            else
                updateMapMarkers();
        }
    }

    public void setItems(List<? extends T> newItems) {
        setItems(newItems, mShowMapMarkers);
    }

    public void setItems(List<? extends T> newItems, boolean showMarkers) {

        // A null list clears the items, which removes every marker.
        newItems = newItems == null ? new ArrayList<T>() : newItems;

        mItems.clear();
        mItems.addAll(newItems);

        if (showMarkers != mShowMapMarkers)
            setShowMapMarkers(showMarkers);
        else
            updateMapMarkers();
    }

    // ----- Subclass methods
    protected abstract M getMapItem(T item, int index);

    protected final GoogleMap getMap() {
        return mMap;
    }

    protected final int getItemCount() {
        return mItems.size();
    }

    /**
     * Indices outside 0 to size - 1 throw IllegalArgumentException rather than the list's own
     * exception.
     */
    protected final T getItem(int index) {
        if (index < 0)
            throw new IllegalArgumentException();
        else if (index >= mItems.size())
            throw new IllegalArgumentException();

        return mItems.get(index);
    }

    // ----- Map visualisation options -----
    public final boolean isShowMapMarkers() {
        return mShowMapMarkers;
    }

    public void setShowMapMarkers(boolean showMapMarkers) {
        // A call with the current value does nothing; hiding removes all markers, and showing
        // recreates them from the items.
        if (showMapMarkers != mShowMapMarkers) {
            mShowMapMarkers = showMapMarkers;

            updateMapMarkers();
        }
    }

    // ----- Map information items
    protected final synchronized M getMapItem(Marker marker) {
        return mMapItems.get(marker);
    }

    protected void updateMapMarkers() {
        // if the cluster markers are already visible, remove them first
        removeMapMarkers();

        addMapMarkers();
    }

    private synchronized void removeMapMarkers() {
        for (Marker marker : mMapItems.keySet()) {

            // remove the marker
            marker.remove();
        }

        // clear the map items
        mMapItems.clear();
    }

    private synchronized void addMapMarkers() {
        // When markers are hidden nothing is added, so after removeMapMarkers the map holds none
        // from this bag.
        if (mShowMapMarkers) {
            if (DEBUG)
                System.out.println("adding " + mItems.size() + " markers");

            JSALogUtil.resetTime();
            if (DEBUG)
                JSALogUtil.logTime();

            for (int i = 0; i < mItems.size(); i++) {
                T item = mItems.get(i);
                // A null result, for example from a failed config, skips the item without stopping
                // the loop.
                M markerConfig = getMapItem(item, i);
                if (markerConfig != null) {
                    Marker marker = mMap.addMarker(markerConfig.getMarkerOptions());
                    mMapItems.put(marker, markerConfig);
                }
            }

            if (DEBUG)
                JSALogUtil.logTime();
        }
    }

    // ----- Actions
    public boolean onInfoWindowClick(Marker marker) {

        M markerBagItem = getMapItem(marker);
        // Markers not created by this bag, or already removed by a redraw, return false so the
        // map's default handling applies.
        return markerBagItem == null ? false : onInfoWindowClick(marker, markerBagItem);
    }

    /**
     * Subclasses can override this hook to intercept clicks before the item's own handler runs.
     */
    protected boolean onInfoWindowClick(Marker marker, M markerBagItem) {
        return markerBagItem.onInfoWindowClick(marker);
    }

    public boolean onMarkerClick(Marker marker) {

        M markerBagItem = getMapItem(marker);
        // Same lookup as for info-window clicks; a false result lets the map run its default
        // marker-click behaviour.
        return markerBagItem == null ? false : onMarkerClick(marker, markerBagItem);
    }

    protected boolean onMarkerClick(Marker marker, M markerBagItem) {
        return markerBagItem.onMarkerClick(marker);
    }
}
