/*
 * Base home screen fragment that features one listing for the current listing type, with
 * subclasses supplying the per-type header, discover text, images, footer colour and action bar
 * title. onActivityCreated binds the views and sends button clicks to a FragmentListener. It then
 * registers this fragment with the application model and requests initial listings for the user's
 * location before the first updateView. After that the fragment redraws from three sources: model
 * property change events in onEvent, the image loader's bitmap callback, and the delayed toggle of
 * the listing type. updateView reads the shared mInitialListing field and runs only after the
 * views are bound and while the fragment is added.
 */
package nz.co.bratebex.android.lib.ui.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.controller.JSAFlipZoomAnimationController;
import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.JSAAnimatingFrameLayout;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.ui.shared.RESFurnishingDetailsBase;
import nz.co.bratebex.android.lib.util.RESImageUtil;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public abstract class RESHomeFragmentBase extends Fragment
		implements JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * Flip duration in milliseconds handed to the flip zoom builder; the property type toggle is
	 * posted 500 ms after the flip starts, about midway through this duration.
	 */
	private static final long FLIP_ANIMATION_DURATION = 1000L;

	/**
	 * Set true only at the end of onActivityCreated, once every view field is bound; until then
	 * updateView returns without work, so early model events or image callbacks never reach null
	 * views.
	 */
	protected boolean mViewsInitialised;

	protected FragmentListener mFragmentListener;

	protected JSAAnimatingFrameLayout mAnimatingLayout;

	protected ImageView mListingImageView;

	protected TextView mHeaderTextView;

	protected ProgressBar mListingImageProgressBar;

	protected TextView mDiscoverTextView;

	protected View mListingDetailsView;

	protected TextView mAddressTextView;

	protected TextView mPriceTextView;

	protected RESFurnishingDetailsBase mFurnishingDetails;

	protected TextView mOpenHomeTextView;

	protected TextView mTeaserTextView;

	protected ImageView mAdvertisementImageView;

	/**
	 * Replaced by a new instance on every updateView call, and passed to each property image load.
	 */
	protected SimpleImageLoadListener mImageLoadListener;

	/**
	 * Once true, updateInitialListings(false) sends no further requests; it stays false while no
	 * user location is known, so a later userLocation event can still send the first batch.
	 */
	protected boolean mInitialListingsUpdated;

	/**
	 * Featured listing read from the application model; null means no listing, which hides the
	 * details and shows the discover text instead.
	 */
	protected RESListing.FullListing mInitialListing;

	protected LinearLayout mFooterLayout;

	protected ImageView mMyPropertyImageView;

	protected ImageView mPropertyTypeImageView;

	protected TextView mPropertyTypeTextView;

	/**
	 * Inflate the layout for this fragment
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_fragment, container, false);
	}

	/**
	 * Bind views and initialise
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps fields such as mInitialListingsUpdated across configuration
		// changes, so the initial listing requests are not repeated on rotation.
		super.setRetainInstance(true);

		// Read before updateView so the first render uses the model's current listing rather than
		// null.
		mInitialListing = RESApplicationBase.getApplicationModelBase().getCurrentInitialListing();
		// The layout's root view must be a JSAAnimatingFrameLayout for this cast and the flip
		// animation to work.
		mAnimatingLayout = (JSAAnimatingFrameLayout) getView();
		mListingImageView = (ImageView) getView().findViewById(R.id.listing_imageview);
		mHeaderTextView = (TextView) getView().findViewById(R.id.header_textview);
		mListingImageProgressBar = (ProgressBar) getView().findViewById(R.id.image_progressbar);
		mDiscoverTextView = (TextView) getView().findViewById(R.id.discover_textview);
		mListingDetailsView = getView().findViewById(R.id.listing_details_layout);
		mAddressTextView = (TextView) getView().findViewById(R.id.address_textview);
		mPriceTextView = (TextView) getView().findViewById(R.id.price_textview);
		mFurnishingDetails = (RESFurnishingDetailsBase) getView().findViewById(R.id.furnishing_details);
		mOpenHomeTextView = (TextView) getView().findViewById(R.id.open_home_textview);
		mTeaserTextView = (TextView) getView().findViewById(R.id.teaser_textview);
		mAdvertisementImageView = (ImageView) getView().findViewById(R.id.ad_imageview);
		mFooterLayout = (LinearLayout) getView().findViewById(R.id.footer);
		final View nearMeButton = getView().findViewById(R.id.near_me_view);
		final View searchButton = getView().findViewById(R.id.search_view);
		final View myPropertyButton = getView().findViewById(R.id.my_property_view);
		final View propertyTypeButton = getView().findViewById(R.id.property_type_view);
		mMyPropertyImageView = (ImageView) getView().findViewById(R.id.my_property_imageview);
		mPropertyTypeImageView = (ImageView) getView().findViewById(R.id.property_type_imageview);
		mPropertyTypeTextView = (TextView) getView().findViewById(R.id.property_type_textview);

		// Click listeners
		if (mAdvertisementImageView != null) {
			mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				}
			});
		}

		// Navigation clicks are forwarded only when a listener has been set; before
		// setFragmentListener is called they do nothing.
		nearMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mFragmentListener != null) {
					mFragmentListener.onNearMePressed();
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mFragmentListener != null) {
					mFragmentListener.onSearchPressed();
				}
			}
		});

		myPropertyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mFragmentListener != null) {
					mFragmentListener.onMyPropertyPressed();
				}
			}
		});

		propertyTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Animate layout change
				if (!mAnimatingLayout.isAnimating()) {
					mAnimatingLayout.animateInPlace();

					// Toggle property type on a delay
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							RESApplicationBase.getApplicationModelBase().toggleCurrentListingTypeId();
						}
					}, 500l);
				}
			}
		});

		// Tapping the image or the details block both lead to onListingClick, which opens the same
		// featured listing.
		mListingImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onListingClick();
			}
		});

		mListingDetailsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onListingClick();
			}
		});

		// Configure view animation
		final JSAAnimationController.Builder builder = new JSAFlipZoomAnimationController.DetailedBuilder(
				FLIP_ANIMATION_DURATION, 0.7f, 0.7f, true);
		// The layout uses this builder when animateInPlace is called from the property type
		// button.
		mAnimatingLayout.setAnimationControllerBuilder(builder);

		// Monitor model changes
		RESApplicationBase.getApplicationModelBase().registerListener(this);

		// Set before the calls below so that the guard in updateView passes on this first render.
		mViewsInitialised = true;

		// Request initial listings
		updateInitialListings(false);

		// Update view
		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();
		trackPageView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerListener call in onActivityCreated; with a retained instance this
		// runs only when the fragment is finally destroyed.
		RESApplicationBase.getApplicationModelBase().unregisterListener(this);
	}

	/**
	 * Initialise view based on current listing type
	 */
	protected void updateView() {
		if (mViewsInitialised && isAdded()) {

			// Get current listing type id
			final int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();

			// Set default image
			final int defaultImageId = getDefaultImageResource(listingTypeId);
			// The type-specific placeholder is set before loading, so the view shows it until the
			// property bitmap arrives.
			RESApplicationBase.getImageLoader().setDefaultImage(mListingImageView, defaultImageId);

			// Initialise image listener
			mImageLoadListener = new SimpleImageLoadListener();

			// Load listing image
			final JSATuple<Integer, Integer> imageSize = JSAImageUtil.getBitmapImageDimensions(getActivity(),
					defaultImageId);
			final String propertyImageUrl = RESImageUtil.PropertyImageRetriever.getPropertyImageUrl(mInitialListing);
			if (propertyImageUrl != null) {
				// The default image's dimensions serve as the load size; if they cannot be read,
				// the overload without explicit width and height is used.
				if (imageSize != null) {
					RESApplicationBase.getImageLoader().loadPropertyImage(mListingImageView, propertyImageUrl, null,
							propertyImageHeight(), imageSize.getA(), imageSize.getB(),
							String.valueOf(mInitialListing.id), mImageLoadListener);
				}
				else {
					RESApplicationBase.getImageLoader().loadPropertyImage(mListingImageView, propertyImageUrl, null,
							propertyImageHeight(), String.valueOf(mInitialListing.id), mImageLoadListener);
				}
			}

			// Show image view only once it has an image
			mListingImageView.setVisibility(mListingImageView.getDrawable() != null ? View.VISIBLE : View.GONE);
			mListingImageProgressBar.setVisibility(View.GONE);
			mListingDetailsView.setVisibility(mInitialListing != null ? View.VISIBLE : View.GONE);

			// Address
			final boolean setAddress = mInitialListing != null && mInitialListing.address != null
					&& mInitialListing.address.text != null;
			mAddressTextView.setVisibility(setAddress ? View.VISIBLE : View.GONE);
			if (setAddress) {
				// Address parts are joined with a comma, for example the parts "1 Main St" and
				// "Town" become "1 Main St, Town".
				mAddressTextView.setText(JSAArrayUtil.join(mInitialListing.address.text, ", "));
			}

			// Price
			final boolean setPrice = mInitialListing != null && mInitialListing.price != null
					&& (mInitialListing.price.description != null || mInitialListing.price.price != null);
			mPriceTextView.setVisibility(setPrice ? View.VISIBLE : View.GONE);
			if (setPrice) {
				// A numeric price takes priority and is formatted; the free-text description is
				// shown only when no numeric price exists.
				mPriceTextView.setText(
						mInitialListing.price.price != null ? RESListingUtil.formatPrice(mInitialListing.price.price)
								: mInitialListing.price.description);
			}

			// Furnishing details
			final boolean setDetails = mInitialListing != null;
			mFurnishingDetails.setVisibility(setDetails ? View.VISIBLE : View.GONE);
			if (setDetails) {
				mFurnishingDetails.setDetails(mInitialListing);
			}

			// Open home
			final boolean setOpenHome = mInitialListing != null && mInitialListing.open_homes != null
					&& mInitialListing.open_homes.size() != 0;
			mOpenHomeTextView.setVisibility(setOpenHome ? View.VISIBLE : View.GONE);

			if (setOpenHome) {
				mOpenHomeTextView.setText(getOpenHomeText(mInitialListing));
			}

			// Get listing driving distance
			if (retrieveListingDrivingDirections()) {
				getListingDrivingDistance();
			}

			// Teaser
			final boolean setTeaser = mInitialListing != null && mInitialListing.teaser != null;
			if (mTeaserTextView != null) {
				// INVISIBLE rather than GONE keeps the teaser's space in the layout when there is
				// no teaser.
				mTeaserTextView.setVisibility(setTeaser ? View.VISIBLE : View.INVISIBLE);
			}
			if (mTeaserTextView != null && setTeaser) {
				// The teaser is rendered as HTML markup, not as plain text.
				mTeaserTextView.setText(Html.fromHtml(mInitialListing.teaser));
			}

			// Discover text
			if(mInitialListing == null) {
				mDiscoverTextView.setText(getDiscoverText(listingTypeId));
			}

			mDiscoverTextView.setVisibility(mInitialListing == null ? View.VISIBLE : View.GONE);

			// Header text
			mHeaderTextView.setText(getHeaderText(listingTypeId));

			// Footer
			if (mFooterLayout != null) {
				mFooterLayout.setBackgroundColor(
						ContextCompat.getColor(this.getContext(), getFooterColor(listingTypeId)));
			}

			// My property
			mMyPropertyImageView.setImageResource(getMyPropertyImageResource(listingTypeId));

			// Property type
			mPropertyTypeImageView.setImageResource(getPropertyTypeImageResource(listingTypeId));
			mPropertyTypeTextView.setText(getPropertyTypeText(listingTypeId));

			// Update the action bar title
			if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
				((AppCompatActivity) getActivity()).getSupportActionBar()
						.setTitle(getActionBarTitle(listingTypeId));
			}
		}
	}

	/**
	 * Subclasses return true to request a driving distance for the featured listing on each
	 * redraw.
	 */
	protected abstract boolean retrieveListingDrivingDirections();

	/**
	 * Each abstract getter below receives the model's current listing type id and returns content
	 * for that type.
	 */
	protected abstract CharSequence getHeaderText(final int listingTypeId);

	protected abstract CharSequence getDiscoverText(final int listingTypeId);

	protected abstract int getDefaultImageResource(final int listingTypeId);

	protected abstract CharSequence getPropertyTypeText(final int listingTypeId);

	protected abstract int getPropertyTypeImageResource(final int listingTypeId);

	protected abstract int getMyPropertyImageResource(final int listingTypeId);

	protected abstract int getFooterColor(final int listingTypeId);

	protected abstract String getActionBarTitle(final int listingTypeId);

	/**
	 * Get the height on screen for each property image
	 *
	 * @return height
	 */
	private int propertyImageHeight() {
		// Returns 0 when the fragment is detached, because getActivity may then be null.
		if (!isAdded()) {
			return 0;
		}

		// The image height is the display height less 100 pixels, for example 1920 gives 1820.
		return JSADimensionUtil.getDefaultDisplayHeight(getActivity()) - 100;
	}

	/**
	 * Generate open home details text
	 *
	 * @param listing listing to use
	 * @return text to show
	 */
	private String getOpenHomeText(final RESListing.FullListing listing) {
		String openHomeText = null;
		// Only the first open home is used; if it has no time_start, or there are none, the result
		// is null.
		if (listing != null && listing.open_homes != null && listing.open_homes.size() != 0 &&
				listing.open_homes.get(0).time_start != null) {

			final RESListing.OpenHome openHome = listing.open_homes.get(0);
			final Date openHomeDate = openHome.getStartTime();
			// A start time that cannot be obtained yields the generic open home text without date
			// or time.
			if (openHomeDate == null) {
				openHomeText = getString(R.string.open_home);
			}
			else {
				// The formats use the default locale; for example an afternoon start gives "Sat 5
				// Mar" and "2:30PM", which is lowercased to "2:30pm".
				final SimpleDateFormat format1 = new SimpleDateFormat("EEE d MMM");
				final SimpleDateFormat format2 = new SimpleDateFormat("h:mma");
				final String dateText = format1.format(openHomeDate);
				final String timeText = format2.format(openHomeDate).toLowerCase();

				// Get cached driving distance
				final Integer distanceMetres =
						RESApplicationBase.getApplicationModelBase().getCachedListingDistance(listing.id);
				// A distance that is unknown or under 100 metres is left out; otherwise metres
				// become kilometres to one decimal, for example 12345 gives "12.3km".
				if (distanceMetres == null || distanceMetres < 100) {
					openHomeText = String.format(getString(R.string.open_home_at_time), dateText, timeText);
				}
				else {
					final String distanceText =
							String.format("%.1f", distanceMetres / 1000f) + "km";
					openHomeText =
							String.format(getString(R.string.open_home_at_time_distance), dateText, timeText, distanceText);
				}

			}
		}

		return openHomeText;
	}

	/**
	 * Listing clicked, open the detail view passing this listing ID
	 */
	protected void onListingClick() {
		// Needs both a featured listing and a listener; otherwise the click does nothing.
		if (mInitialListing != null && mFragmentListener != null) {
			mFragmentListener.onPropertyPressed(mInitialListing.id);
		}
	}

	@Override
	public void onEvent(final JSAPropertyChangeEvent event) {
		// The listing is reloaded from the model and a page view is tracked only if it differs
		// from the previous one, so redundant events do not double-count.
		if (event.getPropertyName().equals("currentInitialListings")) {

			// Update view
			RESListing.FullListing oldInitialListing = mInitialListing;
			mInitialListing = RESApplicationBase.getApplicationModelBase().getCurrentInitialListing();

			if (!JSAObjectUtil.equals(mInitialListing, oldInitialListing)) {
				trackPageView();
			}

			updateView();

		}
		else if (event.getPropertyName().equals("currentListingTypeId")) {
			RESListing.FullListing oldInitialListing = mInitialListing;
			mInitialListing = RESApplicationBase.getApplicationModelBase().getCurrentInitialListing();

			if (!JSAObjectUtil.equals(mInitialListing, oldInitialListing)) {
				trackPageView();
			}

			// Update default view
			if (mListingImageView != null) {
				RESApplicationBase.getImageLoader().unloadTarget(mListingImageView);
			}
			updateView();

		}
		else if (event.getPropertyName().equals("userLocation")) {

			// This passes force as false, so once one batch of requests has gone out, later
			// location changes send no more.
			updateInitialListings(false);
		}
		else if (event.getPropertyName().equals("cachedListingDistances")) {
			updateView();
		}
	}

	/**
	 * Track page view
	 */
	private void trackPageView() {
		// A page view is recorded only when a featured listing exists, using its id in the page
		// name format.
		if (mInitialListing != null) {
			RESApplicationBase.getAnalyticsTracker()
					.trackPageView(String.format(RESConstantsBase.PAGE_HOME_FEATURED, mInitialListing.id));
		}
	}

	/**
	 * Update the initial listings for the current user location
	 *
	 * @param force force the update
	 */
	private void updateInitialListings(final boolean force) {
		// The fragment must be added, the requests not yet sent (or forced), and a user location
		// known; if any check fails nothing is sent and the flag is left unchanged.
		if (isAdded() && (!mInitialListingsUpdated || force) &&

				// Current user location
				RESApplicationBase.getApplicationModelBase().getCurrentUserLocation() != null) {
			final LatLng userLocation = new LatLng(
					RESApplicationBase.getApplicationModelBase().getCurrentUserLocation().getLatitude(),
					RESApplicationBase.getApplicationModelBase().getCurrentUserLocation().getLongitude()
			);

			// One request is sent per listing type, so initial listings for every type are
			// requested together rather than only for the current one.
			for (final int listingTypeId : RESApplicationBase.getApplicationModelBase().getListingTypeIds()) {

				// Update initial listings for each listing type
				RESServerRequestUtil.SendInitialListingsRequestIntentService.startService(
						getActivity().getApplicationContext(),
						new RESInitialListingResource.InitialListingsRequest(listingTypeId, userLocation));
			}

			mInitialListingsUpdated = true;
		}
	}

	/**
	 * Get a listings driving distance
	 */
	private void getListingDrivingDistance() {
		// A request is made only for a listing with a location and no cached distance, so repeated
		// redraws do not resend it.
		if (mInitialListing != null && isAdded() &&
				mInitialListing.location != null

				// No cached distance
				&& RESApplicationBase.getApplicationModelBase().getCachedListingDistance(mInitialListing.id) == null) {
			final LatLng destination = new LatLng(mInitialListing.getLatitude(), mInitialListing.getLongitude());
			RESServerRequestUtil.GetDrivingDistanceIntentService.startService(
					getActivity().getApplicationContext(), mInitialListing.id, destination);
		}
	}

	public void setFragmentListener(final FragmentListener fragmentListener) {
		mFragmentListener = fragmentListener;
	}

	/**
	 * Listener for interactions with this fragment
	 */
	public interface FragmentListener {

		void onPropertyPressed(final int listingId);

		void onNearMePressed();

		void onSearchPressed();

		void onMyPropertyPressed();
	}

	/**
	 * Non-static inner class, so each bitmap callback can call this fragment's updateView and
	 * redraw with the newly set image.
	 */
	protected class SimpleImageLoadListener extends
			JSAImageLoader.SimpleImageLoadListener<RESDownloadImageJob.DownloadConfig> {

		@Override
		public void onBitmapSet(final RESDownloadImageJob.DownloadConfig jobItem, final Object target,
				final Bitmap bitmap) {

			// Update the view once the image has been set
			updateView();
		}
	}
}
