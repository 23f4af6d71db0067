/*
 * Binds each branch contact to a row with a name, an optional title, an optional linked phone
 * number and a photo loaded through the shared image loader. RowWrapper looks up the row's child
 * views once per row view. When a row is recycled, its image load is cancelled, so a late image
 * cannot land on a row that now shows another contact.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;

/**
 * An array adapter for {@link RESWestpacResource.Contact}.
 */
public final class RESWestpacContactArrayAdapter extends JSACustomArrayAdapter<RESWestpacResource.Contact, RESWestpacContactArrayAdapter.RowWrapper>
{
	// Public Constructors
	//----------------------------------

	public RESWestpacContactArrayAdapter(Context context, List<RESWestpacResource.Contact> contacts)
	{
		super(RowWrapper.class, context, R.layout.westpac_branch_list_row, contacts);
	}


	// Overridden Methods
	//----------------------------------

	/**
	 * Updates the row by including images and links
	 */
	@Override
	protected void updateRow(RowWrapper row, RESWestpacResource.Contact contact)
	{
		row.mNameTextView.setText(contact.name);
		// Title and phone views are hidden when their value is null and get text only when it is
		// present, so a reused row never shows the previous contact's title or number.
		row.mTitleTextView.setVisibility((contact.title != null) ? View.VISIBLE : View.GONE);
		if (contact.title != null)
		{
			row.mTitleTextView.setText(contact.title);
		}
		row.mPhoneTextView.setVisibility((contact.phone == null) ? View.GONE : View.VISIBLE);
		if (contact.phone != null)
		{
			row.mPhoneTextView.setText(contact.phone);
		}
		// Linking runs after the text is set, so the current number is the one made tappable.
		Linkify.addLinks(row.mPhoneTextView, Linkify.PHONE_NUMBERS);

		RESApplicationBase.getImageLoader().loadWestpacContactImage(row.mImageView, contact.image);
	}

	@Override
	protected void onRowRecycled(RowWrapper wrapper)
	{
		super.onRowRecycled(wrapper);

		// Runs after the base cleanup and stops a pending contact photo from loading into a view
		// that is about to be rebound.
		RESApplicationBase.getImageLoader().unloadTarget(wrapper.mImageView);
	}


	// Inner Classes
	//----------------------------------

	public static class RowWrapper extends JSACustomRowWrapper
	{
		// Private Member Data
		//----------------------------------	

		private TextView mNameTextView;
		private TextView mTitleTextView;
		private TextView mPhoneTextView;
		private ImageView mImageView;


		// Public Constructors
		//----------------------------------

		public RowWrapper(View row)
		{
			super(row);

			this.mNameTextView = (TextView) row.findViewById(R.id.name_textview);
			this.mTitleTextView = (TextView) row.findViewById(R.id.title_textview);
			this.mPhoneTextView = (TextView) row.findViewById(R.id.phone_textview);
			this.mImageView = (ImageView) row.findViewById(R.id.imageview);
		}
	}
}
