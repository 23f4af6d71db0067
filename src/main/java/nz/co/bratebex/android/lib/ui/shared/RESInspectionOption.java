/*
 * Renders one inspection category of a property listing as a row with a section title, a rating
 * icon, and counts of notes and photos for that category. Title, category id and analytics name
 * come from XML attributes or setters. Each setter, and attachment to the window, calls updateView
 * to redraw. updateView inflates the inner layout on first use, but only once layout parameters
 * exist, then caches the child views and reads the counts and rating from the listing keyed by the
 * category id. Details carries a category's rating, notes and photos and finds the tip text for a
 * section; Config bundles the three category values.
 */
package nz.co.bratebex.android.lib.ui.shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESInspectionOption extends LinearLayout {

	@Deprecated
	public static final int RATING_NO_RATING = -1;

	@Deprecated
	public static final int RATING_POOR = 0;

	@Deprecated
	public static final int RATING_AVERAGE = 1;

	@Deprecated
	public static final int RATING_GOOD = 2;

	private static final int LAYOUT_PADDING_VERTICAL = 16;

	/**
	 * Set only by inflate, so the inner layout is added to this view at most once; it stays false
	 * while the view has no layout parameters.
	 */
	private boolean mInflated;

	private TextView mPhotoCountTextView;

	private TextView mNoteCountTextView;

	private TextView mSectionTextView;

	private ImageView mRatingImageView;

	private RESListing.MyPropertyListing mListing;

	private String mCategoryTitle;

	private int mCategoryId;

	private String mAnalyticsSection;

	public RESInspectionOption(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before the background is set; the code-only constructor skips them,
		// leaving title and analytics null and the category id 0 until setters run.
		initialiseAttributes(attrs);
		initialiseLayout();
	}

	public RESInspectionOption(Context context) {
		super(context);
		initialiseLayout();
	}

	private void initialiseAttributes(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RESInspectionOption);
		mCategoryTitle = ta.getString(R.styleable.RESInspectionOption_section);
		// Falls back to category id 1 when the XML omits sectionId.
		mCategoryId = ta.getInt(R.styleable.RESInspectionOption_sectionId, 1);
		mAnalyticsSection = ta.getString(R.styleable.RESInspectionOption_analytics);
		// Returns the TypedArray to the framework, so no reads from ta may follow.
		ta.recycle();
	}

	private void initialiseLayout() {
		setBackgroundResource(R.drawable.bg_row);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// By now the view normally has layout parameters, so a redraw that found none during
		// earlier setter calls gets another chance to inflate here.
		updateView();
	}

	public void setCategoryTitle(String section) {
		mCategoryTitle = section;
		updateView();
	}

	public String getCategoryTitle() {
		return mCategoryTitle;
	}

	public void setCategoryId(int sectionId) {
		mCategoryId = sectionId;
		updateView();
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public void setAnalyticsSection(String section) {
		mAnalyticsSection = section;
		updateView();
	}

	public String getAnalyticsSection() {
		return mAnalyticsSection;
	}

	public void setListing(RESListing.MyPropertyListing listing) {
		mListing = listing;
		updateView();
	}

	private void updateView() {
		// If inflate finds no layout parameters, mInflated stays false and the block below is
		// skipped, so nothing is drawn until a later call succeeds.
		if (!mInflated) {
			inflate();
		}

		if (mInflated) {
			// Child views are looked up once and kept, since they only exist after inflation.
			if (mRatingImageView == null) {
				mRatingImageView = (ImageView) findViewById(R.id.rating_imageview);
			}
			if (mSectionTextView == null) {
				mSectionTextView = (TextView) findViewById(R.id.inspection_section_textview);
			}
			if (mNoteCountTextView == null) {
				mNoteCountTextView = (TextView) findViewById(R.id.notes_count_textview);
			}
			if (mPhotoCountTextView == null) {
				mPhotoCountTextView = (TextView) findViewById(R.id.photos_count_textview);
			}

			mRatingImageView.setImageResource(getRatingImageResource(mListing));

			mSectionTextView.setText(mCategoryTitle);

			// A null listing shows zero notes; otherwise the count is the size of the comments
			// list for mCategoryId.
			int noteCount = (mListing != null ? mListing.getComments(mCategoryId)
					.size() : 0);
			mNoteCountTextView.setText(Integer.toString(noteCount));

			int photoCount = (mListing != null ? mListing.getPhotos(mCategoryId)
					.size() : 0);
			mPhotoCountTextView.setText(Integer.toString(photoCount));
		}
	}

	private int getRatingImageResource(RESListing.MyPropertyListing listing) {

		System.out.println("listing:" + listing);
		// A null listing and a null rating for this category both fall back to RATING_POOR.
		Integer temp = (listing != null ? listing.getRating(mCategoryId) : null);
		int rating = (temp != null) ? temp.intValue() : RESInspectionOption.RATING_POOR;
		int result = R.drawable.ic_inspection_rating;

		switch (rating) {
			// Any value not matched below, such as RATING_NO_RATING (-1), shares the RATING_POOR
			// drawable.
			default :
			case RESInspectionOption.RATING_POOR : {
				result = R.drawable.ic_inspection_rating;
				break;
			}

			case RESInspectionOption.RATING_AVERAGE : {
				result = R.drawable.ic_inspection_good;
				break;
			}

			case RESInspectionOption.RATING_GOOD : {
				result = R.drawable.ic_inspection_average;
				break;
			}

			case 3 : {
				result = R.drawable.ic_inspection_poor;
				break;
			}
		}

		return result;
	}

	protected void inflate() {
		// Inflation needs layout parameters because the row height is written into them below;
		// without them this does nothing.
		if ((getLayoutParams() != null) && (getContext() != null)) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.inspection_option_internals, this);

			// Scale layout to 75%
			double height = JSADimensionUtil.getListPreferredItemHeight(getContext());
			// Row height is three quarters of the theme's list item height, e.g. 64 px gives 48
			// px.
			getLayoutParams().height = (int) (height * 0.75);
			// The constant is passed as raw pixels for the left and right padding, with no density
			// scaling.
			this.setPadding(RESInspectionOption.LAYOUT_PADDING_VERTICAL, 0,
					RESInspectionOption.LAYOUT_PADDING_VERTICAL, 0);

			// Asks for a new layout so the changed height takes effect.
			requestLayout();
			mInflated = true;
		}
	}

	public static class Details {
		/**
		 * A new Details has no rating and empty, modifiable note and photo lists.
		 */
		public int mRating = RESInspectionOption.RATING_NO_RATING;
		public List<String> mNotes = new ArrayList<String>();
		public List<String> mPhotos = new ArrayList<String>();

		public Details() {
		}

		/**
		 * Loads the raw tip resource chosen for the section and parses it as HTML; returns null
		 * when the resource read gives no stream.
		 */
		public static CharSequence tip(Context context, String section) {
			ByteArrayOutputStream baos = JSAResourceUtil.getRawResource(context,
					getTipRawResource(context, section));
			return (baos == null ? null : Html.fromHtml(baos.toString()));
		}

		public static int getTipRawResource(Context context, String section) {
			// Matches the section against the localized category names in order and returns the
			// matching raw resource id, or 0 when none match.
			return JSAObjectUtil.equals(section, context.getString(R.string.overall))
					? R.raw.tips_overall
					: JSAObjectUtil.equals(section, context.getString(R.string.living))
							? R.raw.tips_living
							: JSAObjectUtil.equals(section,
									context.getString(R.string.kitchen_dining))
									? R.raw.tips_kitchen
									: JSAObjectUtil.equals(section,
											context.getString(R.string.bedrooms))
											? R.raw.tips_bedrooms
											: JSAObjectUtil.equals(section,
													context.getString(R.string.bathrooms))
													? R.raw.tips_bathrooms
													: JSAObjectUtil.equals(section,
															context.getString(R.string.garage))
															? R.raw.tips_garage
															: JSAObjectUtil.equals(section,
																	context.getString(R.string.outdoors))
																	? R.raw.tips_outdoors
																	: 0;
		}
	}

	/**
	 * Carries the same three values the view takes through setCategoryId, setCategoryTitle and
	 * setAnalyticsSection.
	 */
	public static class Config {
		public int mCategoryId;
		public String mCategoryTitle;
		public String mCategoryAnalytics;

		public Config(int categoryId, String categoryTitle, String categoryAnalytics) {
			mCategoryId = categoryId;
			mCategoryTitle = categoryTitle;
			mCategoryAnalytics = categoryAnalytics;
		}
	}
}
