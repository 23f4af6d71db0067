/*
 * Binds property list rows: each listing row gets a thumbnail loaded through the shared image
 * loader, status sashes, a multi-line address, a price and furnishing details, while heading items
 * only get a title. The adapter passes each row update to a Row strategy chosen at construction.
 * RowWrapper caches the row's child views and inflates a sash ViewStub only the first time that
 * sash must be shown. When a row is recycled, its pending image load is cancelled.
 * EndlessPropertyArrayAdapter wraps the adapter to fetch further pages in the background and
 * appends each fetched page to the wrapped list.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.meldavia.android.widget.adapter.JSAFlexibleArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSAFlexibleRow;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.core.RESImageLoader;
import nz.co.bratebex.android.lib.eo.server.job.RESListingJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.ui.shared.RESFurnishingDetailsBase;
import nz.co.bratebex.android.lib.util.RESImageUtil;
import nz.co.bratebex.android.lib.util.RESListingUtil;

/**
 * An adapter around a list of properties. Solely uses the object model to
 * update view data.
 */
public final class RESPropertyArrayAdapter extends JSAFlexibleArrayAdapter<RESListing.BasicListing,
		RESPropertyArrayAdapter.RowWrapper>
{
	// Public Constructors
	//----------------------------------

	public RESPropertyArrayAdapter(Context context, List<RESListing.BasicListing> rowItems)
	{
		// Defaults to plain address text, with no bold first line.
		this(context, rowItems, false);
	}
	
	public RESPropertyArrayAdapter(Context context, List<RESListing.BasicListing> rowItems, boolean boldFirstAddressLine)
	{
		// The row strategy is fixed for the adapter's lifetime; BoldArrayRow differs from ArrayRow
		// only by setting the flag that getAddressText reads to bold the first address line.
		super(boldFirstAddressLine ? new BoldArrayRow(context) : new ArrayRow(context), RowWrapper.class, context,
				R.layout.my_property_list_row, rowItems);
	}


	// Overridden Methods
	//----------------------------------

	@Override
	protected void onRowRecycled(RowWrapper row)
	{
		// The image view may still be the target of a load started for the row's previous listing;
		// unloading it stops that image from arriving after the row has been rebound to another
		// item.
		super.onRowRecycled(row);

		// Cancel any image loading
		RESApplicationBase.getImageLoader().unloadTarget(row.mImageView);
	}


	// Inner Classes
	//----------------------------------

	/**
	 * An interface representing something that looks like a {@link RESListing.BasicListing}.
	 */
	public interface RowListing
	{
		/**
		 * Lets updateRow accept items that wrap a listing rather than being one; a null return
		 * makes updateRow throw.
		 */
		RESListing.BasicListing getListing();
	}

	/**
	 * Stands for a section heading; updateRow checks for this type before the listing path and
	 * shows only its title, skipping image, sashes, address and price.
	 */
	public static final class BasicListingHeading extends RESListing.BasicListing
	{
		private static final long serialVersionUID = -1622588413115950917L;
		
		
		/**
		 * Read by updateRowHeading into the row's label view.
		 */
		public String mTitle;
		
		
		public BasicListingHeading(String title)
		{
			this.mTitle = title;
		}
	}

	public static class RowWrapper extends JSACustomRowWrapper
	{
		// Public Member Data
		//----------------------------------	

		public ImageView mImageView;
		public TextView mAddressTextView;
		public TextView mPriceTextView;
		public RESFurnishingDetailsBase mFurnishingDetails;

		/**
		 * Each sash is held as a ViewStub until it is first needed; its image view stays null
		 * until the stub is inflated, and after that this wrapper never inflates the stub again.
		 */
		private ImageView mHiddenOpenHomeSashImageView;
		private ViewStub mHiddenOpenHomeSashViewStub;
		private ImageView mHiddenSoldSashImageView;
		private ViewStub mHiddenSoldSashViewStub;
		private ImageView mHiddenWidthdrawnSashImageView;
		private ViewStub mHiddenWidthdrawnSashViewStub;
		private ImageView mHiddenExpiredSashImageView;
		private ViewStub mHiddenExpiredSashViewStub;


		// Public Constructors
		//----------------------------------

		public RowWrapper(View row)
		{
			super(row);

			mImageView = (ImageView) row.findViewById(R.id.imageview);
			mAddressTextView = (TextView) row.findViewById(R.id.address_textview);
			mPriceTextView = (TextView) row.findViewById(R.id.price_textview);
			mFurnishingDetails = (RESFurnishingDetailsBase) row.findViewById(R.id.furnishing_details);

			mHiddenOpenHomeSashImageView = null;
			// findViewById returns null if the layout lacks a stub; the getters then return null
			// and updateRow skips that sash.
			mHiddenOpenHomeSashViewStub = (ViewStub) row.findViewById(R.id.open_home_sash_viewstub);

			mHiddenSoldSashImageView = null;
			mHiddenSoldSashViewStub = (ViewStub) row.findViewById(R.id.sold_sash_viewstub);

			mHiddenWidthdrawnSashImageView = null;
			mHiddenWidthdrawnSashViewStub = (ViewStub) row.findViewById(R.id.withdrawn_sash_viewstub);

			mHiddenExpiredSashImageView = null;
			mHiddenExpiredSashViewStub = (ViewStub) row.findViewById(R.id.expired_sash_viewstub);
		}


		// Public Instance Methods
		//----------------------------------

		/**
		 * Inflates the {@link ViewStub} containing the open sash if it has not been
		 * done so yet, and then returns the {@link ImageView}.
		 * 
		 * @param visible
		 *            If false, the {@link ViewStub} is not inflated.
		 */
		public ImageView getOpenHomeSashImageView(boolean visible)
		{
			ImageView openHomeSash = null;
			// Not visible: return whatever was inflated earlier, possibly null, so a hidden sash
			// costs no inflation but a sash inflated earlier can still be hidden by the caller.
			if (!visible)
			{
				openHomeSash = mHiddenOpenHomeSashImageView;
			}
			else if (mHiddenOpenHomeSashImageView != null)
			{
				openHomeSash = mHiddenOpenHomeSashImageView;
			}
			else
			{
				// Inflation replaces the stub in the view hierarchy, so it happens once; later
				// calls take the cached view from the branch above.
				if (mHiddenOpenHomeSashViewStub != null)
				{
					mHiddenOpenHomeSashImageView = (ImageView) mHiddenOpenHomeSashViewStub.inflate();
				}
				openHomeSash = mHiddenOpenHomeSashImageView;
			}

			return openHomeSash;
		}

		/**
		 * Inflates the {@link ViewStub} containing the sold sash if it has not
		 * been inflated yet, and then returns the {@link ImageView}.
		 * 
		 * @param visible
		 *            If false, the {@link ViewStub} is not inflated.
		 */
		public ImageView getSoldSashImageView(boolean visible)
		{
			ImageView soldSash = null;
			// Same three cases as the open home getter: hidden returns the cached view or null,
			// visible reuses the cached view, and otherwise the stub is inflated once.
			if (!visible)
			{
				soldSash = mHiddenSoldSashImageView;
			}
			else if (mHiddenSoldSashImageView != null)
			{
				soldSash = mHiddenSoldSashImageView;
			}
			else
			{
				if (mHiddenSoldSashViewStub != null)
				{
					mHiddenSoldSashImageView = (ImageView) mHiddenSoldSashViewStub.inflate();
				}
				soldSash = mHiddenSoldSashImageView;
			}

			return soldSash;
		}

		/**
		 * Inflates the {@link ViewStub} containing the withdrawn sash if it has not been
		 * done so yet, and then returns the {@link ImageView}.
		 * 
		 * @param visible
		 *            If false, the {@link ViewStub} is not inflated.
		 */
		public ImageView getWithdrawnSashImageView(boolean visible)
		{
			ImageView withdrawnSash = null;
			// Same three cases as the open home getter, applied to the withdrawn stub and its
			// cached view.
			if (!visible)
			{
				withdrawnSash = mHiddenWidthdrawnSashImageView;
			}
			else if (mHiddenWidthdrawnSashImageView != null)
			{
				withdrawnSash = mHiddenWidthdrawnSashImageView;
			}
			else
			{
				if (mHiddenWidthdrawnSashViewStub != null)
				{
					mHiddenWidthdrawnSashImageView = (ImageView) mHiddenWidthdrawnSashViewStub.inflate();
				}
				withdrawnSash = mHiddenWidthdrawnSashImageView;
			}

			return withdrawnSash;
		}

		/**
		 * Inflates the {@link ViewStub} containing the expired sash if it has not been
		 * done so yet, and then returns the {@link ImageView}.
		 * 
		 * @param visible
		 *            If false, the {@link ViewStub} is not inflated.
		 */
		public ImageView getExpiredSashImageView(boolean visible)
		{
			ImageView expiredSash = null;
			// Same three cases as the open home getter, applied to the expired stub and its cached
			// view.
			if (!visible)
			{
				expiredSash = mHiddenExpiredSashImageView;
			}
			else if (mHiddenExpiredSashImageView != null)
			{
				expiredSash = mHiddenExpiredSashImageView;
			}
			else
			{
				if (mHiddenExpiredSashViewStub != null)
				{
					mHiddenExpiredSashImageView = (ImageView) mHiddenExpiredSashViewStub.inflate();
				}
				expiredSash = mHiddenExpiredSashImageView;
			}

			return expiredSash;
		}
	}

	/**
	 * An Item that handles updating the rows based on {@link RESListing.BasicListing}s.
	 */
	public static abstract class Row<S, T extends RowWrapper> implements JSAFlexibleRow<S, T>
	{
		// Protected Member Data
		//----------------------------------

		protected Context mContext;
		/**
		 * One listener instance is shared by every property image load that this Row object
		 * starts.
		 */
		protected RESImageLoader.PersistImageListener mImageListener = new RESImageLoader.PersistImageListener();
		/**
		 * Only BoldArrayRow sets this to true; getAddressText reads it.
		 */
		protected boolean mBoldFirstAddressLine;


		// Public Constructors
		//----------------------------------

		public Row(Context context)
		{
			mContext = context;
		}


		// Public Instance Methods
		//----------------------------------

		public void updateRow(RESPropertyArrayAdapter.RowWrapper wrapper, S item)
		{
			// Resolves the item to a listing: a BasicListing is used directly, a RowListing is
			// unwrapped, and anything else leaves null, which throws below.
			RESListing.BasicListing listing = null;
			if (item instanceof RESListing.BasicListing)
			{
				listing = (RESListing.BasicListing) item;
			}
			else if (item instanceof RESPropertyArrayAdapter.RowListing)
			{
				listing = ((RESPropertyArrayAdapter.RowListing) item).getListing();
			}

			BasicListingHeading heading = null;
			if (listing instanceof BasicListingHeading)
			{
				heading = (BasicListingHeading) listing;
			}

			RESListing.FullListing fullListing = null;
			if (listing instanceof RESListing.FullListing)
			{
				fullListing = (RESListing.FullListing) listing;
			}

			// The instanceof tests above are null-safe, so null is rejected here. Headings take
			// their own path before any listing field is read.
			if (listing == null)
			{
				throw new IllegalArgumentException();
			}
			else if (heading != null)
			{
				this.updateRowHeading(wrapper, heading);
			}
			else
			{
				// Generate and set listing image url
				RESApplicationBase.getImageLoader().setDefaultImage(wrapper.mImageView, R.drawable.img_default);
				// The placeholder is set first so a recycled row does not show the previous
				// listing's image while this one loads; the listing id is passed as a string
				// together with the URL and the thumbnail size.
				RESApplicationBase.getImageLoader().loadPropertyImage(wrapper.mImageView,
						RESImageUtil.PropertyImageRetriever.getPropertyImageUrl(listing), RESConstantsBase.THUMBNAIL_IMAGE_WIDTH, RESConstantsBase.THUMBNAIL_IMAGE_HEIGHT,
						1, 1, String.valueOf(listing.id), mImageListener);
			

				// Show or hide open home sash
				boolean oh = (listing.open_home || (fullListing != null && fullListing.open_homes != null && fullListing.open_homes.size() != 0));
				// The sash shows if the basic flag is set or, for a full listing, open_homes is
				// non-empty; for example, open_home false with two open_homes entries still shows
				// it.
				ImageView ohSash = wrapper.getOpenHomeSashImageView(oh);
				if (ohSash != null)
				{
					// Visibility is written on every bind, not only when true, because the wrapper
					// is reused and may still show a sash from an earlier listing.
					ohSash.setVisibility((oh) ? View.VISIBLE : View.GONE);
				}

				// Show or hide sold sash
				ImageView soldSash = wrapper.getSoldSashImageView(listing.isSold());
				if (soldSash != null)
				{
					soldSash.setVisibility((listing.isSold()) ? View.VISIBLE : View.GONE);
				}

				// Show or hide widthdrawn sash
				ImageView gsSash = wrapper.getWithdrawnSashImageView(listing.isWithdrawn());
				if (gsSash != null)
				{
					gsSash.setVisibility((listing.isWithdrawn()) ? View.VISIBLE : View.GONE);
				}

				// The address view is hidden when there are no address lines, so text left from a
				// previous listing does not show.
				final boolean addressVisible = (listing.address != null && listing.address.text != null && listing.address.text.size() != 0);
				wrapper.mAddressTextView.setVisibility((addressVisible) ? View.VISIBLE : View.GONE);
				if (addressVisible)
				{
					wrapper.mAddressTextView.setText(this.getAddressText(listing));
				}

				final boolean soldOrWithdrawn = (listing.isSold() || listing.isWithdrawn());
				// Price is hidden for sold or withdrawn listings. Otherwise a numeric price wins
				// over the description: with both present, the formatted price is shown.
				final boolean priceVisible = (!soldOrWithdrawn && listing.price != null && (listing.price.description != null || listing.price.price != null));
				wrapper.mPriceTextView.setVisibility((priceVisible) ? View.VISIBLE : View.GONE);
				if (priceVisible)
				{
					wrapper.mPriceTextView.setText((listing.price.price != null) ? RESListingUtil.formatPrice(listing.price.price) : listing.price.description);
				}

				// Set furnishing details
				wrapper.mFurnishingDetails.setDetails(listing);
			}
		}

		/**
		 * Updates the wrapper for {@link BasicListingHeading}.
		 */
		public void updateRowHeading(RowWrapper wrapper, BasicListingHeading heading)
		{
			// Looks up the label view on each call instead of caching it in the wrapper; heading
			// rows need label_textview in the inflated layout, or setText below fails on null.
			TextView labelTV = (TextView) wrapper.getRow().findViewById(R.id.label_textview);
			labelTV.setText(heading.mTitle);
		}

		/**
		 * Gets the multi-line property address if it exists.
		 */
		protected CharSequence getAddressText(RESListing.BasicListing listing)
		{
			CharSequence addressString = null;
			// Returns null when there are no address lines; updateRow checks the same condition
			// before calling.
			if (listing != null && listing.address != null && listing.address.text != null && listing.address.text.size() != 0)
			{
				addressString = JSAArrayUtil.join(listing.address.text, "\n");
				if (this.mBoldFirstAddressLine)
				{
					SpannableStringBuilder ssb = new SpannableStringBuilder(addressString);
					TextAppearanceSpan tas = new TextAppearanceSpan(mContext, R.style.Application_Text_Small_Black_Bold);
					// The span covers only the first line's characters. With lines "12 Main St"
					// and "Town", the join gives "12 Main St\nTown" and the span runs from 0 to
					// 10, so the newline and the second line stay unstyled.
					ssb.setSpan(tas, 0, listing.address.text.get(0).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					addressString = ssb;
				}
			}

			return addressString;
		}
	}

	/**
	 * A {@link JSAFlexibleRow} that updates the row using a {@link RESListing.BasicListing}.
	 */
	private static class ArrayRow extends Row<RESListing.BasicListing, RowWrapper>
	{
		// Public Constructors
		//----------------------------------

		public ArrayRow(Context context)
		{
			super(context);
		}


		// Overridden Methods
		//----------------------------------

		@Override
		public void updateRow(RowWrapper wrapper, Cursor cursor, RESListing.BasicListing item)
		{
			// The cursor is ignored; the array item alone drives the bind.
			super.updateRow(wrapper, item);
		}
	}
	
	private static class BoldArrayRow extends ArrayRow
	{
		public BoldArrayRow(Context context)
		{
			super(context);

			// Set after super so the flag holds for every row this instance binds.
			this.mBoldFirstAddressLine = true;
		}
	}
	
	/**
	 * Adds paging to a RESPropertyArrayAdapter: EndlessAdapter shows the pending row, calls
	 * cacheInBackground off the main thread, then calls appendCachedData to add the page, and
	 * keeps going while cacheInBackground returns true.
	 */
	public static class EndlessPropertyArrayAdapter extends EndlessAdapter implements AbsListView.RecyclerListener
	{
		// Private Member Data
		//----------------------------------
		
		private Handler mUiThreadHandler = new Handler();
		
		/**
		 * Template for every page request; each fetch uses a clone of it instead of passing it to
		 * the job directly.
		 */
		private RESListingResource.ListingsRequest mRequest;
		
		/**
		 * Written by cacheInBackground and read by appendCachedData, carrying one page between the
		 * two calls.
		 */
		private RESListingResource.ListingsResult mResult;
		
		
		// Public Constructors
		//----------------------------------
	
		public EndlessPropertyArrayAdapter(Context context, RESPropertyArrayAdapter wrapped, RESListingResource.ListingsRequest request)
		{
			super(context, wrapped, R.layout.my_property_list_pending_row);
			
			this.mRequest = request;
		}


		// Overridden Methods
		//----------------------------------
		
		@Override
		protected boolean cacheInBackground() throws Exception
		{
			boolean hasMore = false;
			// Under 25 loaded rows is treated as no more pages, and no request is made. At 25 or
			// more, the current row count is passed with the cloned request; for example, 50
			// loaded rows pass 50.
			if (this.getWrappedAdapter().getCount() >= 25)
			{
				RESListingJob job = new RESListingJob();
				
				RESListingResource.ListingsRequest request = mRequest.clone();
				mResult = job.execute(getContext(), RESListingJob.buildBundleGetListings(request, getWrappedAdapter().getCount()), mUiThreadHandler);
				
				// A null result stops paging, as does a result whose more flag is false.
				hasMore = (mResult != null) ? mResult.more : false;
			}
			
			return (hasMore);
		}

		@Override
		public RESPropertyArrayAdapter getWrappedAdapter()
		{
			return ((RESPropertyArrayAdapter) super.getWrappedAdapter());
		}

		@Override
		protected void appendCachedData()
		{
			if (mResult != null)
			{
				// Appends the listings from the most recent fetch to the wrapped adapter's list.
				getWrappedAdapter().addAllSupport(mResult.listings);
			}
		}
		
		@Override
		public void onMovedToScrapHeap(View view)
		{
			RESPropertyArrayAdapter wrapped = getWrappedAdapter();
			if (wrapped != null)
			{
				// Forwards scrap-heap notifications to the wrapped adapter that bound the row.
				wrapped.onMovedToScrapHeap(view);
			}
		}
	}
}
