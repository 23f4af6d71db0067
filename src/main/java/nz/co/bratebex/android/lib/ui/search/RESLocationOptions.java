/*
 * A vertical layout offering a three-level location filter (region, then district, then suburb)
 * built from lists cached in the application model. On attach it inflates its layout once, wraps
 * each row view in a RowType subclass and refreshes. The region and district selection handlers
 * clear the levels below, start an intent service to fetch the next level when the cache lacks it,
 * and call updateView. updateView shows a row once its parent level is chosen and enables it once
 * the parent's list is cached. getBounds returns the bounds of the most specific level chosen, and
 * index 0 in every row is the "any" entry.
 */
package nz.co.bratebex.android.lib.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil.UpdateCachedDistrictsIntentService;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil.UpdateCachedSuburbsIntentService;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource.District;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource.Region;
import nz.co.bratebex.android.lib.eo.server.rest.RESSuburbResource.Suburb;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase.RowType;

public class RESLocationOptions extends LinearLayout {

    public RESLocationOptions(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public RESLocationOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Guards inflate so the layout's children are added to this view only once, even when
     * onAttachedToWindow runs again after a detach; without it the rows would be duplicated.
     */
    private boolean mInflated;
    /**
     * updateView is public and may be called before the view is attached; this flag makes it do
     * nothing until the three row wrappers exist, so it never touches null row fields.
     */
    private boolean mViewsInitialised;

    /**
     * Null at any level means "any". A chosen district implies a chosen region, and a chosen
     * suburb implies a chosen district, because the row handlers clear the lower levels whenever a
     * higher one changes.
     */
    private Region mSelectedRegion;
    private District mSelectedDistrict;
    private Suburb mSelectedSuburb;

    private RegionRowType mRegionRowType;
    private DistrictRowType mDistrictRowType;
    private SuburbRowType mSuburbRowType;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initialiseViews();
        updateView();
    }

    private void initialiseViews() {
        if (!mInflated)
            inflate();

        // The row wrappers are rebuilt on every attach. They are bound to the child views found
        // inside the inflated layout.
        mRegionRowType = new RegionRowType(getContext(), findViewById(R.id.region_row), getContext().getString(R.string.region));
        mDistrictRowType = new DistrictRowType(getContext(), findViewById(R.id.district_row), getContext().getString(R.string.district));
        mSuburbRowType = new SuburbRowType(getContext(), findViewById(R.id.suburb_row), getContext().getString(R.string.suburb));

        mViewsInitialised = true;
        updateView();
    }

    /**
     * Pushes the current selection text into each row first, then sets visibility and enabled
     * state from the selection and the cache. For example, if a region is chosen but its districts
     * are still being fetched, the district row is visible but disabled; a later call, once the
     * region's id is a key in the districts cache, enables it.
     */
    public void updateView() {
        if (mViewsInitialised) {
            RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();

            mRegionRowType.update();
            mDistrictRowType.update();
            mSuburbRowType.update();

            // The region row stays hidden until the region list has been cached at least once.
            boolean regionsAvailable = applicationModelBase.getCachedRegions() != null;
            mRegionRowType.getView().setVisibility(regionsAvailable ? View.VISIBLE : View.GONE);

            boolean districtsAvailable = mSelectedRegion != null;
            boolean districtsEnabled =
                    districtsAvailable &&
                            applicationModelBase.getCachedDistricts() != null &&
                            applicationModelBase.getCachedDistricts().containsKey(mSelectedRegion.id);
            mDistrictRowType.getView().setVisibility(districtsAvailable ? View.VISIBLE : View.GONE);
            mDistrictRowType.getView().setEnabled(districtsEnabled);

            boolean suburbsAvailable = mSelectedRegion != null && mSelectedDistrict != null;
            boolean suburbsEnabled =
                    suburbsAvailable &&
                            applicationModelBase.getCachedSuburbs() != null &&
                            applicationModelBase.getCachedSuburbs().containsKey(mSelectedDistrict.id);
            mSuburbRowType.getView().setVisibility(suburbsAvailable ? View.VISIBLE : View.GONE);
            mSuburbRowType.getView().setEnabled(suburbsEnabled);
        }
    }

    /**
     * Picks the narrowest selection. With a region and district chosen and no suburb, the
     * district's bounds are returned; with nothing chosen the result is null.
     */
    public JSAGeoBounds getBounds() {
        return
                mSelectedSuburb != null ? mSelectedSuburb.getBounds() :
                        mSelectedDistrict != null ? mSelectedDistrict.getBounds() :
                                mSelectedRegion != null ? mSelectedRegion.getBounds() : null;
    }

    private void inflate() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the root, so the layout's children become children of this
        // LinearLayout.
        layoutInflater.inflate(R.layout.search_location_options, this);
        mInflated = true;
    }

    /**
     * Only starts the fetch. The result is read back from the application model's district cache,
     * keyed by region id, on later updateView and row calls.
     */
    private void updateCachedDistricts(Region region) {
        UpdateCachedDistrictsIntentService.startService(getContext().getApplicationContext(), region);
    }

    /**
     * Counterpart for suburbs; results are read from the suburb cache keyed by district id.
     */
    private void updateCachedSuburbs(District district) {
        UpdateCachedSuburbsIntentService.startService(getContext().getApplicationContext(), district);
    }

    private class RegionRowType extends RowType {

        protected RegionRowType(Context context, View view, String title) {
            super(context, view, title);
        }

        @Override
        protected void onRowValueSelected(int selectedIndex) {
            RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
            // Without cached regions a selected index cannot be mapped to a region, so the
            // selection is ignored.
            if (applicationModelBase.getCachedRegions() != null) {
                List<Region> regions = applicationModelBase.getCachedRegions();

                // Row items carry "any" at index 0, so index i maps to regions.get(i - 1); e.g.
                // index 3 selects the region at list position 2, and index 0 clears the region.
                Region region = selectedIndex == 0 ? null : regions.get(selectedIndex - 1);
                // Compares by reference, so picking the region that is already selected changes
                // nothing and keeps the district and suburb choices.
                if (region != mSelectedRegion) {
                    mSelectedRegion = region;
                    mSelectedDistrict = null;
                    mSelectedSuburb = null;

                    if (region != null) {
                        // Fetches districts only when this region id has no entry yet; an existing
                        // entry, even an empty list, is reused.
                        boolean updateDistricts =
                                applicationModelBase.getCachedDistricts() == null ||
                                        !applicationModelBase.getCachedDistricts().containsKey(region.id);
                        if (updateDistricts)
                            updateCachedDistricts(region);
                    }

                    updateView();
                }
            }
        }

        @Override
        protected List<String> getRowTypeItems() {
            List<String> items = null;
            RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
            if (applicationModelBase.getCachedRegions() != null) {
                // The names keep the cache list order, which is what lets onRowValueSelected turn
                // an index back into a region. The "any" entry is then inserted at the front, so
                // the list from map must accept add. Null is returned while regions are uncached.
                items = JSAArrayUtil.map(applicationModelBase.getCachedRegions(), new RegionToNameMapFunction());
                items.add(0, RESLocationOptions.this.getContext().getString(R.string.any));
            }
            return items;
        }

        @Override
        protected void update() {
            setValue(mSelectedRegion != null ? mSelectedRegion.name : RESLocationOptions.this.getContext().getString(R.string.any));
        }
    }

    private class DistrictRowType extends RowType {

        protected DistrictRowType(Context context, View view, String title) {
            super(context, view, title);
        }

        @Override
        protected void onRowValueSelected(int selectedIndex) {
            // Ignores the selection unless a region is chosen and its district list is cached,
            // since otherwise the index has no list to resolve against.
            if (mSelectedRegion != null) {
                RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
                if (applicationModelBase.getCachedDistricts() != null &&
                        applicationModelBase.getCachedDistricts().containsKey(mSelectedRegion.id)) {
                    List<District> districts = applicationModelBase.getCachedDistricts().get(mSelectedRegion.id);
                    // Same one-place shift as the region row: index 0 is "any" and clears the
                    // district.
                    District district = selectedIndex == 0 ? null : districts.get(selectedIndex - 1);
                    if (district != mSelectedDistrict) {
                        mSelectedDistrict = district;
                        mSelectedSuburb = null;

                        if (district != null) {
                            // Fetch suburbs only when this district id has no cached entry.
                            boolean updateSuburbs =
                                    applicationModelBase.getCachedSuburbs() == null ||
                                            !applicationModelBase.getCachedSuburbs().containsKey(district.id);
                            if (updateSuburbs)
                                updateCachedSuburbs(district);
                        }
                        updateView();
                    }
                }
            }
        }

        @Override
        protected List<String> getRowTypeItems() {
            // Stays null until a region is chosen and its districts are cached.
            List<String> items = null;
            if (mSelectedRegion != null) {
                RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
                if (applicationModelBase.getCachedDistricts() != null &&
                        applicationModelBase.getCachedDistricts().containsKey(mSelectedRegion.id)) {
                    items = JSAArrayUtil.map(applicationModelBase.getCachedDistricts().get(mSelectedRegion.id), new DistrictToNameMapFunction());
                    items.add(0, RESLocationOptions.this.getContext().getString(R.string.any));
                }
            }
            return items;
        }

        @Override
        protected void update() {
            setValue(mSelectedDistrict != null ? mSelectedDistrict.name : RESLocationOptions.this.getContext().getString(R.string.any));
        }
    }

    private class SuburbRowType extends RowType {

        protected SuburbRowType(Context context, View view, String title) {
            super(context, view, title);
        }

        @Override
        protected void onRowValueSelected(int selectedIndex) {
            // Needs both parent levels, because suburbs are looked up by the selected district's
            // id.
            if (mSelectedRegion != null && mSelectedDistrict != null) {
                RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
                if (applicationModelBase.getCachedSuburbs() != null &&
                        applicationModelBase.getCachedSuburbs().containsKey(mSelectedDistrict.id)) {
                    List<Suburb> suburbs = applicationModelBase.getCachedSuburbs().get(mSelectedDistrict.id);
                    // Only stores the choice. There is no lower level to reset and no fetch to
                    // start; getBounds reads this value.
                    mSelectedSuburb = selectedIndex == 0 ? null : suburbs.get(selectedIndex - 1);
                }
            }
        }

        @Override
        protected List<String> getRowTypeItems() {
            List<String> items = null;
            // Stays null unless a region and district are chosen and that district's suburbs are
            // cached.
            if (mSelectedRegion != null && mSelectedDistrict != null) {
                RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
                if (applicationModelBase.getCachedSuburbs() != null &&
                        applicationModelBase.getCachedSuburbs().containsKey(mSelectedDistrict.id)) {
                    items = JSAArrayUtil.map(applicationModelBase.getCachedSuburbs().get(mSelectedDistrict.id), new SuburbToNameMapFunction());
                    items.add(0, RESLocationOptions.this.getContext().getString(R.string.any));
                }
            }
            return items;
        }

        @Override
        protected void update() {
            // Shows the chosen suburb's name, or the "any" label when none is chosen.
            setValue(mSelectedSuburb != null ? mSelectedSuburb.name : RESLocationOptions.this.getContext().getString(R.string.any));
        }
    }

    /**
     * Extracts the display name for each row item. Because mapping keeps list order, a row index
     * minus one points back into the same cached list.
     */
    private class RegionToNameMapFunction implements JSAArrayUtil.MapFunction<Region, String> {
        @Override
        public String map(Region item) {
            return item.name;
        }
    }

    private class DistrictToNameMapFunction implements JSAArrayUtil.MapFunction<District, String> {
        @Override
        public String map(District item) {
            return item.name;
        }
    }

    private class SuburbToNameMapFunction implements JSAArrayUtil.MapFunction<Suburb, String> {
        @Override
        public String map(Suburb item) {
            return item.name;
        }
    }
}
