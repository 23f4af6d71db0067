/*
 * Shows an inspection checklist for one of the user's own listings plus a tappable advertisement
 * image. onActivityCreated builds one RESInspectionOption row per configured inspection category
 * after the first, with dividers between rows, and taps on any option, including the fixed overall
 * option, reach the FragmentListener with that option's category id, title and analytics section.
 * setListing, or the views becoming ready, pushes the listing to every option. The ad image is
 * drawn from the model's cached file for the current "listing_details" section; when none is
 * cached a download service is started, and the model's "adImage" change event redraws it.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public final class RESPropertyInspectionFragment extends Fragment implements View.OnClickListener, JSAOnEventListener<JSAPropertyChangeEvent> {
    public interface FragmentListener {
        void showPropertyInspectionOption(int categoryId, String categoryTitle, String analyticsSection);
    }

    private boolean mViewsInitialised;
    private RESListing.MyPropertyListing mListing;

    private RESInspectionOption mOverallInspectionOption;

    private ViewGroup mChecklistLayout;
    /**
     * One entry per checklist row in display order, iterated by updateView; cleared along with the
     * layout before rebuilding because onActivityCreated runs again on a retained instance.
     */
    private final List<RESInspectionOption> mChecklistInspectionOptions = new ArrayList<RESInspectionOption>();

    private ImageView mAdvertisementImageView;

    private FragmentListener mFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.property_inspection_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain me
        setRetainInstance(true);

        // Register
        RESApplicationBase.getApplicationModelBase().registerListener(this);

        // Get the views
        mOverallInspectionOption = (RESInspectionOption) getView().findViewById(R.id.overall_inspectionoption);

        // Populate the checklist
        mChecklistLayout = (ViewGroup) getView().findViewById(R.id.checklist_layout);
        mChecklistLayout.removeAllViews();
        mChecklistInspectionOptions.clear();
        final List<RESInspectionOption.Config> values = RESApplicationBase.getApplicationModelBase().getCurrentInspectionOptions();
        // Starts at index 1, so the first config gets no checklist row; 5 configs give 4 rows.
        for (int i = 1; i < values.size(); i++) {
            RESInspectionOption.Config value = values.get(i);

            // Create a checklist item
            RESInspectionOption inspectionOption = new RESInspectionOption(getActivity());
            inspectionOption.setCategoryId(value.mCategoryId);
            inspectionOption.setCategoryTitle(value.mCategoryTitle);
            inspectionOption.setAnalyticsSection(value.mCategoryAnalytics);
            inspectionOption.setOnClickListener(RESPropertyInspectionFragment.this);
            mChecklistInspectionOptions.add(inspectionOption);
            mChecklistLayout.addView(inspectionOption);
            // Layout params exist only after addView, so the width is set after adding the row.
            inspectionOption.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Create a line
            if (i != values.size() - 1) {
                final View horizontalDivider = getActivity().getLayoutInflater().inflate(R.layout.horizontal_divider, mChecklistLayout, false);
                mChecklistLayout.addView(horizontalDivider);
                horizontalDivider.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        // Set handlers
        mOverallInspectionOption.setOnClickListener(this);

        // Get the advertisement image view
        mAdvertisementImageView = (ImageView) getView().findViewById(R.id.ad_imageview);
        mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvertisementImageClick();
            }
        });

        // Update the advertisement image
        updateAdvertisementImage();

        // Set flag
        mViewsInitialised = true;

        // Update the view
        updateView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Update the view
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister
        RESApplicationBase.getApplicationModelBase().unregisterListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Track
        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_INSPECTION);
    }

    public void updateView() {
        // Views are only found in onActivityCreated, so earlier calls from setListing or onAttach
        // just leave mListing stored for later.
        if (!mViewsInitialised || !isAdded()) {
            return;
        }

        // Update the inspection options
        mOverallInspectionOption.setListing(mListing);
        for (RESInspectionOption inspectionOption : mChecklistInspectionOptions) {
            inspectionOption.setListing(mListing);
        }
    }

    public void setListing(final RESListing.MyPropertyListing value) {
        this.mListing = value;

        // Update the view
        updateView();
    }

    @Override
    public void onClick(View v) {
        // The cast relies on this fragment being the click listener only for RESInspectionOption
        // views; the ad image has its own listener.
        RESInspectionOption option = (RESInspectionOption) v;

        // Tell the listener
        if (mFragmentListener != null) {
            mFragmentListener.showPropertyInspectionOption(option.getCategoryId(), option.getCategoryTitle(), option.getAnalyticsSection());
        }
    }

    private void updateAdvertisementImage() {
        // Whether an image has already been downloaded.
        final RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
        final String section = applicationModelBase.getCurrentAdhubSection("listing_details");
        // The ad is shown only when both the cached image file and its click-through URL are
        // known.
        final boolean hasImage = applicationModelBase.getAdImage(section) != null && applicationModelBase.getAdImageUrl(section) != null;
        mAdvertisementImageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);

        // First get width
        final int width = JSADimensionUtil.getDefaultDisplayWidth(getActivity());

        if (hasImage) {
            // The cached file is decoded and passed with the display width to tileBitmapEnds
            // before being set on the view.
            final BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), JSABitmapUtil.tileBitmapEnds(BitmapFactory.decodeFile(applicationModelBase.getAdImage(section).getAbsolutePath()), width));
            mAdvertisementImageView.setImageDrawable(imageDrawable);
        } else {
            // Download
            RESServerRequestUtil.DownloadAdImageIntentService.startService(getActivity().getApplicationContext(), section);
        }
    }

    private void onAdvertisementImageClick() {
        RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
        final String section = applicationModelBase.getCurrentAdhubSection("listing_details");
        final String adImageUrl = applicationModelBase.getAdImageUrl(section);
        // Without a URL, tapping the ad does nothing.
        if (adImageUrl != null) {
            RESListingUtil.openBrowser(getActivity(), adImageUrl);
        }
    }

    public void setFragmentListener(final FragmentListener value) {
        this.mFragmentListener = value;
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Other property changes from the model are ignored.
        if (event.getPropertyName().equals("adImage")) {
            updateAdvertisementImage();
        }
    }
}
