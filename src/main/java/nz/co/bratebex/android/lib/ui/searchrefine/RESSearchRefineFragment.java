/*
 * Hosts the refine-options view and relays its events in both directions. When the options view
 * needs a price or floor-area range, it calls onUpdatePrice or onUpdateFloorArea, which this
 * fragment forwards to its FragmentListener. The chosen range comes back through onPriceUpdated or
 * onFloorAreaUpdated and is passed into the options view. The refine button also notifies the
 * listener. The views are wired in onActivityCreated, and updateView refreshes them only after
 * that has run and while the fragment is attached.
 */
package nz.co.bratebex.android.lib.ui.searchrefine;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase.OptionsListener;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase.RangeDialog;

/**
 * Fragment for showing refine options
 */
public final class RESSearchRefineFragment extends Fragment implements OptionsListener
{
    private RESRefineOptionsBase mRefineOptions; // The view for search options
    /**
     * Set at the end of onActivityCreated. Until then mRefineOptions may be null, which is why
     * updateView checks this flag first.
     */
    private boolean mViewsInitialised;
    /**
     * Optional. Every forward to it is null-checked, so events that arrive before
     * setFragmentListener are dropped.
     */
    private FragmentListener mFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_refine_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives configuration changes and keeps its listener and flags,
        // but the view hierarchy is still rebuilt and must be looked up again here.
        super.setRetainInstance(true);

        Button refineButton = (Button) getView().findViewById(R.id.refine_button);

        mRefineOptions = (RESRefineOptionsBase) getView().findViewById(R.id.refine_options);
        // Registers this fragment as the options view's listener, so its range requests reach
        // onUpdatePrice and onUpdateFloorArea.
        mRefineOptions.setOptionsListener(this);

        refineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RESSearchRefineFragment.this.onRefineClick();
            }
        });

        // Set before updateView so that the guard in updateView lets the first refresh through.
        mViewsInitialised = true;
        updateView();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // On the first attach this returns early, because onActivityCreated has not run yet.
        updateView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Recorded on every start, so each return to this screen logs another page view.
        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTINGS_MAP_REFINE);
    }

    private void updateView()
    {
        if (!mViewsInitialised || !isAdded()) return;

        mRefineOptions.updateView();
    }

    protected void onRefineClick()
    {
        if(mFragmentListener != null) mFragmentListener.onRefineClick();
    }

    public void setFragmentListener(FragmentListener fragmentListener)
    {
        mFragmentListener = fragmentListener;
    }

    @Override
    public void onUpdatePrice(List<JSATuple<String, String>> options, List<JSATuple<String, String>> maxOptions, int availableMin, int availableMax)
    {
        if (mFragmentListener != null) mFragmentListener.onUpdatePrice(options, maxOptions, availableMin, availableMax);
    }

    /**
     * Works in the reverse direction: the range picked by the host is fed back into the options
     * view. Nothing happens if that view has not been looked up yet.
     */
    @Override
    public void onPriceUpdated(RangeDialog rangeDialog)
    {
        if(mRefineOptions != null) mRefineOptions.onPriceUpdated(rangeDialog);
    }

    @Override
    public void onUpdateFloorArea(List<JSATuple<String, String>> minFloorOptions, List<JSATuple<String, String>> maxFloorOptions, int availableMinFloorArea, int availableMaxFloorArea)
    {
        if (mFragmentListener != null) mFragmentListener.onUpdateFloorArea(minFloorOptions, maxFloorOptions, availableMinFloorArea, availableMaxFloorArea);
    }

    @Override
    public void onFloorAreaUpdated(RangeDialog rangeDialog)
    {
        if(mRefineOptions != null) mRefineOptions.onFloorAreaUpdated(rangeDialog);
    }

    /**
     * Implemented by the host. onUpdatePrice and onUpdateFloorArea carry the min and max option
     * lists and the available bounds that the options view supplied.
     */
    public static interface FragmentListener
    {
         public void onRefineClick();
        public void onUpdatePrice(List<JSATuple<String, String>> minPriceOptions, List<JSATuple<String, String>> maxPriceOptions, int availableMinPrice, int availableMaxPrice);
        public void onUpdateFloorArea(List<JSATuple<String, String>> minFloorOptions, List<JSATuple<String, String>> maxFloorOptions, int availableMinFloorArea, int availableMaxFloorArea);
    }
}
