/*
 * Turns ATM and branch resource objects into map markers and sends taps on them to a listener
 * supplied by the caller. getMapItem, overridden from the marker bag base, builds one item per
 * object. ATM objects become non-selectable items with the cached ATM pin. Any other object is
 * cast to a branch and gets the branch pin, with its name as the title. Tapping an ATM marker asks
 * the listener to animate the map to it, while an info-window tap on either kind asks the listener
 * to show that ATM or branch.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.util.RESMapItem;

public final class RESWestpacMarkerBag extends RESMarkerBag<Object, RESWestpacMarkerBag.WestpacMapItem>
{
    /**
     * Must not be null, because info-window clicks and ATM marker clicks call it without checking.
     */
    private BagListener mBagListener;
    private boolean mShowingATMs;
    private boolean mShowingBranches;
    /**
     * Built once in the constructor and read by each item's constructor, so all markers of one
     * kind share a single descriptor instead of creating one per marker.
     */
    protected BitmapDescriptor mCachedATMDrawable;
    protected BitmapDescriptor mCachedBranchDrawable;

    public RESWestpacMarkerBag(GoogleMap map, Context context, BagListener bagListener)
    {
        super(map);
        // Fails here rather than later, since every click path dereferences the listener with no
        // null check.
        if (bagListener == null) throw new IllegalArgumentException();
        mBagListener = bagListener;

        mCachedATMDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_westpac_atm);
        mCachedBranchDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_westpac_branch);
    }

    /**
     * Dispatches on the runtime type. Any item that is not an ATM item is cast to the branch item,
     * so the bag must only hold the two kinds that getMapItem creates. The method runs the base
     * handling and then returns true.
     */
    @Override
    protected boolean onInfoWindowClick(Marker marker, WestpacMapItem mapItem)
    {
        super.onInfoWindowClick(marker, mapItem);
        if (mapItem instanceof WestpacAtmMapItem) mBagListener.showATM(((WestpacAtmMapItem) mapItem).mATM);
        else mBagListener.showBranch(((WestpacBranchMapItem) mapItem).mBranch);

        return true;
    }

    public boolean isShowingATMs()
    {
        return mShowingATMs;
    }

    public void setShowingATMs(boolean showingATMs)
    {
        mShowingATMs = showingATMs;
    }

    public boolean isShowingBranches()
    {
        return mShowingBranches;
    }

    public void setShowingBranches(boolean showingBranches)
    {
        mShowingBranches = showingBranches;
    }

    /**
     * Any object that is not an ATM is cast to a branch, so passing any other type throws
     * ClassCastException.
     */
    @Override
    protected WestpacMapItem getMapItem(Object item, int color)
    {
        if (item instanceof RESWestpacResource.ATM) return new WestpacAtmMapItem((RESWestpacResource.ATM) item);
        else return new WestpacBranchMapItem((RESWestpacResource.Branch) item);
    }

    /**
     * A non-static inner class, so its constructor can read the enclosing bag's cached branch pin.
     * The branch name becomes the marker title.
     */
    private class WestpacBranchMapItem extends WestpacMapItem
    {
        private final RESWestpacResource.Branch mBranch;

        public WestpacBranchMapItem(RESWestpacResource.Branch branch)
        {
            super(new LatLng(branch.getLatitude(), branch.getLongitude()), branch.name, mCachedBranchDrawable);
            mBranch = branch;
        }
    }

    /**
     * ATM markers carry no title and cannot be selected. A tap pans the map instead of selecting
     * the marker.
     */
    private class WestpacAtmMapItem extends WestpacMapItem
    {
        private final RESWestpacResource.ATM mATM;

        public WestpacAtmMapItem(RESWestpacResource.ATM atm)
        {
            super(new LatLng(atm.getLatitude(), atm.getLongitude()), mCachedATMDrawable);
            mATM = atm;
        }

        @Override
        public boolean isSelectable()
        {
            return false;
        }

        /**
         * Passes the marker's own position to the listener and returns true to report the click as
         * handled.
         */
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            mBagListener.animateToPosition(marker.getPosition());
            return true;
        }
    }

    /**
     * Implemented by the screen that hosts the map. Each method receives the domain object or
     * position behind a tapped marker.
     */
    public static interface BagListener
    {
        public void showATM(RESWestpacResource.ATM atm);
        public void showBranch(RESWestpacResource.Branch branch);
        public void animateToPosition(LatLng latLng);
    }

    /**
     * Common base for both marker kinds. It is selectable by default and never offers directions;
     * the ATM subclass overrides selectability.
     */
    public static abstract class WestpacMapItem extends RESMapItem
    {
        public WestpacMapItem(LatLng latLng, String title)
        {
            super(latLng, title, null);
        }

        public WestpacMapItem(LatLng latLng, BitmapDescriptor icon)
        {
            super(latLng, null, null, icon);
        }

        public WestpacMapItem(LatLng latLng, String title, BitmapDescriptor icon)
        {
            super(latLng, title, null, icon);
        }

        @Override
        public boolean isSelectable()
        {
            return true;
        }

        @Override
        public boolean isShowDirections()
        {
            return false;
        }
    }
}
