/*
 * Shows and edits one inspection category of a property listing: a four-way rating, up to ten text
 * notes and up to ten photos. The host supplies the listing, category id, analytics section and a
 * FragmentListener, and each setter stores its value and refreshes the screen once the views are
 * wired in onActivityCreated. Each rating, note and photo change follows the same order: change
 * the MyPropertyListing in memory, start UpdateMyPropertyDetailsIntentService with the same
 * values, then call updateDetails to rebuild the note and photo adapters and updateView to refresh
 * selection and visibility. Taking a photo and showing the gallery are handed to the host through
 * FragmentListener.
 */
package nz.co.bratebex.android.lib.ui.property;

import static nz.co.bratebex.android.lib.core.RESConstantsBase.PAGE_LISTING_INSPECTION_NOTE;
import static nz.co.bratebex.android.lib.util.RESAnalyticsUtil.buildPageViewUrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAArrayUtil.MapFunction;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSADialog.DialogEvent;
import nz.co.meldavia.android.widget.dialog.JSATextInputDialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyComment;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyPhoto;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil.UpdateMyPropertyDetailsIntentService;

public final class RESPropertyInspectionOptionFragment extends Fragment {
    /**
     * Compared with the default display width in updateView; when the display is narrower than
     * this, the rating images use FIT_XY instead of FIT_CENTER.
     */
    private static final int TOTAL_IMAGE_WIDTH = 590;

    /**
     * Per-category caps checked before adding: with 9 notes one more can be added, but with 10 the
     * add button does nothing and shows no message.
     */
    private static final int MAX_NOTES = 10;
    private static final int MAX_PHOTOS = 10;
    /**
     * Line limit given to the multi-line note dialogs for both adding and editing.
     */
    private static final int MAX_NOTE_LINES = 10;

    /**
     * Section appended to the inspection page-view URL; while it is null, onStart tracks nothing.
     */
    private String mAnalyticsSection;

    //UI
    private ImageView mGoodRatingImageView;
    private ImageView mAverageRatingImageView;
    private ImageView mPoorRatingImageView;
    private ImageView mNoRatingImageView;
    private Button mAddNoteButton;
    private ListView mNotesListView;
    private Button mAddPhotoButton;
    private GridView mPhotosGridView;
    /**
     * Set by the host through setFragmentListener; while it is null, photo taking and the gallery
     * are skipped without notice.
     */
    private FragmentListener mFragmentListener;

    //Var's
    private int mCategoryId;
    /**
     * Held by reference and changed in place by every rating, note and photo action, so any other
     * holder of the same object sees the changes.
     */
    private MyPropertyListing mListing;
    /**
     * Set only once onActivityCreated has looked up every view; updateDetails and updateView
     * return early until then, so setters called earlier only store their values.
     */
    private boolean mViewsInitialised;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.property_inspection_option_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance, and with it the listing, category, analytics section and listener,
        // across activity re-creation such as rotation.
        setRetainInstance(true);

        // grab all of the UI elements
        mGoodRatingImageView = (ImageView) getView().findViewById(R.id.good_rating_imageview);
        mAverageRatingImageView = (ImageView) getView().findViewById(R.id.average_rating_imageview);
        mPoorRatingImageView = (ImageView) getView().findViewById(R.id.poor_rating_imageview);
        mNoRatingImageView = (ImageView) getView().findViewById(R.id.no_rating_imageview);
        mAddNoteButton = (Button) getView().findViewById(R.id.add_note_button);
        mAddPhotoButton = (Button) getView().findViewById(R.id.add_photo_button);
        mNotesListView = (ListView) getView().findViewById(R.id.notes_listview);
        mPhotosGridView = (GridView) getView().findViewById(R.id.photos_gridview);

        // set up the rating image buttons (1 = good, 2 = average, 3 = poor, 0 = none)
        initialiseRatingImageView(mGoodRatingImageView, 1);
        initialiseRatingImageView(mAverageRatingImageView, 2);
        initialiseRatingImageView(mPoorRatingImageView, 3);
        initialiseRatingImageView(mNoRatingImageView, 0);

        // set up the add note button
        mAddNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddNoteClick();
            }
        });

        // A plain tap on a note opens the same edit/delete menu as a long press; the boolean
        // result is ignored here.
        mNotesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNoteLongClick(position);
            }
        });

        // Returning true from onNoteLongClick consumes the long press, so the tap listener does
        // not also fire.
        mNotesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onNoteLongClick(position);
            }
        });

        // set up the add photo button
        mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddPhotoClick();
            }
        });

        mPhotosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhotoClick(position);
            }
        });

        // A tap opens the gallery, while a long press offers deletion of that photo.
        mPhotosGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onPhotoLongClick(position);
            }
        });

        // Must be set before these two calls, as both return early while the flag is false; they
        // apply any listing or category set before the views existed.
        mViewsInitialised = true;
        updateDetails();
        updateView();
    }

    /**
     * Each rating view writes its fixed rating for the current category, e.g. tapping the poor
     * image stores 3 and the no-rating image stores 0; taps before a listing is set are ignored.
     */
    private void initialiseRatingImageView(View imageView, final int rating) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListing != null) {
                    //Update local data
                    mListing.setRating(rating, mCategoryId);

                    //Update server
                    UpdateMyPropertyDetailsIntentService.startServiceSetRating(getActivity(), mListing.listing_id, mCategoryId, rating);
                    // Only the selection changes here; notes and photos are not affected by a
                    // rating, so the adapters are not rebuilt.
                    updateView();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Does nothing until the views are initialised and a listing is set, which is the case on
        // the first attach.
        updateView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A page view is only tracked once setAnalytics has supplied a section.
        if (mAnalyticsSection != null) {
            RESApplicationBase.getAnalyticsTracker().trackPageView(buildPageViewUrl(RESConstantsBase.PAGE_LISTING_INSPECTION, mAnalyticsSection));
        }
    }

    /**
     * Refreshes the visible state from mListing without rebuilding adapters; callers may call it
     * at any time, since it returns early until the views exist, the fragment is attached and a
     * listing is set.
     */
    public void updateView() {
        if (mViewsInitialised && isAdded() && mListing != null) {
            //Ensure rating images are shown correctly
            Integer rating = mListing.getRating(mCategoryId);
            // A category that was never rated returns null and is shown as no rating, selecting
            // only the fourth image.
            if (rating == null) {
                rating = 0;
            }

            mGoodRatingImageView.setSelected(rating == 1);
            mAverageRatingImageView.setSelected(rating == 2);
            mPoorRatingImageView.setSelected(rating == 3);
            mNoRatingImageView.setSelected(rating == 0);

            //Update rating image scale type
            boolean isTablet = TOTAL_IMAGE_WIDTH > JSADimensionUtil.getDefaultDisplayWidth(getActivity());

            mGoodRatingImageView.setScaleType(isTablet ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
            mAverageRatingImageView.setScaleType(isTablet ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
            mPoorRatingImageView.setScaleType(isTablet ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
            mNoRatingImageView.setScaleType(isTablet ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);

            //Show correct number of notes
            if (mNotesListView.getAdapter() != null) {
                ((ArrayAdapter<?>) mNotesListView.getAdapter()).notifyDataSetChanged();
            }
            // Each list is hidden entirely when the category has no entries, e.g. zero comments
            // sets the notes list to GONE.
            mNotesListView.setVisibility(mListing.getComments(mCategoryId).size() == 0 ? View.GONE : View.VISIBLE);

            //Show correct number of photos
            if (mPhotosGridView.getAdapter() != null) {
                ((ArrayAdapter<?>) mPhotosGridView.getAdapter()).notifyDataSetChanged();
            }
            mPhotosGridView.setVisibility(mListing.getPhotos(mCategoryId).size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Rejects null and ignores a listing whose listing_id matches the current one, so setting the
     * same listing again neither replaces the object nor rebuilds the adapters.
     */
    public void setListing(MyPropertyListing listing) {
        if (listing == null) {
            throw new IllegalArgumentException();
        }

        if (mListing == null || mListing.listing_id != listing.listing_id) {
            mListing = listing;
            updateDetails();
            updateView();
        }
    }

    /**
     * Unlike setListing, this refreshes even when the id is unchanged; it may be called before or
     * after setListing, since both refresh once views exist.
     */
    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
        updateDetails();
        updateView();
    }

    public void setAnalytics(String analytics) {
        mAnalyticsSection = analytics;
    }

    /**
     * Rebuilds both adapters from the current category, notes as a list of comment text and photos
     * as a list of file_url strings, so each data change replaces the adapters rather than editing
     * them.
     */
    private void updateDetails() {
        if (mListing != null && mViewsInitialised) {
            List<String> comments = JSAArrayUtil.map(mListing.getComments(mCategoryId),
                    new MapFunction<MyPropertyComment, String>() {
                        @Override
                        public String map(MyPropertyComment item) {
                            return item.comment;
                        }
                    });

            mNotesListView.setAdapter(new RESPropertyInspectionNotesArrayAdapter(getActivity(), comments));

            List<String> photos = JSAArrayUtil.map(mListing.getPhotos(mCategoryId),
                    new MapFunction<MyPropertyPhoto, String>() {
                        @Override
                        public String map(MyPropertyPhoto item) {
                            return item.file_url;
                        }
                    });

            mPhotosGridView.setAdapter(new RESPropertyInspectionPhotosArrayAdapter(getActivity(), photos));
        }
    }

    private void onAddNoteClick() {
        if (mListing != null && mListing.getComments(mCategoryId).size() < MAX_NOTES) {
            //Update analytics
            RESApplicationBase.getAnalyticsTracker().trackPageView(PAGE_LISTING_INSPECTION_NOTE);

            //Display dialog for user to enter a note
            final int inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
            // Kept final so the button handler below can read the entered text.
            final JSATextInputDialog dialog = JSATextInputDialog.create(getActivity(), getString(R.string.add_note));
            dialog.setSingleLine(false)
                    .setMaxLines(MAX_NOTE_LINES)
                    .setInputType(inputType);

            dialog.addButtonClickHandler(new JSAOnEventListener<JSADialog.DialogEvent>() {
                @Override
                public void onEvent(DialogEvent event) {
                    // Any button dismisses the dialog; only the "ok" type with the fragment still
                    // attached saves the note, so cancelling drops the text.
                    event.getDialog().dismiss();

                    //Update analytics
                    RESApplicationBase.getAnalyticsTracker().trackPageView(buildPageViewUrl(RESConstantsBase.PAGE_LISTING_INSPECTION, mAnalyticsSection));

                    // The local list is changed first and the server is then sent the same text;
                    // later edit and delete calls refer to notes by their index in this category.
                    if (event.getType().equals("ok") && isAdded()) {
                        //Update local data
                        mListing.addComment(dialog.getText(), mCategoryId);

                        //Update server
                        UpdateMyPropertyDetailsIntentService.startServiceAddComment(getActivity(), mListing.listing_id, mCategoryId, dialog.getText());

                        updateDetails();
                        updateView();
                    }
                }
            });

            //Show dialog
            dialog.show();
        }
    }

    /**
     * Shows an edit/delete menu for the note at index and returns true when it was shown; without
     * a listing or with an index past the end it returns false and shows nothing.
     */
    private boolean onNoteLongClick(final int index) {
        boolean result = false;
        if (mListing != null && index < mListing.getComments(mCategoryId).size()) {
            result = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //Build options list
            String[] items = new String[2];
            items[0] = getString(R.string.edit_note);
            items[1] = getString(R.string.delete_note);
            // -1 preselects nothing; a choice acts at once, with position 0 editing the note and
            // any other position deleting it.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    if (option == 0) {
                        onEditNoteClick(index);
                    } else {
                        onDeleteNoteClick(index);
                    }

                    //Dismiss dialog
                    dialog.dismiss();
                }
            });

            //Add cancel button
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            //Show options in alert
            builder.show();
        }
        return result;
    }

    private void onEditNoteClick(final int index) {
        // Checks the index again, as the notes may have changed while the menu was open.
        if (mListing != null && index < mListing.getComments(mCategoryId).size()) {
            //Display dialog for user to enter a note
            final int inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
            final JSATextInputDialog dialog = JSATextInputDialog.create(getActivity(), getString(R.string.edit_note));
            // Prefills the dialog with the existing note so the user edits it rather than retyping
            // it.
            dialog.setText(mListing.getComments(mCategoryId).get(index).comment)
                    .setSingleLine(false)
                    .setMaxLines(MAX_NOTE_LINES)
                    .setInputType(inputType);

            dialog.addButtonClickHandler(new JSAOnEventListener<JSADialog.DialogEvent>() {
                @Override
                public void onEvent(DialogEvent event) {
                    event.getDialog().dismiss();

                    // Replaces the note at the captured index locally and on the server; cancel
                    // leaves both unchanged.
                    if (event.getType().equals("ok") && isAdded()) {
                        //Update local data
                        mListing.updateComment(index, dialog.getText(), mCategoryId);

                        //Update server
                        UpdateMyPropertyDetailsIntentService.startServiceUpdateComment(getActivity(), mListing.listing_id, mCategoryId, index, dialog.getText());

                        updateDetails();
                        updateView();
                    }
                }
            });

            //Show dialog
            dialog.show();
        }
    }

    /**
     * Removes the note at index locally, then on the server by the same index, then rebuilds the
     * adapters so positions match the shorter list; nothing happens when the fragment is detached.
     */
    private void onDeleteNoteClick(int index) {
        if (isAdded()) {
            //Update local data
            mListing.deleteComment(index, mCategoryId);

            //Update server
            UpdateMyPropertyDetailsIntentService.startServiceDeleteComment(getActivity(), mListing.listing_id, mCategoryId, index);
            updateDetails();
            updateView();
        }
    }

    /**
     * Only asks the host to take a photo; the photo is recorded later when the host calls
     * onPhotoAdded.
     */
    private void onAddPhotoClick() {
        if (mListing != null && mListing.getPhotos(mCategoryId).size() < MAX_PHOTOS) {
            //Raise event to take a photo
            if (mFragmentListener != null) {
                mFragmentListener.takePhoto();
            }
        }
    }

    /**
     * Called by the host once a photo exists: the filename is stored on the category, sent to the
     * server and then shown in the grid; ignored when the fragment is detached.
     */
    public void onPhotoAdded(String filename) {
        if (isAdded()) {
            //Update local data
            mListing.addPhoto(filename, mCategoryId);

            //Update server
            UpdateMyPropertyDetailsIntentService.startServiceAddPhoto(getActivity(), mListing.listing_id, mCategoryId, filename);

            updateDetails();
            updateView();
        }
    }

    /**
     * Passes every photo URL of the category and the tapped position so the host's gallery can
     * open at that photo.
     */
    private void onPhotoClick(int index) {
        if (mListing != null) {
            List<String> photos = JSAArrayUtil.map(mListing.getPhotos(mCategoryId), new MapFunction<MyPropertyPhoto, String>() {
                @Override
                public String map(MyPropertyPhoto item) {
                    return item.file_url;
                }
            });
            if (mFragmentListener != null) {
                mFragmentListener.showPhotoGallery(photos, index);
            }
        }
    }

    /**
     * Offers a single delete option for the photo at index and returns true when shown; without a
     * listing or with an out-of-range index it returns false.
     */
    private boolean onPhotoLongClick(final int index) {
        boolean result = false;
        if (mListing != null && index < mListing.getPhotos(mCategoryId).size()) {
            result = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //Build options list
            String[] items = new String[1];
            items[0] = getString(R.string.delete_photo);

            // Choosing the only item dismisses the dialog first, then, if still attached, deletes
            // the photo by index locally and on the server and rebuilds the grid.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    //Dismiss dialog
                    dialog.dismiss();

                    //Delete photo if fragment added to activity
                    if (isAdded()) {
                        //Update local data
                        mListing.deletePhoto(index, mCategoryId);

                        //Update server
                        UpdateMyPropertyDetailsIntentService.startServiceDeletePhoto(getActivity(), mListing.listing_id, mCategoryId, index);

                        updateDetails();
                        updateView();
                    }
                }
            });

            //Add cancel button
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            //Show options in alert
            builder.show();
        }
        return result;
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * Callbacks to the host; this fragment calls takePhoto when adding a photo and
     * showPhotoGallery when a photo is tapped.
     */
    public interface FragmentListener {
        public void takePhoto();
        public void showTip(String title, CharSequence message);
        public void showPhotoGallery(List<String> photos, int selectedIndex);
    }
}
