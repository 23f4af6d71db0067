/*
 * Hosts one search fragment and passes its requests on. Callers build the launch intent with an
 * optional location slug. onCreate either passes that slug into a new fragment or reattaches to
 * the restored one. The fragment's callbacks then open the map, property or listings screens, or
 * show a price or floor-area range dialog. When a range dialog closes, onDialogEvent uses the
 * dialog id to send the chosen range back to the fragment.
 */
package nz.co.bratebex.android.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase;
import nz.co.bratebex.android.lib.ui.search.RESSearchFragment;

public final class RESSearchFragmentActivity extends JSASherlockFragmentActivity
        implements RESSearchFragment.FragmentListener, JSADialog.DialogFragmentEventListener {

    /**
     * Dialog ids that tell onDialogEvent which range dialog closed; the show methods pass the
     * literal values 1 and 2, which equal these.
     */
    private static final int FRAGMENT_DIALOG_ID_PRICE = 1;
    private static final int FRAGMENT_DIALOG_ID_FLOOR_AREA = 2;

    /**
     * Intent extra carrying the location slug; when it is absent, onCreate builds the fragment
     * without a location.
     */
    private static final String EXTRA_LOCATION = "extra_location";

    /**
     * Set in every onCreate, either to a new fragment or to the restored one, and given this
     * activity as its listener.
     */
    private RESSearchFragment mSearchFragment;


    /*
     *
     * static methods
     *
     */

    public static Intent getStartActivityIntent(Activity activity, String newSearchLocation) {
        // The slug may be null; onCreate then reads back null and uses the plain fragment
        // constructor instead of newInstance.
        Intent intent = new Intent(activity, RESSearchFragmentActivity.class);
        intent.putExtra(EXTRA_LOCATION, newSearchLocation);
        return intent;
    }

    public static void startActivity(Activity activity, String newSearchLocation) {
        Intent intent = RESSearchFragmentActivity.getStartActivityIntent(activity, newSearchLocation);
        activity.startActivity(intent);
    }

    /*
     *
     * life cycle
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String locationSlug = null;
        if (getIntent() != null) {
            locationSlug = getIntent().getStringExtra(EXTRA_LOCATION);
        }

        // create the fragment on first launch, otherwise look up the existing one
        if (savedInstanceState == null) {

            // Creation happens only on first launch, because after recreation the fragment manager
            // restores the fragment itself and adding another would put a second copy in the
            // content view.
            if (locationSlug != null) {
                mSearchFragment = RESSearchFragment.newInstance(locationSlug);
            } else {
                mSearchFragment = new RESSearchFragment();
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, mSearchFragment, RESSearchFragment.TAG)
                    .commit();

        } else {
            // This lookup depends on the fragment having been added under TAG on first launch; it
            // returns the instance the fragment manager restored.
            mSearchFragment = (RESSearchFragment) getSupportFragmentManager()
                    .findFragmentByTag(RESSearchFragment.TAG);
        }

        // Done on every creation, so the fragment reports to the current activity instance,
        // including after recreation.
        mSearchFragment.setFragmentListener(this);

        RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
        // The string resource is a format pattern whose placeholder takes the current listing type
        // title from the shared application model.
        getSupportActionBar()
                .setTitle(String.format(this.getString(R.string.search_for_property_agreement_type),
                        model.getCurrentListingTypeTitle()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the current method only when the application reports debugging is on.
        if (RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    /*
     *
     * specific override methods
     *
     */

    @Override
    public void showMapView(JSAGeoBounds query) {
        RESSearchMapActivityBase.startActivity(this, query);
    }

    @Override
    public void showListing(int listingId) {
        RESPropertyFragmentActivityBase.startActivity(this, listingId);
    }

    @Override
    public void showListings(RESListingResource.ListingsRequest listingsRequest, RESListingResource.ListingsResult listingsResult) {
        RESSearchMapActivityBase.startActivity(this, listingsRequest, listingsResult);
    }

    @Override
    public void onUpdatePrice(List<JSATuple<String, String>> fromOptions, List<JSATuple<String, String>> toOptions, int overrideFrom, int overrideTo) {
        RESRefineOptionsBase.RangeDialogFragment fragment =
                RESRefineOptionsBase.RangeDialogFragment.create(this, R.string.price, fromOptions, toOptions, overrideFrom, overrideTo);
        // onDialogEvent later receives this id; 1 equals FRAGMENT_DIALOG_ID_PRICE, so the chosen
        // range goes to onPriceUpdated.
        fragment.setId(1);
        fragment.show(this);
    }

    @Override
    public void onUpdateFloorArea(List<JSATuple<String, String>> fromOptions, List<JSATuple<String, String>> toOptions, int overrideFrom, int overrideTo) {
        RESRefineOptionsBase.RangeDialogFragment fragment =
                RESRefineOptionsBase.RangeDialogFragment.create(this, R.string.floor_area, fromOptions, toOptions, overrideFrom, overrideTo);
        // 2 is not the price id, so onDialogEvent sends this dialog's result to
        // onFloorAreaUpdated.
        fragment.setId(2);
        fragment.show(this);
    }

    @Override
    public void onDialogEvent(int dialogId, Serializable extraData, JSADialog.DialogEvent dialogEvent) {
        // A cancelled dialog changes nothing, and the null check drops events when no fragment is
        // set.
        if (dialogEvent.getType().equals("cancel") || mSearchFragment == null) {
            return;
        }

        // Both dialogs are built by RangeDialogFragment.create, so the dialog is cast to the
        // shared range type before it is handed on.
        RESRefineOptionsBase.RangeDialog data = (RESRefineOptionsBase.RangeDialog) dialogEvent.getDialog();

        // Any id other than the price id is treated as floor area.
        if (dialogId == FRAGMENT_DIALOG_ID_PRICE) {
            mSearchFragment.onPriceUpdated(data);
        } else {
            mSearchFragment.onFloorAreaUpdated(data);
        }
    }



    /*
     *
     * menu
     *
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int menuItemId = item.getItemId();
        switch (menuItemId) {

            // Up in the action bar only finishes, returning to whatever screen launched this one.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
