/*
 * Runs a location search panel in which the user either types a place name or picks a location
 * from an options view. The search button and the keyboard search action both go to onSearch,
 * which clears the model's current map listings. It then geocodes the typed text, or sends a map
 * listings request for the chosen bounds. Each search runs as an async task behind a cancellable
 * progress dialog. On success the bounds go to the listener's moveToBounds; otherwise a toast is
 * shown. The options view shows only while the text is blank and refreshes when the model's cached
 * regions, districts or suburbs change. The fragment listens to the model from onActivityCreated
 * until onDestroy.
 */
package nz.co.bratebex.android.lib.ui.searchlocation;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.search.RESLocationOptions;
import nz.co.bratebex.android.lib.util.RESMapUtil;

public final class RESSearchLocationFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
	
	/**
	 * Set at the end of onActivityCreated; updateView returns early until then.
	 */
	private boolean mViewsInitialised;
	private FragmentListener mFragmentListener;
	private Button mSearchButton;
	private EditText mLocationSearchEditText;
	private RESLocationOptions mLocationOptions;
	/**
	 * One dialog is shared by both tasks; each task's onPostExecute dismisses it and clears this
	 * field.
	 */
	private Dialog mSearchingDialog;
	/**
	 * The task fields are read by onDestroy and the dialog cancel listeners to cancel work, and by
	 * onPostExecute to decide whether to act on a result; onPostExecute sets them back to null.
	 */
	private SendMapListingsRequestAsyncTask mSearchTask;
	private SendGeocodeMapListingsRequestAsyncTask mGeocodeSearchTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_location_fragment, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this fragment object, with its task and dialog fields, across activity recreation.
		super.setRetainInstance(true);

		// Retrieve views
		mSearchButton = (Button) getView().findViewById(R.id.search_button);
		mLocationSearchEditText = (EditText) getView().findViewById(R.id.location_search_edittext);
		mLocationOptions = (RESLocationOptions) getView().findViewById(R.id.location_options);
		
		// Set up listeners
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});
		
		mLocationSearchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateView();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		mLocationSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Only the keyboard search action is consumed; any other action returns false so
				// the editor's default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearch();
	                handled = true;
	            }

	            return handled;
			}
		});
		
		// Paired with unregisterListener in onDestroy; events arrive in onEvent.
		RESApplicationBase.getApplicationModelBase().registerListener(this);
		
		mViewsInitialised = true;
		
		updateView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// On first attach this returns at the guard, because the views are not set up yet.
		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();

		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTINGS_MAP_SEARCH);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		updateView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pending tasks are cancelled with interruption and the dialog is cancelled, which also
		// runs the dialog's cancel listener.
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
		if (mGeocodeSearchTask != null) {
			mGeocodeSearchTask.cancel(true);
		}
		if (mSearchingDialog != null) {
			mSearchingDialog.cancel();
		}
		RESApplicationBase.getApplicationModelBase().unregisterListener(this);
	}
	
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// The three cached location properties all just refresh the view; any other property name
		// is ignored.
		if (event.getPropertyName().equals("cachedRegions")) {
			updateView();
		} else if (event.getPropertyName().equals("cachedDistricts")) {
			updateView();
		} else if (event.getPropertyName().equals("cachedSuburbs")) {
			updateView();
		}
	}

	private void updateView() {
		// Guards against both unset views and a detached fragment, since model events can arrive
		// at any time.
		if (!mViewsInitialised || !isAdded()) {
			return;
		}
		
		// Whitespace-only text counts as empty, so "  " still shows the options.
		boolean locationOptionsVisible = mLocationSearchEditText.getText().toString().trim().length() == 0;
		
		mLocationOptions.setVisibility(locationOptionsVisible ? View.VISIBLE : View.GONE);
		
		mLocationOptions.updateView();
	}
	
	private void onSearch() {
		// Cleared before either search type starts.
		RESApplicationBase.getApplicationModelBase().clearCurrentMapListings();
		
		String searchText = mLocationSearchEditText.getText().toString().trim();
		// Non-blank trimmed text goes to geocoding; blank text searches the bounds picked in the
		// options view.
		if (searchText.length() != 0) {
			searchGeocode();
		} else {
			searchLocation();
		}
	}
	
	private void searchLocation() {
		// Get the bounds for new zealand
		JSAGeoBounds nzBounds = RESMapUtil.getDeviceBounds(RESConstantsBase.getNewZealandMapCenter(), RESConstantsBase.NZ_MAP_ZOOM);

		// Get the listing options bounds
		JSAGeoBounds locationBounds = mLocationOptions.getBounds();
		
		// Clone the request.
		RESMapListingResource.MapListingsRequest mapListingsRequest = getMapListingsRequest().clone();
		
		// Fall back to the whole NZ bounds when no location is selected.
		if (locationBounds == null) {
			locationBounds = nzBounds;
		}
		// The zoom level set next is derived from these same bounds.
		mapListingsRequest.setBounds(locationBounds);
		
		// Set the map listings zoom level 
		mapListingsRequest.setZoomLevel(RESMapUtil.getZoomLevelFromBounds(locationBounds));

		// Set the listing type
		mapListingsRequest.setListingTypeId(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());

		// Stored so the cancel listener, onPostExecute and onDestroy can reach the running task.
		mSearchTask = new SendMapListingsRequestAsyncTask(getActivity(), mapListingsRequest);
		mSearchTask.execute();
	}
	
	private void searchGeocode() {
		// Clone the request.
		RESMapListingResource.MapListingsRequest mapListingsRequest = getMapListingsRequest().clone();

		// Set the listing type
		mapListingsRequest.setListingTypeId(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());
				
		// Sends the same trimmed text that onSearch tested.
		mGeocodeSearchTask = new SendGeocodeMapListingsRequestAsyncTask(getActivity(), mLocationSearchEditText.getText().toString().trim(), mapListingsRequest);
		mGeocodeSearchTask.execute();
	}
	

	/**
	 * Callers clone the returned request before setting bounds, zoom or listing type, so those
	 * setters act on the clone.
	 */
	private RESMapListingResource.MapListingsRequest getMapListingsRequest() {
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		return applicationModelBase.getCurrentBaseMapListingsRequest();
	}

	/**
	 * Set by the host directly; if never set, successful searches show nothing and move nowhere.
	 */
	public void setFragmentListener(FragmentListener fragmentListener) {
		mFragmentListener = fragmentListener;
	}

	public static interface FragmentListener {
		public void moveToBounds(JSAGeoBounds bounds);
	}
	
	private class SendMapListingsRequestAsyncTask extends RESServerRequestUtil.SendMapListingsRequestAsyncTask {

		/**
		 * Kept so onPostExecute can pass the request's bounds to moveToBounds.
		 */
		private RESMapListingResource.MapListingsRequest mRequest;

		public SendMapListingsRequestAsyncTask(Context context, RESMapListingResource.MapListingsRequest request) {
			super(context, request);
			
			mRequest = request;
		}
	
		@Override
		protected void onPreExecute() {
			// The dialog is shown as not indeterminate and cancelable, with a listener for user
			// cancellation.
			mSearchingDialog = ProgressDialog.show(getActivity(), getString(R.string.searching), getString(R.string.searching_please_wait), false, true, 
					new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel( DialogInterface dialog ) {
	                        if (mSearchTask != null) {
	                            mSearchTask.cancel(true);
	                            // After cancel(true) the task reports cancelled, so this direct
	                            // call only dismisses the dialog and clears the fields. Because
	                            // the task is cancelled, AsyncTask itself does not deliver
	                            // onPostExecute later.
	                            onPostExecute(null);
	                        }
	                    }
			}); 
		}
		
	    @Override
	    protected void onPostExecute(RESMapListingResource.MapListingsResult result) {
			
			if (mSearchingDialog != null) mSearchingDialog.dismiss();
	    	
	        // Acts only if the task field is still set and not cancelled, so the cancel path shows
	        // no toast.
	        if (mSearchTask != null && !mSearchTask.isCancelled()) {
	        	
	        	// A null result or null clusters shows the error toast; an empty cluster list
	        	// shows "no results"; otherwise the map moves to the requested bounds.
	        	if (result == null || result.clusters == null) {
	        		Toast.makeText(getActivity(), getString(R.string.error_retrieving_search_results), Toast.LENGTH_LONG).show();
	        	} else {
	        		if (result.clusters.size() == 0) {
	        			// no listings were found within the requested bounds
		        		Toast.makeText(getActivity(), getString(R.string.no_search_results_found), Toast.LENGTH_LONG).show();
	        		} else {
	        			if (mFragmentListener != null) {
	        				mFragmentListener.moveToBounds(mRequest.getBounds());
	        			}
	        		}
	        	}
	        }
	        
	        // Both fields are cleared so onDestroy does not cancel a finished task or dialog.
	        mSearchingDialog = null;
	        mSearchTask = null;
	    }
		
	}
	
	private class SendGeocodeMapListingsRequestAsyncTask extends RESServerRequestUtil.SendGeocodeMapListingsRequestAsyncTask {

		public SendGeocodeMapListingsRequestAsyncTask(Context context, String location, RESMapListingResource.MapListingsRequest request) {
			super(context, location, request);
		}
	
		@Override
		protected void onPreExecute() {
			// The superclass pre-execute step runs before the dialog is shown.
			super.onPreExecute();
			mSearchingDialog = ProgressDialog.show(getActivity(), getString(R.string.searching), getString(R.string.searching_please_wait), false, true, 
					new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel( DialogInterface dialog ) {
	                        if (mGeocodeSearchTask != null) {
	                            mGeocodeSearchTask.cancel(true);
	                            // Same cancel path as the map listings task: once the task is
	                            // cancelled, this call only tidies up.
	                            onPostExecute(null);
	                        }
	                    }
			}); 
		}
		
	    @Override
	    protected void onPostExecute(JSAGeoBounds result) {
			// The superclass handles the result first, then the dialog and listener are dealt with
			// here.
			super.onPostExecute(result);
			
			if (mSearchingDialog != null) mSearchingDialog.dismiss();
	    	
	        if (mGeocodeSearchTask != null && !mGeocodeSearchTask.isCancelled()) {
	        	
	        	// Null bounds means the geocode found no match; otherwise the map moves to the
	        	// geocoded bounds.
	        	if (result == null) {
	        		// the geocode didn't find a result
	        		Toast.makeText(getActivity(), getString(R.string.no_search_results_found), Toast.LENGTH_LONG).show();
	        	} else {
	        		if (mFragmentListener != null) {
	        			mFragmentListener.moveToBounds(result);
	        		}
	        	}
	        }
	        
	        // Cleared in every case, including after the cancel path.
	        mGeocodeSearchTask = null;
	        mSearchingDialog = null;
	    }
		
	}
	
}
