/*
 * Shows one full property listing in a retained fragment: an image pager, address, price, enquire
 * button, open homes, listed date, listing number, property type, HTML summary, up to two agents
 * and an advertisement image. onActivityCreated looks up the views, shows a cancellable loading
 * dialog, attaches the pager adapter and registers for application-model property changes. After
 * that, setListing stores the listing and re-renders it through updateView. The update methods do
 * nothing until a listing is set, the views are initialised and the fragment is added. Enquire and
 * image clicks go to a host-supplied FragmentListener, and an "adImage" change event refreshes the
 * advertisement.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.core.RESImageLoader;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.shared.RESAgentDetails;
import nz.co.bratebex.android.lib.ui.shared.RESFurnishingDetailsBase;
import nz.co.bratebex.android.lib.util.RESImageUtil;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public class RESPropertyDetailsFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    private ViewPager mPropertyViewPager;
    /**
     * Zero-based index of the selected pager page, written by onPageSelected and read when
     * building the "n/m" image count text.
     */
    private int mPropertyViewPagerPosition;
    private ImageView mAdvertisementImageView;
    /**
     * Created in onActivityCreated and dismissed either by updateView after rendering or by
     * onDestroyView.
     */
    private Dialog mLoadingDialog;
    private ScrollView mScrollView;
    private RESFurnishingDetailsBase mFurnishingDetails;
    private PropertyViewPagerAdapter mPropertyViewPagerAdapter;
    private TextView mListingNumberTextView;
    private TextView mListedDateTextView;
    private TextView mPropertyTypeTextView;
    private WebView mProperySummaryWebView;
    private TextView mAddressTextView;
    private ImageView mImageCountImageView;
    private TextView mImageCountTextView;
    private View mOpenHomeView;
    private View mOpenHomeSingleView;
    private TextView mOpenHomeSingleTimeTextView;
    private TextView mOpenHomeSingleViewAllView;
    private View mOpenHomeMultipleView;
    private ListView mOpenHomeMultipleListView;
    private Button mEnquireButton;
    private TextView mPriceTextView;
    private RESAgentDetails mAgentDetails0;
    private RESAgentDetails mAgentDetails1;
    private View mExpiredView;

    private FragmentListener mFragmentListener;
    /**
     * Set true only at the end of onActivityCreated; every update method checks it so that views
     * are never touched before findViewById has filled these fields.
     */
    private boolean mViewsInitialised;
    private RESListing.FullListing mListing;
    /**
     * Picks between the one-line open home summary (false) and the full open home list (true);
     * only the deprecated onOpenHomeTimesClickExisting sets it to true.
     */
    private boolean mShowOpenHomeMultipleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.property_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeping the instance keeps fields such as mListing when the activity is recreated, so
        // the updateView call at the end of this method can render the listing again without a new
        // setListing.
        super.setRetainInstance(true);

        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        // Kept invisible until updateView finishes a full render and makes it visible, so
        // half-filled views are never shown.
        mScrollView.setVisibility(ScrollView.INVISIBLE);
        mPropertyViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        mExpiredView = getView().findViewById(R.id.expired_view);
        mAddressTextView = (TextView) getView().findViewById(R.id.address_textview);
        mFurnishingDetails = (RESFurnishingDetailsBase) getView().findViewById(R.id.furnishing_details);
        mImageCountImageView = (ImageView) getView().findViewById(R.id.image_count_imageview);
        mImageCountTextView = (TextView) getView().findViewById(R.id.image_count_textview);
        mEnquireButton = (Button) getView().findViewById(R.id.enquire_button);
        mPriceTextView = (TextView) getView().findViewById(R.id.price_textview);
        mOpenHomeView = getView().findViewById(R.id.open_home_view);
        mOpenHomeSingleView = getView().findViewById(R.id.open_home_single_view);
        mOpenHomeSingleTimeTextView = (TextView) getView().findViewById(R.id.open_home_single_time_textview);
        mOpenHomeSingleViewAllView = (TextView) getView().findViewById(R.id.open_home_single_view_all_view);
        mOpenHomeMultipleView = getView().findViewById(R.id.open_home_multiple_view);
        mOpenHomeMultipleListView = (ListView) getView().findViewById(R.id.open_home_multiple_list);
        // The list and the web view below are made non-focusable so neither can take focus inside
        // the scroll view.
        mOpenHomeMultipleListView.setFocusableInTouchMode(false);
        mOpenHomeMultipleListView.setFocusable(false);
        mListingNumberTextView = (TextView) getView().findViewById(R.id.listing_number_textview);
        mListedDateTextView = (TextView) getView().findViewById(R.id.listed_date_textview);
        mPropertyTypeTextView = (TextView) getView().findViewById(R.id.property_type_textview);
        mProperySummaryWebView = (WebView) getView().findViewById(R.id.property_summary_webview);
        mProperySummaryWebView.setBackgroundColor(getResources().getColor(android.R.color.white));
        // The summary's default font size comes from an integer resource, so the HTML text matches
        // the app's small text size.
        mProperySummaryWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.application_text_size_small_dp));
        mProperySummaryWebView.setWebViewClient(new SimpleWebViewClient());
        mProperySummaryWebView.setFocusableInTouchMode(false);
        mProperySummaryWebView.setFocusable(false);
        mAdvertisementImageView = (ImageView) getView().findViewById(R.id.ad_imageview);
        mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvertisementImageClick();
            }
        });
        // Shows the cached ad image now, or starts its download; onEvent calls this again when the
        // model reports an "adImage" change.
        updateAdvertisementImage();
        mAgentDetails0 = (RESAgentDetails) getView().findViewById(R.id.agent_details0);
        mAgentDetails1 = (RESAgentDetails) getView().findViewById(R.id.agent_details1);
        mEnquireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnquireClick();
            }
        });
        mOpenHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenHomeTimesClick();
            }
        });

        // Cancelling the loading dialog finishes the whole activity, because the screen has
        // nothing to show without a listing. The dialog is dismissed by updateView after the first
        // full render, or when the view is destroyed.
        mLoadingDialog = ProgressDialog.show(
                getActivity(),
                getString(R.string.retrieving_details),
                getString(R.string.please_wait), false, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getActivity().finish();
                    }
                }
        );

        mPropertyViewPagerAdapter = new PropertyViewPagerAdapter();
        mPropertyViewPager.setAdapter(mPropertyViewPagerAdapter);
        mPropertyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPropertyViewPagerPosition = position;
                updateViewPropertyImageCount();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // While a swipe is dragging or settling, the parent is told not to intercept
                // touches so the scroll view cannot take over a horizontal swipe; once the pager
                // is idle, interception is allowed again.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mPropertyViewPager.getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    mPropertyViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        // listener
        RESApplicationBase.getApplicationModelBase().registerListener(this);

        // Set before updateView so its guard passes; on a retained instance whose listing is
        // already set, this call redraws the new views.
        mViewsInitialised = true;
        updateView();
    }

    /**
     * Requires onActivityCreated to have run, since the adapter is created there.
     * notifyDataSetChanged comes first so the pager rebuilds its pages (getItemPosition returns
     * POSITION_NONE) for the new images before the rest is redrawn.
     */
    public void setListing(RESListing.FullListing listing) {
        mListing = listing;

        mPropertyViewPagerAdapter.notifyDataSetChanged();

        updateView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view is going away, so a dialog still showing (for example when no listing ever
        // arrived) is dismissed with it.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tracked on every start, so coming back to this screen counts as another page view.
        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS);
    }

    /**
     * Unregistered here rather than in onStop, since registration happens in onActivityCreated.
     * The dialog is dismissed in onDestroyView, which always comes first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        RESApplicationBase.getApplicationModelBase().unregisterListener(this);
    }

    /**
     * Rebuilds every section from mListing. Each section hides its view when its data is missing,
     * so a second listing never leaves stale views from the first one showing.
     */
    private void updateView() {
        if (mListing == null || !mViewsInitialised || !isAdded()) {
            return;
        }

        // Pager height is set to 67 percent of the display width, for example 1080 px wide gives
        // (int) 723.6 = 723 px. With no images the pager is hidden instead and its height is left
        // unchanged.
        boolean images = mListing.images != null && mListing.images.size() != 0;
        if (images) {
            mPropertyViewPager.getLayoutParams().height = (int) (JSADimensionUtil.getDefaultDisplayWidth(getActivity()) * 0.67);
        }
        mPropertyViewPager.setVisibility(images ? View.VISIBLE : View.GONE);
        // Needed so that the changed layout height takes effect.
        mPropertyViewPager.requestLayout();

        updateViewPropertyImageCount();

        mExpiredView.setVisibility(View.GONE);

        // address
        boolean addresses = mListing.address != null && mListing.address.text != null && mListing.address.text.size() != 0;
        mAddressTextView.setVisibility(addresses ? View.VISIBLE : View.GONE);
        if (addresses) {
            mAddressTextView.setText(JSAArrayUtil.join(mListing.address.text, "\n"));
        }

        mFurnishingDetails.setDetails(mListing);

        // price text
        boolean isClosed = mListing.isSold() || mListing.isWithdrawn();
        // The price is shown only for listings that are neither sold nor withdrawn and that have a
        // description or a numeric price. For example, description "Offers over" with price 500000
        // gives "Offers over" on one line and the formatted 500000 on the next. The numeric part
        // is truncated by intValue before formatting.
        boolean price = !isClosed && mListing.price != null && (mListing.price.description != null || mListing.price.price != null);
        mPriceTextView.setVisibility(price ? View.VISIBLE : View.GONE);
        StringBuilder sb = new StringBuilder();
        if (mListing.price != null && !TextUtils.isEmpty(mListing.price.description)) {
            sb.append(mListing.price.description);
        }
        if (price && mListing.price.price != null) {
            if (!TextUtils.isEmpty(mListing.price.description)) {
                sb.append("\n");
            }
            sb.append(RESListingUtil.formatPrice(mListing.price.price.intValue()));
        }
        // The builder may hold a description even for closed listings, but the text is only set
        // when the price view is visible.
        if (price) {
            mPriceTextView.setText(sb.toString());
        }

        // enquire button
        mEnquireButton.setVisibility(mListing.expired ? View.GONE : View.VISIBLE);
        // Promotion listings get a gold button labelled for the competition; all others get a blue
        // enquire button.
        Resources resources = getActivity().getResources();
        boolean onPromotion = RESListingUtil.isListingOnPromotion(mListing);
        // The background, text colour and label are switched both ways.
        if (onPromotion) {
            mEnquireButton.setBackgroundResource(R.drawable.bg_btn_gold);
        } else {
            mEnquireButton.setBackgroundResource(R.drawable.bg_btn_blue);
        }
        mEnquireButton.setTextColor(onPromotion ? resources.getColorStateList(R.color.clr_txt_btn_gold) : resources.getColorStateList(R.color.clr_txt_btn_blue));
        mEnquireButton.setText(onPromotion ? R.string.enter_competition : R.string.enquire);

        // open homes
        updateViewOpenHomes();

        // listed date
        Date listedDate = mListing.getListingDate();
        // Formats as two-digit day, abbreviated month name and four-digit year in the default
        // locale, after the "listed" prefix string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        if (listedDate != null) {
            mListedDateTextView.setText(getString(R.string.listed_) + sdf.format(listedDate));
        }
        mListedDateTextView.setVisibility(listedDate != null ? View.VISIBLE : View.GONE);

        // listing number
        boolean listingNumber = mListing.listing_no != null;
        mListingNumberTextView.setVisibility(listingNumber ? View.VISIBLE : View.GONE);
        if (listingNumber) {
            // The listing number is substituted into the format resource with String.format.
            mListingNumberTextView.setText(String.format(getString(R.string.listing_number_n), mListing.listing_no));
        }

        // property type
        List<RESListingTypeResource.ListingTypeSubType> listingTypeSubTypes = RESApplicationBase.getApplicationModelBase().getCachedListingTypeSubTypes();
        RESListingTypeResource.ListingTypeSubType listingTypeSubType = listingTypeSubTypes == null ? null : JSAArrayUtil.find(listingTypeSubTypes, new JSAArrayUtil.FindFunction<RESListingTypeResource.ListingTypeSubType>() {
            @Override
            public boolean matches(RESListingTypeResource.ListingTypeSubType item) {
                return item != null && item.id == mListing.listing_subtype_id;
            }
        });
        boolean propertyType = listingTypeSubType != null && listingTypeSubType.name != null;
        mPropertyTypeTextView.setVisibility(propertyType ? View.VISIBLE : View.GONE);
        if (propertyType) {
            mPropertyTypeTextView.setText(listingTypeSubType.name);
        }

        // property summary
        boolean description = mListing.description != null;
        mProperySummaryWebView.setVisibility(description ? View.VISIBLE : View.GONE);
        if (description) {
            // The description is rendered as HTML with no base URL; link taps are handed to
            // SimpleWebViewClient.
            mProperySummaryWebView.loadDataWithBaseURL(null, mListing.description, "text/html", "utf-8", null);
        }

        // agents
        int agentsCount = mListing.agents != null ? mListing.agents.size() : 0;
        mAgentDetails0.setVisibility(agentsCount > 0 ? View.VISIBLE : View.GONE);
        mAgentDetails1.setVisibility(agentsCount > 1 ? View.VISIBLE : View.GONE);
        if (agentsCount > 0) {
            mAgentDetails0.setAgent(mListing.agents.get(0));
        }
        if (agentsCount > 1) {
            mAgentDetails1.setAgent(mListing.agents.get(1));
        }

        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }

        mScrollView.setVisibility(ScrollView.VISIBLE);
    }

    /**
     * Shows the open home section only when the first open home has a start time. When there is
     * more than one open home the link reads "view all", otherwise "add". The multiple-list
     * adapter is rebuilt on each call from the current open_homes, which may be null.
     */
    private void updateViewOpenHomes() {
        if (mListing == null || !mViewsInitialised || !isAdded()) {
            return;
        }

        mOpenHomeSingleView.setVisibility(!mShowOpenHomeMultipleView ? View.VISIBLE : View.GONE);
        mOpenHomeMultipleView.setVisibility(mShowOpenHomeMultipleView ? View.VISIBLE : View.GONE);

        boolean openHomes = mListing.open_homes != null && mListing.open_homes.size() != 0 && mListing.open_homes.get(0).time_start != null;
        mOpenHomeView.setVisibility(openHomes ? View.VISIBLE : View.GONE);

        if (openHomes) {
            mOpenHomeSingleTimeTextView.setText(getOpenHomeText(mListing));
        }
        mOpenHomeSingleViewAllView.setVisibility(!openHomes ? View.GONE : View.VISIBLE);
        if (openHomes) {
            mOpenHomeSingleViewAllView.setText(mListing.open_homes.size() > 1 ? getString(R.string.view_all) : getString(R.string.add));
        }
        RESPropertyDetailsOpenHomesArrayAdapter openHomesArrayAdapter = new RESPropertyDetailsOpenHomesArrayAdapter(getActivity(), mListing.open_homes, mListing);
        mOpenHomeMultipleListView.setAdapter(openHomesArrayAdapter);
    }

    /**
     * Returns null under the same conditions that hide the open home view. Otherwise it fills the
     * "open at time" template with the first open home's date and time.
     */
    private String getOpenHomeText(RESListing.FullListing listing) {
        if (listing == null ||
                listing.open_homes == null || listing.open_homes.size() == 0 ||
                listing.open_homes.get(0).time_start == null) {
            return null;
        }

        String text = getString(R.string.open_at_time);
        String openHomeText = RESListingUtil.getOpenHomeDateTimeText(listing.open_homes.get(0), text);
        return openHomeText;
    }

    /**
     * One image shows just "1"; several show the one-based page over the total, for example page
     * index 2 of 5 images gives "3/5". Called on each page change and from updateView.
     */
    private void updateViewPropertyImageCount() {
        if (mListing == null || !mViewsInitialised || !isAdded()) {
            return;
        }

        boolean images = mListing.images != null && mListing.images.size() != 0;
        mImageCountImageView.setVisibility(images ? View.VISIBLE : View.GONE);
        mImageCountTextView.setVisibility(!images ? View.GONE : View.VISIBLE);
        if (images) {
            if (mListing.images.size() == 1) {
                mImageCountTextView.setText(Integer.toString(mListing.images.size()));
            } else {
                mImageCountTextView.setText(
                        Integer.toString(mPropertyViewPagerPosition + 1) + "/" + Integer.toString(mListing.images.size()));
            }
        }
    }

    /**
     * With no listener set, the click is dropped.
     */
    private void onEnquireClick() {
        if (mFragmentListener != null) {
            mFragmentListener.onEnquireClick(mListing);
        }
    }

    /**
     * Switches the open home section to the inline list instead of the dialog that
     * onOpenHomeTimesClick shows.
     */
    @Deprecated
    protected void onOpenHomeTimesClickExisting() {
        mShowOpenHomeMultipleView = true;

        updateViewOpenHomes();
    }

    /**
     * Only reachable from mOpenHomeView, which updateViewOpenHomes makes visible only when
     * open_homes is non-empty. A single open home is acted on at once. Several are offered in a
     * single-choice dialog with nothing preselected; picking one acts on that index and closes the
     * dialog, while cancel records the listing details page view again.
     */
    protected void onOpenHomeTimesClick() {
        if (getActivity() == null) {
            return;
        }

        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS_OPEN_HOMES);
        if (mListing.open_homes.size() == 1) {
            RESPropertyDetailsOpenHomesArrayAdapter.onProperty(mListing.open_homes.get(0), mListing, getActivity());
        } else {
            List<String> text0 = JSAArrayUtil.map(mListing.open_homes, new JSAArrayUtil.MapFunction<RESListing.OpenHome, String>() {

                @Override
                public String map(RESListing.OpenHome item) {
                    return RESPropertyDetailsOpenHomesArrayAdapter.getOpenHomeText(item, getActivity().getApplicationContext());
                }
            });

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.open_homes))
                    .setSingleChoiceItems(
                            JSAArrayUtil.toArray(text0, String.class),
                            -1,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RESPropertyDetailsOpenHomesArrayAdapter.onProperty(mListing.open_homes.get(which), mListing, getActivity());
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * The ad section is looked up under the "listing_details" key. The image is shown only when
     * both a cached file and a click URL exist; the decoded bitmap is tiled at its ends to the
     * display width. If either is missing, the view is hidden and the download service is started
     * for that section.
     */
    private void updateAdvertisementImage() {
        if (getActivity() == null) {
            return;
        }

        RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();
        String section = applicationModel.getCurrentAdhubSection("listing_details");

        boolean adImageExists = applicationModel.getAdImage(section) != null && applicationModel.getAdImageUrl(section) != null;

        mAdvertisementImageView.setVisibility(!adImageExists ? View.GONE : View.VISIBLE);

        int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
        if (adImageExists) {
            mAdvertisementImageView.setImageDrawable(new BitmapDrawable(getResources(),
                    JSABitmapUtil.tileBitmapEnds(BitmapFactory.decodeFile(applicationModel.getAdImage(section).getAbsolutePath()), displayWidth)));
        } else {
            RESServerRequestUtil.DownloadAdImageIntentService.startService(getActivity().getApplicationContext(), section);
        }
    }

    /**
     * The section is looked up the same way as in updateAdvertisementImage; with no URL, the tap
     * does nothing.
     */
    private void onAdvertisementImageClick() {
        RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();
        String section = applicationModel.getCurrentAdhubSection("listing_details");

        String url = applicationModel.getAdImageUrl(section);
        if (url != null) {
            RESListingUtil.openBrowser(getActivity(), url);
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only "adImage" changes are handled; the view is refreshed from the model's cached ad.
        if (event.getPropertyName().equals("adImage")) {
            updateAdvertisementImage();
        }
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    /**
     * One page per listing image; the count is 0 while no listing or no image list is set. Each
     * page view is returned as its own key object.
     */
    private class PropertyViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListing != null && mListing.images != null ? mListing.images.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Returns null if the fragment is detached. The page's image tap passes its zero-based
         * position to the listener, which shows the full image set.
         */
        @Override
        public Object instantiateItem(View pager, final int position) {
            if (getActivity() == null) {
                return null;
            }

            View view = getActivity().getLayoutInflater().inflate(R.layout.property_details_image_row, null, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);

            ((ViewPager) pager).addView(view, 0);
            view.setId(position);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFragmentListener != null) {
                        mFragmentListener.showListingImages(position);
                    }
                }
            });

            updateItemBitmap(view, position);

            return view;
        }

        /**
         * Starts loading the image for this page position at display width, keyed by the listing
         * id. The progress bar is hidden by the listener once a bitmap is set. The listener is
         * stored as the bar's tag.
         */
        public void updateItemBitmap(View view, final int position) {
            if (view == null || getActivity() == null) {
                return;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

            if (imageView == null || progressBar == null) {
                return;
            }

            String url = RESImageUtil.PropertyImageRetriever.getPropertyImageUrl(mListing, position);
            int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
            JSAImageLoader.SimpleImageLoadListener<RESDownloadImageJob.DownloadConfig> imageLoadListener = new JSAImageLoader.SimpleImageLoadListener<RESDownloadImageJob.DownloadConfig>() {
                @Override
                public void onBitmapSet(RESDownloadImageJob.DownloadConfig jobItem, Object target, Bitmap bitmap) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            };
            progressBar.setTag(imageLoadListener);
            RESApplicationBase.getImageLoader().loadPropertyImage(
                    imageView, url, displayWidth, null, String.valueOf(mListing.id), imageLoadListener, 0L, 1000L);
            // Checked after the load call, so if the loader is no longer loading this image view,
            // the bar stays hidden.
            progressBar.setVisibility(RESImageLoader.isImageLoading(imageView) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public void startUpdate(View view) {
        }

        /**
         * No pager state is saved, and restoreState ignores whatever it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        // recreate all pages whenever the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Sends each non-null link from the summary to an external app through a chooser. Returning
     * true stops the web view from loading the link itself; a null URL returns false and is left
     * to the web view.
     */
    private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }

            view.getContext().startActivity(
                    Intent.createChooser(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                            getString(R.string.open_link)));

            return true;
        }
    }

    /**
     * Implemented by the host and set through setFragmentListener. It receives the current listing
     * for enquiries and the zero-based pager position when an image is tapped.
     */
    public interface FragmentListener {
        public void onEnquireClick(RESListing.FullListing fullListing);

        public void showListingImages(int position);
    }
}
