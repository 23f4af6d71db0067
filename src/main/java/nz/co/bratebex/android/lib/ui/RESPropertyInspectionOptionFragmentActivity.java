/*
 * Hosts the inspection-option fragment declared in its layout for one listing category, and acts
 * as that fragment's listener for tips, photo capture and the photo gallery. onCreate reads the
 * listing id, category id, category title and analytics string from the extras that putBundle
 * filled, and hands them to the fragment. It also gives the fragment either the cached listing or
 * a new one built from the id. Taking a photo stores a generated filename and launches the camera
 * to write into the inspection images folder; onActivityResult then passes that name to the
 * fragment once the file has content. The activity registers with the application model for
 * property-change events in onCreate and unregisters in onDestroy.
 */
package nz.co.bratebex.android.lib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.ui.property.RESPropertyInspectionOptionFragment;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption;

/**
 * Subclass of {@link JSASherlockFragmentActivity} to host
 * {@link RESPropertyInspectionOptionFragment}.
 * 
 * @see RESPropertyInspectionOptionFragment
 */
public class RESPropertyInspectionOptionFragmentActivity extends JSASherlockFragmentActivity implements RESPropertyInspectionOptionFragment.FragmentListener, JSAOnEventListener<JSAPropertyChangeEvent> {
	// ---------------------------------------------------------------------------------------------
	// BASE EXTRA KEYS
	private static final String EXTRA_LISTING_ID = "listing_id";
	private static final String EXTRA_CATEGORY_ID = "category_id";
	private static final String EXTRA_CATEGORY_TITLE = "category_title";
	private static final String EXTRA_ANALYTICS = "analytics";
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// INSTANCE STATE
	private static final String INSTANCE_STATE_LAST_PHOTO_FILENAME = "lastPhotoFilename";
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// ONACTIVITYRESULT REQUESTS
	private static final int ACTIVITY_RESULT_TAKE_PHOTO = 0;
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// STATIC METHODS
	public static void putBundle(Intent intent, int listingId, int categoryId, String categoryTitle, String analytics) {
		// Fills the extras that onCreate reads back, so both sides must use the same key
		// constants; a missing listing or category id reads back as 0.
		intent.putExtra(EXTRA_LISTING_ID, listingId);
		intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
		intent.putExtra(EXTRA_CATEGORY_TITLE, categoryTitle);
		intent.putExtra(EXTRA_ANALYTICS, analytics);
	}
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// FIELDS
	private RESPropertyInspectionOptionFragment mPropertyInspectionOptionFragment;
	/**
	 * Taken from the intent with 0 as the default, and used both to look up the cached listing and
	 * to build a fallback one.
	 */
	private int mListingId;
	private int mCategoryId;
	private String mCategoryTitle;

	/**
	 * Name of the file the camera was last asked to write, relative to the inspection images
	 * folder. It stays null until takePhoto runs, and it is kept across recreation through the
	 * instance state so that onActivityResult can still find the photo.
	 */
	private String mLastPhotoFilename;
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// BASE METHODS
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_inspection_option_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// extract info
		mListingId = getIntent().getIntExtra(EXTRA_LISTING_ID, 0);
		mCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);
		mCategoryTitle = getIntent().getStringExtra(EXTRA_CATEGORY_TITLE);

		// initialise the fragment
		mPropertyInspectionOptionFragment = (RESPropertyInspectionOptionFragment) getSupportFragmentManager().findFragmentById(R.id.property_inspection_option_fragment);
		// The fragment is declared in the layout, so it can only be found after setContentView
		// above has run.
		mPropertyInspectionOptionFragment.setFragmentListener(this);
		mPropertyInspectionOptionFragment.setCategoryId(mCategoryId);
		mPropertyInspectionOptionFragment.setAnalytics(getIntent().getStringExtra(EXTRA_ANALYTICS));

		// initialise the listing
		RESListing.MyPropertyListing myPropertyListing = RESApplicationBase.getApplicationModelBase().getCachedMyPropertyListing(mListingId);
		// A listing missing from the model cache is replaced by a new one built from the id alone,
		// so setListing never receives null; onEvent applies the same fallback.
		if (myPropertyListing == null) {
			myPropertyListing = new RESListing.MyPropertyListing(mListingId);
		}
		mPropertyInspectionOptionFragment.setListing(myPropertyListing);

		// set actionbar title
		getSupportActionBar().setTitle(mCategoryTitle);

		// register for the event handlers
		RESApplicationBase.getApplicationModelBase().registerListener(this);

		// initialise the image picked filename if it exists
		if (savedInstanceState != null) {
			// The activity may be destroyed and recreated while the camera app is in front;
			// restoring the name here lets the later onActivityResult rebuild the photo path.
			mLastPhotoFilename = savedInstanceState.getString(INSTANCE_STATE_LAST_PHOTO_FILENAME);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (RESApplicationBase.isDebugging()) {
			JSALogUtil.currentMethod();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate; a null name is stored as is and restores as null.
		outState.putString(INSTANCE_STATE_LAST_PHOTO_FILENAME, mLastPhotoFilename);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RESApplicationBase.getApplicationModelBase().unregisterListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ACTIVITY_RESULT_TAKE_PHOTO:
				// No photo was requested by this instance, so there is no file to look for.
				if (mLastPhotoFilename == null)
					return;

				// trigger the photo added handler
				File imageFile = new File(RESApplicationBase.getInspectionImagesFolder(), mLastPhotoFilename);
				// The result code is not checked. A photo counts as added only when a non-empty
				// file exists at the requested path, so a cancelled capture that wrote nothing
				// adds no photo.
				if (imageFile.exists() && imageFile.length() != 0) {
					mPropertyInspectionOptionFragment.onPhotoAdded(mLastPhotoFilename);
				}

				break;
		}
	}
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// OPTIONMENU RESOURCES
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create the menu's
		getMenuInflater().inflate(R.menu.inspection_option_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		// only enable menu item if there are tips for it
		MenuItem menuTip = menu.findItem(R.id.tips);
		// The tip is looked up by category title, and the item shows only for a non-null,
		// non-empty tip; an empty string, for example, hides it.
		CharSequence tip = RESInspectionOption.Details.tip(getApplicationContext(), mCategoryTitle);
		if (menuTip != null) {
			menuTip.setVisible(tip != null && tip.length() != 0);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.tips) {
			// showTip repeats the emptiness check, so this branch shows nothing when no tip
			// exists.
			showTip(mCategoryTitle, RESInspectionOption.Details.tip(getApplicationContext(), mCategoryTitle));
		} else if (item.getItemId() == android.R.id.home) {
			// Up navigation is handled by finishing, which returns to whichever activity started
			// this one.
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// FRAGMENTLISTENER RESOURCES
	@Override
	public void showTip(String title, CharSequence tip) {
		// Reached both from the menu and from the fragment; a null or empty tip produces no
		// dialog.
		if (tip != null && tip.length() != 0) {
			JSATextDialog.create(this, title, tip).show();
		}
	}

	@Override
	public void takePhoto() {
		// track the photo page view
		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_INSPECTION_ADD_PHOTO);

		// initialise the imagefilename and camera intent
		mLastPhotoFilename = new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".jpg";
		// The name formats the current local time as two-digit year, month, day, 24-hour hour,
		// minute and second, giving twelve digits plus ".jpg". It is kept in the field before the
		// camera starts because onActivityResult rebuilds the path from it.
		Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to this file in the inspection
		// images folder, which is the same path onActivityResult checks.
		takePhotoIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(RESApplicationBase.getInspectionImagesFolder(), mLastPhotoFilename)));
		startActivityForResult(takePhotoIntent, ACTIVITY_RESULT_TAKE_PHOTO);
	}

	@Override
	public void showPhotoGallery(List<String> images, int position) {
		// open the gallery at the given image
		Intent photoGalleryIntent = new Intent(getApplicationContext(), RESPropertyInspectionImagesActivity.class);
		// The gallery receives the fragment's image list, the position to open at and the category
		// title.
		RESPropertyInspectionImagesActivity.putBundle(photoGalleryIntent, images, position, mCategoryTitle);
		startActivity(photoGalleryIntent);
	}
	// ---------------------------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// EVENTLISTENER HANDLER METHODS
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		if (event.equals("cachedMyPropertyListing") && mPropertyInspectionOptionFragment != null) {
			// Re-reads the cached listing with the same fallback as onCreate and hands it to the
			// fragment, so the fragment reflects the latest model data.
			RESListing.MyPropertyListing myPropertyListing = RESApplicationBase.getApplicationModelBase().getCachedMyPropertyListing(mListingId);
			if (myPropertyListing == null) {
				myPropertyListing = new RESListing.MyPropertyListing(mListingId);
			}
			mPropertyInspectionOptionFragment.setListing(myPropertyListing);
		}
	}
	// ---------------------------------------------------------------------------------------------
}
