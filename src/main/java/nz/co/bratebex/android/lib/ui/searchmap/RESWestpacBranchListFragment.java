/*
 * Shows one branch: its name, a weekend-opening marker and a linked phone number above a list of
 * the branch's contacts. Views and the contact adapter are created in onActivityCreated, and
 * setBranch may be called before or after that. Both paths end in updateView, which writes the
 * header only once the views exist and the fragment is added. Contacts from a branch set before
 * the adapter exists are read from the stored branch when the adapter is built.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;

public final class RESWestpacBranchListFragment extends ListFragment
{
	// Private Member Data
	//----------------------------------	

	private TextView mBranchTextView;
	private TextView mBranchPhoneTextView;
	private ImageView mOpenWeekendsImageView;
	private RESWestpacContactArrayAdapter mListAdapter;

	private RESWestpacResource.Branch mBranch;

	/**
	 * Set only after the views are looked up in onActivityCreated; updateView depends on it so it
	 * never writes to null view fields.
	 */
	private boolean mViewsInitialised;


	// Constructors
	//----------------------------------

	public RESWestpacBranchListFragment()
	{
		super();
	}


	// Overridden Fragment Methods
	//----------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return (inflater.inflate(R.layout.westpac_branch_list_fragment, container, false));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Retaining the instance keeps mBranch across configuration changes, so the rebuilt views
		// are filled from it below.
		super.setRetainInstance(true);

		this.mBranchTextView = ((TextView) this.getView().findViewById(R.id.branch_textview));
		this.mBranchPhoneTextView = ((TextView) this.getView().findViewById(R.id.branch_phone_textview));
		this.mOpenWeekendsImageView = ((ImageView) this.getView().findViewById(R.id.open_weekends_imageview));

		// Set up the List Adapter
		List<RESWestpacResource.Contact> contacts = (this.mBranch != null) ? this.mBranch.contacts : null;
		this.mListAdapter = new RESWestpacContactArrayAdapter(this.getActivity(), contacts);
		// Registers the adapter to be told when rows move to the scrap heap.
		this.getListView().setRecyclerListener(this.mListAdapter);
		this.setListAdapter(this.mListAdapter);

		// Apply any branch that was set before the views existed
		this.mViewsInitialised = true;
		this.updateView();
	}


	// Public Instance Methods
	//----------------------------------

	/**
	 * Indicates to the fragment that the details for a Westpac branch has been loaded.
	 */
	public void setBranch(RESWestpacResource.Branch branch)
	{
		this.mBranch = branch;
		
		// The adapter is null before onActivityCreated, so contacts are not added here;
		// onActivityCreated reads them from mBranch instead.
		if (this.mListAdapter != null)
		{
			this.mListAdapter.clear();
		}

		// Add contacts to the listadapter
		if (this.mListAdapter != null)
		{
			this.mListAdapter.addAllSupport((branch.contacts));
		}

		// Track screen view
		RESApplicationBase.getAnalyticsTracker().trackPageView(String.format(RESConstantsBase.PAGE_WESTPAC_BRANCH, this.mBranch.name));

		this.updateView();
	}

	private void updateView()
	{
		if (this.mBranch != null && (this.mViewsInitialised) && this.isAdded())
		{
			this.mBranchTextView.setText(this.mBranch.name);
			this.mOpenWeekendsImageView.setVisibility((this.mBranch.open_weekends) ? View.VISIBLE : View.GONE);
			this.mBranchPhoneTextView.setVisibility((this.mBranch.contact_phone == null) ? View.GONE : View.VISIBLE);
			if (this.mBranch.contact_phone != null)
			{
				this.mBranchPhoneTextView.setText(this.mBranch.contact_phone);
			}
			// Linking runs after the text is set, so the current number is the one made tappable.
			Linkify.addLinks(this.mBranchPhoneTextView, Linkify.PHONE_NUMBERS);
		}
	}
}
