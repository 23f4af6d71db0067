/*
 * Shows the application model's cached open homes in a list, with an advertisement banner above
 * it. The fragment registers with the model, and its onEvent method reacts to two properties:
 * "cachedPresentableOpenHomes" makes it refill the adapter, and "adImage" makes it redraw the
 * banner. A tap on an open-home row sends that listing's id to the FragmentListener. A long press
 * opens a dialog whose only choice starts a service that removes the open home. Map clicks
 * reported by the adapter start the open-homes map activity for the given date.
 * setFragmentListener must be called before a row can be tapped, because onListItemClick uses the
 * listener without a null check.
 */
package nz.co.bratebex.android.lib.ui.myproperty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.RESOpenHomesMapFragmentActivity;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public class RESOpenHomesListFragment extends ListFragment implements JSAOnEventListener<JSAPropertyChangeEvent>, RESOpenHomesArrayAdapter.AdapterListener {

	/**
	 * Created in onActivityCreated from the model's cached items, and also installed as the list's
	 * recycler listener; stays null before that.
	 */
	private RESOpenHomesArrayAdapter mListAdapter;
	private ImageView mAdvertisementImageView;
	/**
	 * Null until setFragmentListener is called from outside.
	 */
	private FragmentListener mFragmentListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.open_homes_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
		super.onActivityCreated(savedInstanceState);
		// A retained instance keeps these fields when the activity is recreated, and
		// onActivityCreated runs again on the same object.
		super.setRetainInstance(true);

		// This registration lets onEvent receive the model's property changes; onDestroy removes
		// it.
		model.registerListener(this);

		mListAdapter = new RESOpenHomesArrayAdapter(getActivity(), model.getCachedOpenHomeAdapterItems(), this);
		// The adapter is told each time a row view is moved to the list's recycle heap.
		getListView().setRecyclerListener(mListAdapter);
		setListAdapter(mListAdapter);

		mAdvertisementImageView = (ImageView) getView().findViewById(R.id.ad_imageview);
		mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdvertisementImageClick();
			}
		});
		// Shows the banner at once if the ad is already cached; otherwise this starts the
		// download.
		updateAdvertisementImage();

		// Handle long clicks
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Returning true consumes the press, so onListItemClick does not also run for it.
				return onListItemLongClick(position);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_MY_PROPERTY_OPEN_HOMES);
	}

	@Override
	public void onDestroy() {
		RESApplicationBase.getApplicationModelBase().unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final RESOpenHomesArrayAdapter.AdapterItem baseItem = mListAdapter.getItem(position);
		// Only OpenHomeAdapterItem rows carry a listing; a tap on a row of any other AdapterItem
		// type does nothing.
		if (baseItem instanceof RESOpenHomesArrayAdapter.OpenHomeAdapterItem) {
			RESOpenHomesArrayAdapter.OpenHomeAdapterItem item = (RESOpenHomesArrayAdapter.OpenHomeAdapterItem) baseItem;
			// getB() is the FullListing half of the (OpenHome, FullListing) tuple, so the listing
			// id is sent, not the open home id.
			mFragmentListener.onOpenHomeSelected(item.getOpenHomeTuple().getB().id);
		}
	}

	private boolean onListItemLongClick(int position) {
		boolean result;
		// For out-of-range positions the method returns false, so the framework treats the long
		// press as unhandled.
		if (position < 0 || position >= mListAdapter.getCount()) {
			result = false;
		} else {
			final RESOpenHomesArrayAdapter.AdapterItem baseItem = mListAdapter.getItem(position);
			if (!(baseItem instanceof RESOpenHomesArrayAdapter.OpenHomeAdapterItem)) {
				result = false;
			} else {
				final RESOpenHomesArrayAdapter.OpenHomeAdapterItem item = (RESOpenHomesArrayAdapter.OpenHomeAdapterItem) baseItem;
				RESListing.FullListing listing = item.getOpenHomeTuple().getB();
				// The title falls back to the generic open-home string when the address, its text
				// list, or that list's contents are missing; otherwise it uses the first address
				// line.
				String address = ((listing.address==null)||(listing.address.text==null)||(listing.address.text.size()==0))? getString(R.string.open_home) :  listing.address.text.get(0);
				new AlertDialog.Builder(getActivity())
						.setTitle(address)
						.setSingleChoiceItems(new String[]{getString(R.string.remove_from_open_homes)}, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onRemoveOpenHome(item.getOpenHomeTuple());
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();

				result = true;
			}
		}
		return result;
	}

	protected void onRemoveOpenHome(JSATuple<RESListing.OpenHome, RESListing.FullListing> tuple) {
		// Removal is keyed by the OpenHome half (getA) of the tuple, so a tuple without one is
		// ignored.
		if (tuple == null || tuple.getA() == null) {
			return;
		}
		// The dialog callback can run after the fragment has been detached, and then getActivity()
		// would return null.
		if (isAdded()) {
			// The list is not edited here; it changes only when the model reports a new
			// "cachedPresentableOpenHomes" value.
			RESDbUtil.RemoveOpenHomeIntentService.startService(getActivity(), tuple.getA().id);
		}
	}

	private void updateAdvertisementImage() {
		RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();

		// show image
		String section = model.getCurrentAdhubSection("open_homes");
		// The banner is shown only when both the cached image file and its click URL exist; if
		// either is missing, the view is set to GONE.
		boolean hasAd = (model.getAdImage(section) != null) && (model.getAdImageUrl(section) != null);
		mAdvertisementImageView.setVisibility(hasAd ? View.VISIBLE : View.GONE);
		int imageViewWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());

		// load image if needed
		if (hasAd) {
			// Decodes the cached file and passes it to JSABitmapUtil.tileBitmapEnds with the full
			// display width as the target width.
			Drawable image = new BitmapDrawable(getResources(), JSABitmapUtil.tileBitmapEnds(BitmapFactory.decodeFile(model.getAdImage(section).getAbsolutePath()), imageViewWidth));
			mAdvertisementImageView.setImageDrawable(image);
		} else {
			// With no ad, a download is requested instead; onEvent calls this method again when
			// the model reports an "adImage" change.
			RESServerRequestUtil.DownloadAdImageIntentService.startService(getActivity().getApplicationContext(), section);
		}
	}

	private void onAdvertisementImageClick() {
		String section = RESApplicationBase.getApplicationModelBase().getCurrentAdhubSection("open_homes");
		String url = RESApplicationBase.getApplicationModelBase().getAdImageUrl(section);
		if (url != null) {
			RESListingUtil.openBrowser(getActivity(), url);
		}
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Property names are compared as exact strings, and any other property is ignored.
		if (event.getPropertyName().equals("cachedPresentableOpenHomes")) {
			updateListAdapter();
		} else if (event.getPropertyName().equals("adImage")) {
			updateAdvertisementImage();
		}
	}

	private void updateListAdapter() {
		// The adapter is null until onActivityCreated, so a list event that arrives earlier is
		// dropped.
		if (mListAdapter != null) {
			// Clearing first and then adding the model's current items replaces the contents
			// rather than adding to them.
			mListAdapter.clear();
			mListAdapter.addAllSupport(RESApplicationBase.getApplicationModelBase().getCachedOpenHomeAdapterItems());
		}
	}

	//
	// Misc
	//

	public void setFragmentListener(FragmentListener fragmentListener) {
		mFragmentListener = fragmentListener;
	}

	public interface FragmentListener {
		/**
		 * Receives the id of the FullListing behind the tapped open home.
		 */
		public void onOpenHomeSelected(int listingId);
	}

	@Override
	public void onMapClick(List<JSATuple<RESListing.OpenHome, RESListing.FullListing>> openHomes, Date date) {
		// Adapter callback carrying the open homes of one date, which are passed on to the map
		// activity.
		RESOpenHomesMapFragmentActivity.startActivity(getActivity(), openHomes, date);
	}

	@Override
	public void onMapLongClick(Date date) {
		// A long press on the map control only shows a hint toast.
		final String text = getActivity().getString(R.string.show_on_map);
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
}
