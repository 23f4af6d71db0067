/*
 * Shows a listing's images in a swipeable pager, one zoomable page per image, with a counter of
 * the current page over the total. The host passes the listing and start index through setListing
 * and setListingIndex, before or after the views exist; each setter stores the value and refreshes
 * the adapter and counter only once they are ready, and onActivityCreated applies the stored index
 * when it builds the pager. The adapter loads each image bounded by the larger screen dimension
 * and hides that page's progress bar when the bitmap arrives. While a zoom view on the selected
 * page reports a horizontal gesture, paging in PageEnabledViewPager is switched off so the pager
 * neither intercepts nor handles those touches.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.JSAZoomImageView;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.core.RESImageLoader;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.util.RESImageUtil;

public final class RESPropertyImagesFragment extends Fragment {
    /**
     * Upper zoom bound as a multiple of each image view's initial scale factor; an initial factor
     * of 0.5 allows zooming to 1.5.
     */
    private static final float MAX_ZOOM_FACTOR = 3.0f;

    private RESListing.FullListing mListing;
    /**
     * Page to open at; only applied to the pager by setListingIndex when the pager exists, or by
     * onActivityCreated when it creates it.
     */
    private int mListingIndex;

    /**
     * Set at the end of onActivityCreated; until then updateViewPropertyImageCount returns early
     * rather than touch mImageCountTextView before it has been found.
     */
    private boolean mViewsInitialised;
    private PageEnabledViewPager mViewPager;
    private SimplePagerAdapter mViewPagerAdapter;
    /**
     * Tracks the selected page, kept by onPageSelected and setListingIndex; used for the counter
     * text and to decide which page's gestures may turn paging off.
     */
    private int mViewPagerPosition;
    private TextView mImageCountTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.property_images_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain me
        setRetainInstance(true);

        // Get the views
        mViewPager = (PageEnabledViewPager) getView().findViewById(R.id.viewpager);
        mImageCountTextView = (TextView) getView().findViewById(R.id.image_count_textview);

        // Bind pager to adapter
        mViewPagerAdapter = new SimplePagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);

        // Set position
        mViewPager.setCurrentItem(mListingIndex);
        mViewPagerPosition = mListingIndex;

        // Set on change listener
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Update
                mViewPagerPosition = position;

                // Update the view
                updateViewPropertyImageCount();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Update flag
        mViewsInitialised = true;

        // Update the view
        updateView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Update the pager
        if (mViewPagerAdapter != null) {
            // The adapter exists only after onActivityCreated has run, so on a first attach this
            // is skipped and only the guarded counter update runs.
            mViewPagerAdapter.notifyDataSetChanged();
        }

        // Update the view
        updateView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Track
        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS_IMAGES);
    }

    /**
     * May be called before the views exist; the listing is then only stored, and getCount reads it
     * once onActivityCreated sets the adapter.
     */
    public void setListing(final RESListing.FullListing value) {
        // Set it
        this.mListing = value;

        // Update the pager
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.notifyDataSetChanged();
        }

        // Update the view
        updateView();
    }

    public void setListingIndex(final int value) {
        // Set it
        this.mListingIndex = value;
        mViewPagerPosition = mListingIndex;

        // Update the pager
        if (mViewPager != null) {
            mViewPager.setCurrentItem(value);
        }
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.notifyDataSetChanged();
        }

        // Update the view
        updateView();
    }

    private void updateView() {
        updateViewPropertyImageCount();
    }

    private void updateViewPropertyImageCount() {
        // Returns early until a listing is set, views are found and the fragment is attached, so
        // it can be called from any setter or lifecycle method.
        if (mListing == null || !mViewsInitialised || !isAdded()) {
            return;
        }

        // Whether we have images?
        boolean hasImages = mListing.images != null && mListing.images.size() != 0;
        mImageCountTextView.setVisibility(hasImages ? View.VISIBLE : View.GONE);

        // Set the property image count text
        if (hasImages) {
            // A single image shows just its count; otherwise the 1-based position over the total,
            // so position 2 of 5 images shows "3/5".
            if (mListing.images.size() == 1) {
                mImageCountTextView.setText(Integer.toString(mListing.images.size()));
            } else {
                mImageCountTextView.setText(Integer.toString(mViewPagerPosition + 1) + "/" + Integer.toString(mListing.images.size()));
            }

        }
    }

    /**
     * Uses the larger display dimension so the bound covers either orientation; a 720x1280 display
     * gives 1280. Returns 0 when not attached to an activity.
     */
    protected int getRequestImageWidth() {
        int maxDimension;
        if (getActivity() == null) {
            maxDimension = 0;
        } else {
            final JSATuple<Integer, Integer> value = JSADimensionUtil.getDefaultDisplayDimensions(getActivity());
            final int maxWidth = value.getA();
            final int maxHeight = value.getB();
            maxDimension = Math.max(maxWidth, maxHeight);
        }
        return maxDimension;
    }

    /**
     * Same computation as getRequestImageWidth, so the width and height bounds passed to the image
     * loader are always equal.
     */
    protected int getRequestImageHeight() {
        int maxDimension;
        if (getActivity() == null) {
            maxDimension = 0;
        } else {
            final JSATuple<Integer, Integer> value = JSADimensionUtil.getDefaultDisplayDimensions(getActivity());
            final int maxWidth = value.getA();
            final int maxHeight = value.getB();
            maxDimension = Math.max(maxWidth, maxHeight);
        }
        return maxDimension;
    }

    private class SimplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero pages while there is no listing or no image list, so the pager stays empty
            // until setListing supplies one.
            return mListing != null && mListing.images != null ? mListing.images.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // Inflate the view
            final int layout = android.os.Build.VERSION.SDK_INT < 8 ? R.layout.property_images_row_v7 : R.layout.property_images_row;
            View item = getActivity().getLayoutInflater().inflate(layout, null, false);
            ((ViewPager) container).addView(item, 0);
            // The inflated view itself is returned as the page key, which isViewFromObject matches
            // by equality.
            item.setId(position);

            // Get the image view
            ImageView imageView = (ImageView) item.findViewById(R.id.imageview);

            // Initialise the zoomer
            JSAZoomImageView zoom = null;
            if (imageView instanceof JSAZoomImageView) {
                zoom = (JSAZoomImageView) imageView;
            }
            if (zoom != null) {
                final JSAZoomImageView zoomImageView = zoom;
                // Horizontal gesture start and end are forwarded to isInProgressChangeHandler to
                // toggle paging; each size change resets the scale using the initial factor and
                // initial factor times MAX_ZOOM_FACTOR.
                zoom.setListener(new JSAZoomImageView.ZoomImageViewListener() {
                    @Override
                    public void onIsGestureInProgressChange(boolean value) {
                    }

                    @Override
                    public void onIsGestureInProgressHorizontalChange(boolean value) {
                        SimplePagerAdapter.this.isInProgressChangeHandler(position, value);
                    }

                    @Override
                    public void onIsGestureInProgressVerticalChange(boolean value) {
                    }

                    @Override
                    public boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                        zoomImageView.setScaleFactor(zoomImageView.getInitialScaleFactor(), zoomImageView.getInitialScaleFactor(), zoomImageView.getInitialScaleFactor() * MAX_ZOOM_FACTOR);
                        return true;
                    }
                });
            }

            // Set the image
            if (mListing != null) {
                updateItemBitmap(item, position);
            }

            return item;
        }

        protected void updateItemBitmap(View item, final int index) {
            // Get the width and height
            final int width = getRequestImageWidth();
            final int height = getRequestImageHeight();

            // Get the image view
            final ImageView imageView = (ImageView) item.findViewById(R.id.imageview);
            JSAZoomImageView zoom = null;
            if (imageView instanceof JSAZoomImageView) {
                zoom = (JSAZoomImageView) imageView;
            }
            final JSAZoomImageView listenerZoomView = zoom;

            // Get the progressbar
            final ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progressbar);

            // Ensure that the progressbar is set up
            if (imageView != null && progressBar != null) {
                // URL for the image at this page index of the current listing.
                final String imageUrl = RESImageUtil.PropertyImageRetriever.getPropertyImageUrl(mListing, index);
                // When the bitmap is set, the zoom view's scale is reset in the same way as on a
                // size change and the page's spinner is hidden.
                final JSAImageLoader.SimpleImageLoadListener<RESDownloadImageJob.DownloadConfig> listener = new JSAImageLoader.SimpleImageLoadListener<RESDownloadImageJob.DownloadConfig>() {
                    @Override
                    public void onBitmapSet(RESDownloadImageJob.DownloadConfig item, Object bitmap, Bitmap bitmap2) {
                        // Set the scale factor
                        if (listenerZoomView != null) {
                            listenerZoomView.setScaleFactor(listenerZoomView.getInitialScaleFactor(), listenerZoomView.getInitialScaleFactor(), listenerZoomView.getInitialScaleFactor() * MAX_ZOOM_FACTOR);
                        }

                        // Hide the progress
                        progressBar.setVisibility(View.GONE);
                    }
                };
                // The progress bar's tag holds a reference to this listener for as long as the
                // page's views exist.
                progressBar.setTag(listener);
                // The listing id is passed alongside the URL and the square bound from
                // getRequestImageWidth and getRequestImageHeight.
                RESApplicationBase.getImageLoader().loadPropertyImage(imageView, imageUrl, width, height, String.valueOf(mListing.id), listener, 0L, 1000L);

                // Show progress
                progressBar.setVisibility(RESImageLoader.isImageLoading(imageView) ? View.VISIBLE : View.GONE);
            }
        }

        protected void isInProgressChangeHandler(final int position, boolean value) {
            // Only the selected page may lock paging: it is disabled while a horizontal gesture is
            // in progress and re-enabled when it ends, and events from neighbouring pages kept
            // alive by the pager are ignored.
            if (mViewPagerPosition == position) mViewPager.setPagingEnabled(!value);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved or restored; the page position lives in mViewPagerPosition
            // on the retained fragment.
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }
    }

    public static class PageEnabledViewPager extends ViewPager {
        /**
         * When false, the pager declines both intercepting and handling touches, so they stay with
         * the child views.
         */
        private boolean mPagingEnabled;

        public PageEnabledViewPager(Context context) {
            super(context);
            mPagingEnabled = true;
        }

        public PageEnabledViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPagingEnabled = true;
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            if (!mPagingEnabled) {
                return false;
            } else {
                // Any exception from ViewPager's own touch handling is caught and the event
                // reported as consumed instead of propagating.
                try {
                    return super.onTouchEvent(event);
                } catch (Exception e) {
                    return true;
                }
            }
        }

        public void setPagingEnabled(boolean value) {
            mPagingEnabled = value;
        }

        public boolean getPagingEnabled() {
            return mPagingEnabled;
        }

        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
            if (!mPagingEnabled) {
                return false;
            } else {
                try {
                    return super.onInterceptTouchEvent(ev);
                } catch (Exception e) {
                    return true;
                }
            }
        }
    }
}
