/*
 * Collects a typed location, region or district choices, refine options and a quick-find listing
 * number, then starts one of three server requests. The three requests are a map-listings search
 * over bounds when the location field is blank, a geocode search for typed text, and a lookup by
 * listing number. Each task opens the shared progress dialog in onPreExecute. In onPostExecute it
 * dismisses the dialog, shows a toast or hands the result to the FragmentListener, and clears its
 * own task field and the dialog field. Model property events and lifecycle callbacks call
 * updateView, which does nothing until onActivityCreated has bound the views. Price and floor-area
 * range requests from the refine options go out through the listener, and the chosen values come
 * back into the refine options.
 */
package nz.co.bratebex.android.lib.ui.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextInputDialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.FullListingsResult;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.ListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource.ListingsResult;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsResult;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase.RangeDialog;
import nz.co.bratebex.android.lib.util.RESMapUtil;

/**
 * Listens both to model property changes and to range requests raised by the refine options view,
 * so it must be registered with each of them.
 */
public final class RESSearchFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>,
		RESRefineOptionsBase.OptionsListener {

	public static final String TAG = RESSearchFragment.class.getName();
	/**
	 * Argument key read once in onActivityCreated and then removed from the arguments.
	 */
	private static final String EXTRA_LOCATION = "extra_location";
	/**
	 * The following is true only if all the views have been initialised. For the case where the device
	 * is being rotated, the new instance of the Fragment will be created, then immediately updateView
	 * called--but the views will not have been created yet because onActivityCreated() won't have been called yet.
	 */
	private boolean mViewsInitialised;

	private EditText mLocationSearchEditText;

    /**
     * We display this when we're searching
     */
    private Dialog mSearchingDialog;

    /**
     * The current search task. The task is canceled when the user pressed the 'cancel' button. We also keep the
     * state in this fragment so that we can properly rotate across orientation changes.
     */
    private SendMapListingsRequestAsyncTask mSearchTask;
    /**
     * Like mSearchTask, each task field is non-null only from its start until its onPostExecute,
     * and the dialog cancel listeners read these fields.
     */
    private SendListingsRequestAsyncTask mListingSearchTask;
    private SendGeocodeMapListingsRequestAsyncTask mGeocodeSearchTask;
    private EditText mQuickFindEditText;
    private ImageView mGoButton;

    private RESLocationOptions mLocationOptions;
    private RESRefineOptionsBase mRefineOptions;
    private Button mSearchButton;

    /**
     * May be null; every use checks it first, so without a listener, results other than toasts are
     * dropped.
     */
    private FragmentListener mFragmentListener;

    /**
     * @param location A Location to set as the initial text, or null if no location should be set.
     */
    public static RESSearchFragment newInstance(String location) {
        RESSearchFragment fragment = new RESSearchFragment();

        Bundle args = new Bundle();
        // The key is stored even when location is null, so containsKey is true and a search starts
        // as soon as the views are first set up.
        args.putString(EXTRA_LOCATION, location);
        fragment.setArguments(args);

        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only inflated here; the fields are looked up from getView() in
		// onActivityCreated.
		return inflater.inflate(R.layout.search_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        /*
         * Note that for this to work, this Fragment must not be part of the backstack for the Fragment that
         * contains it. If the activity goes backwards, it will use the same instance of Fragment that contains this
         * Fragment, so the following will keep this one alive. This means that any Activity that
         * adds this Fragment must have a containing Fragment that is not part of the backstack.
         */
		setRetainInstance(true);
		// Needed for onOptionsItemSelected to be called, where any item opens the listing-number
		// dialog.
		setHasOptionsMenu(true);

		mSearchButton = (Button) getView().findViewById(R.id.search_button);
		mGoButton = (ImageView) getView().findViewById(R.id.go_button);
		mLocationSearchEditText = (EditText) getView().findViewById(R.id.location_search_edittext);
		mLocationOptions = (RESLocationOptions) getView().findViewById(R.id.location_options);
		mRefineOptions = (RESRefineOptionsBase) getView().findViewById(R.id.refine_options);
		mQuickFindEditText = (EditText) getView().findViewById(R.id.quick_find_edittext);

		// Lets the refine options raise price and floor-area range requests through this fragment.
		mRefineOptions.setOptionsListener(this);

		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});

		mGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so "  123 " becomes "123"; a blank field trims to empty and
				// onListingDetailsSearch then does nothing.
				String listingNumber = mQuickFindEditText.getText().toString().trim();
				onListingDetailsSearch(listingNumber);
			}
		});

		mLocationSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit rechecks whether the field is blank, which decides whether the
				// location options are shown.
				updateView();
			}
		});

		/*
		 * If the user hits the search key, we know we should perform a search.
		 */
		mLocationSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Actions other than search return false, so the default handling still runs.
				boolean handled = false;

				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						onSearch();
						handled = true;
						break;
				}

				return handled;
			}
		});

		mQuickFindEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						String listingNumber = mQuickFindEditText.getText().toString().trim();
						onListingDetailsSearch(listingNumber);
						handled = true;
						break;
				}

				return handled;
			}
		});

		// Listen to JSAPropertyChangeEvents from the ApplicationModel class
		RESApplicationBase.getApplicationModelBase().registerListener(this);

        // setText(null) leaves the field empty, so a null location runs the region-bounds search
        // instead of a geocode. The key is removed so that a recreated view on this retained
        // instance does not search again.
        if (getArguments() != null && getArguments().containsKey(EXTRA_LOCATION)) {
            String location = getArguments().getString(EXTRA_LOCATION);
            getArguments().remove(EXTRA_LOCATION);
            mLocationSearchEditText.setText(location);
            onSearch();
        }

		// Set only after every view is found, so updateView calls from onAttach or earlier events
		// are no-ops until here.
		mViewsInitialised = true;
		updateView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();

		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_SEARCH);
	}

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Be sure to cancel any async tasks that are going as this fragment is being
        // destroyed
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }

	    if (mGeocodeSearchTask != null) {
		    mGeocodeSearchTask.cancel(true);
	    }

	    if (mListingSearchTask != null) {
		    mListingSearchTask.cancel(true);
	    }

        if (mSearchingDialog != null) {
            // Cancelling the dialog also runs its cancel listener, which cancels the matching task
            // again and, for map and geocode tasks, calls onPostExecute(null).
            mSearchingDialog.cancel();
        }

        // Stop listening to JSAPropertyChangeEvents from the ApplicationModel class
        RESApplicationBase.getApplicationModelBase().unregisterListener(this);
    }

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Property names other than these three are ignored; each of the three only triggers a
		// refresh.
		if (event.getPropertyName().equals("cachedRegions")) {
			updateView();

		} else if (event.getPropertyName().equals("cachedDistricts")) {
			updateView();

		} else if (event.getPropertyName().equals("cachedSuburbs")) {
			updateView();

		}
	}

	private void updateView() {
		// Skips work before views are bound or while the fragment is not attached, because events
		// and lifecycle calls can arrive at those times.
		if (mViewsInitialised && isAdded()) {
			String searchTerm = mLocationSearchEditText.getText().toString().trim();

			// The location options only apply to the blank-field search, so they hide once any
			// non-space text is typed; a field of "  " still shows them.
			mLocationOptions.setVisibility(searchTerm.length() == 0 ? View.VISIBLE : View.GONE);
			mLocationOptions.updateView();

			mRefineOptions.updateView();
		}
	}

	private void onSearch() {
        // When we do a search we clear the previous map listings
        RESApplicationBase.getApplicationModelBase().clearCurrentMapListings();

        String searchTerm = mLocationSearchEditText.getText().toString().trim();

        if (searchTerm.length() == 0) {
			searchLocation();

		} else {
			searchGeocode();
		}
	}

	private void searchLocation() {
		// Fallback bounds from the fixed centre and zoom, used only when the location options give
		// null bounds.
		JSAGeoBounds nzBounds = RESMapUtil.getDeviceBounds(RESConstantsBase.getNewZealandMapCenter(), RESConstantsBase.NZ_MAP_ZOOM);
		JSAGeoBounds locationBounds = mLocationOptions.getBounds();

		// Bounds, zoom and listing type are set on the object returned by clone(), not on the
		// model's base request.
		MapListingsRequest request = getMapListingsRequest().clone();
		if (locationBounds == null) {
			locationBounds = nzBounds;
		}
		request.setBounds(locationBounds);
		// Zoom follows the chosen bounds, so a small district gives a different zoom than the
		// fallback bounds.
		request.setZoomLevel(RESMapUtil.getZoomLevelFromBounds(locationBounds));
		request.setListingTypeId(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());

		// Assigned before execute so that the dialog cancel listener and onPostExecute can see the
		// running task.
		mSearchTask = new SendMapListingsRequestAsyncTask(getActivity(), request);
		mSearchTask.execute();
	}

	private void searchGeocode() {
		String searchTerm = mLocationSearchEditText.getText().toString().trim();
		RESApplicationBase.getAnalyticsTracker().trackEvent("search", "location", searchTerm, 1L);

		// No bounds are set here; the geocode task gets the raw term together with this request.
		MapListingsRequest request = getMapListingsRequest().clone();
		request.setListingTypeId(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());

		mGeocodeSearchTask = new SendGeocodeMapListingsRequestAsyncTask(getActivity(), searchTerm, request);
		mGeocodeSearchTask.execute();
	}

	@Deprecated
	private void onShowSearchByListingDetails() {
		String hint = getString(R.string.search_by_listing_number);
		JSATextInputDialog.DefaultTextInputDialogConfigurator config = new JSATextInputDialog.DefaultTextInputDialogConfigurator(getString(R.string.search), getString(R.string.cancel));
		final JSATextInputDialog dialog = JSATextInputDialog.create(getActivity(), hint, config);
		dialog.setHint(getString(R.string.listing_number));
		dialog.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		dialog.registerListener(new JSAOnEventListener<JSADialog.DialogEvent>() {
			@Override
			public void onEvent(JSADialog.DialogEvent event) {
				if (event.getType().equals("ok")) {
					String listingNumber = dialog.getText();
					onListingDetailsSearch(listingNumber);
				}
			}
		});
		dialog.show();
	}

	private void onListingDetailsSearch(String listingNumber) {
		// An empty number starts nothing: no analytics event, no dialog and no request.
		if (listingNumber.length() != 0) {
			RESApplicationBase.getAnalyticsTracker().trackEvent("search", "quick-find", listingNumber, 1L);
			ListingsRequest request = new ListingsRequest();
			// Requests exactly one listing number as a one-element list.
			request.setListingNumbers(JSAArrayUtil.toArrayList(new String[]{listingNumber}));
			// The full format is what lets onPostExecute cast the result to FullListingsResult.
			request.setResponseFormatFull();

			mListingSearchTask = new SendListingsRequestAsyncTask(getActivity(), request);
			mListingSearchTask.execute();
		}
	}

    public void setFragmentListener(FragmentListener listener) {
        this.mFragmentListener = listener;
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, whatever its id, opens the listing-number dialog and is reported as
		// handled.
		onShowSearchByListingDetails();

		return true;
	}

    /**
     * Returns the model's current base request; both search paths clone it before setting fields.
     */
    private MapListingsRequest getMapListingsRequest() {
	    RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
	    MapListingsRequest mapListingsRequest = model.getCurrentBaseMapListingsRequest();

        return mapListingsRequest;
    }

	@Override
    public void onUpdatePrice(List<JSATuple<String, String>> fromPrices, List<JSATuple<String, String>> toPrices, int fromIndex, int toIndex) {
	    // Forwards the range lists and selected indices outward to the host listener.
	    if (mFragmentListener != null) {
		    mFragmentListener.onUpdatePrice(fromPrices, toPrices, fromIndex, toIndex);
	    }
    }

	@Override
    public void onPriceUpdated(RangeDialog dialog) {
		// The chosen range comes back here and goes on to the refine options; the null check
		// covers calls made before onActivityCreated.
		if (mRefineOptions != null) {
			mRefineOptions.onPriceUpdated(dialog);
		}
    }

	@Override
    public void onUpdateFloorArea(List<JSATuple<String, String>> fromAreas, List<JSATuple<String, String>> toAreas, int fromIndex, int toIndex) {
		if (mFragmentListener != null) {
			mFragmentListener.onUpdateFloorArea(fromAreas, toAreas, fromIndex, toIndex);
		}
    }

	@Override
    public void onFloorAreaUpdated(RangeDialog dialog) {
		if (mRefineOptions != null) {
			mRefineOptions.onFloorAreaUpdated(dialog);
		}
    }

	/**
	 * Looks up listings by number and picks the next screen by how many listings come back.
	 */
	private class SendListingsRequestAsyncTask extends RESServerRequestUtil.SendListingsRequestAsyncTask {

		private ListingsRequest mRequest;

		public SendListingsRequestAsyncTask(Context context, ListingsRequest request) {
			super(context, request);
			this.mRequest = request;
		}

		@Override
		protected void onPreExecute() {
			// Cancelable dialog whose cancel listener cancels this task but, unlike the other two
			// tasks, does not call onPostExecute.
			mSearchingDialog = ProgressDialog.show(getActivity(),
					getString(R.string.searching),
					getString(R.string.searching_please_wait),
					false, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (mListingSearchTask != null) {
								mListingSearchTask.cancel(true);
							}
						}
					}
			);
		}

		@Override
		protected void onPostExecute(ListingsResult result) {
			if (mSearchingDialog != null) {
				mSearchingDialog.dismiss();
			}

			// The cast relies on setResponseFormatFull in onListingDetailsSearch.
			FullListingsResult full = (FullListingsResult) result;

			// After a cancel, isCancelled is true, so no toast or navigation happens, but the
			// fields below are still cleared.
			if (mListingSearchTask != null && !mListingSearchTask.isCancelled()) {
				// A null result, null list or zero listings shows the toast; one listing opens
				// that listing by id; two or more go to showListings with the original request.
				if (full == null || full.listings == null || full.listings.size() == 0) {
					Toast.makeText(getActivity(), getString(R.string.no_search_results_found), Toast.LENGTH_LONG).show();

				} else if (mFragmentListener != null && full.listings.size() == 1) {
					mFragmentListener.showListing(full.listings.get(0).id);

				} else if (mFragmentListener != null) {
					mFragmentListener.showListings(mRequest, result);
				}
			}

			// Cleared so that onDestroy and the cancel listener no longer act on a finished task.
			mListingSearchTask = null;
			mSearchingDialog = null;
		}
	}

	private class SendGeocodeMapListingsRequestAsyncTask extends RESServerRequestUtil.SendGeocodeMapListingsRequestAsyncTask {


		public SendGeocodeMapListingsRequestAsyncTask(Context context, String geocode, MapListingsRequest request) {
			super(context, geocode, request);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mSearchingDialog = ProgressDialog.show(getActivity(),
					getString(R.string.searching),
					getString(R.string.searching_please_wait),
					false, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (mGeocodeSearchTask != null) {
								mGeocodeSearchTask.cancel(true);
								// Runs the finishing steps directly: the dialog is dismissed, the
								// toast is skipped because the task is cancelled, and both fields
								// are nulled.
								onPostExecute(null);
							}
						}
					}
			);
		}

		@Override
		protected void onPostExecute(JSAGeoBounds bounds) {
			// The superclass handles the bounds first, including the null passed on cancel.
			super.onPostExecute(bounds);

			if (mSearchingDialog != null) {
				mSearchingDialog.dismiss();
			}

			if (mGeocodeSearchTask != null && !mGeocodeSearchTask.isCancelled()) {
				// Null bounds mean the term gave no location, so a no-results toast is shown
				// instead of the map.
				if (bounds == null) {
					Toast.makeText(getActivity(), getString(R.string.no_search_results_found), Toast.LENGTH_LONG).show();

				} else if (mFragmentListener != null) {
					mFragmentListener.showMapView(bounds);
				}
			}

			mGeocodeSearchTask = null;
			mSearchingDialog = null;
		}
	}

    /**
     * Runs the bounds search and opens the map on the same bounds if any clusters are returned.
     */
    private class SendMapListingsRequestAsyncTask extends RESServerRequestUtil.SendMapListingsRequestAsyncTask {

        private MapListingsRequest mRequest;

        public SendMapListingsRequestAsyncTask(Context context, MapListingsRequest request) {
            super(context, request);
            this.mRequest = request;
        }

	    @Override
	    protected void onPreExecute() {
		    mSearchingDialog = ProgressDialog.show(getActivity(),
				    getString(R.string.searching),
				    getString(R.string.searching_please_wait),
				    false, true,
				    new DialogInterface.OnCancelListener() {
					    public void onCancel(DialogInterface dialog) {
						    if (mSearchTask != null) {
							    mSearchTask.cancel(true);
							    // Calls onPostExecute(null) directly: the dialog is dismissed, no
							    // toast is shown because the task is cancelled, and both fields
							    // are cleared.
							    onPostExecute(null);
						    }
					    }
				    }
		    );
	    }

	    @Override
        protected void onPostExecute(MapListingsResult result) {
		    if (mSearchingDialog != null) {
			    mSearchingDialog.dismiss();
		    }

            if (mSearchTask != null && !mSearchTask.isCancelled()) {
                // A null result or null cluster list counts as a retrieval error; a list with zero
                // clusters counts as no results.
                if (result == null || result.clusters == null) {
					Toast.makeText(getActivity(), getString(R.string.error_retrieving_search_results), Toast.LENGTH_LONG).show();

                } else if (result.clusters.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.no_search_results_found), Toast.LENGTH_LONG).show();

                } else if (mFragmentListener != null) {
					// The map opens on the bounds sent with the request, not on anything read from
					// the result.
					mFragmentListener.showMapView(mRequest.getBounds());
				}
            }

	        mSearchingDialog = null;
            mSearchTask = null;
        }
    }

    /**
     * Implemented by the host to show results and to present the price and floor-area range
     * pickers.
     */
    public interface FragmentListener {
        void showMapView(JSAGeoBounds bounds);

		void showListing(int listingId);

		void showListings(ListingsRequest request, ListingsResult result);

		void onUpdatePrice(List<JSATuple<String, String>> fromPrices, List<JSATuple<String, String>> toPrices, int fromIndex, int toIndex);
		void onUpdateFloorArea(List<JSATuple<String, String>> fromAreas, List<JSATuple<String, String>> toAreas, int fromIndex, int toIndex);
    }

}
