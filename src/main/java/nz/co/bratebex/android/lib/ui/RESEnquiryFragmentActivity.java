/*
 * Hosts the enquiry fragment declared in the layout for one listing passed in the launching
 * intent, and registers itself as that fragment's listener. The activity closes when the fragment
 * reports a send or when the up button is pressed. The action bar title becomes the listing's
 * address when one can be built.
 */
package nz.co.bratebex.android.lib.ui;

import android.os.Bundle;
import android.view.MenuItem;

import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.ui.enquiry.RESEnquiryFragment;

/**
 * Fragment activity containing {@link RESEnquiryFragment}.
 */
public final class RESEnquiryFragmentActivity extends JSASherlockFragmentActivity implements RESEnquiryFragment.FragmentListener {
    /**
     * Callers put a serializable RESListing.FullListing under this key; onCreate casts it, so a
     * value of another type throws ClassCastException.
     */
    public static final String EXTRA_LISTING = "listing";

    // MEMBERS -----------

    private RESEnquiryFragment mEnquiryFragment;

    // INITIALISATION ------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enquiry_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry an extras bundle; a bundle without this entry gives a
        // null listing, which is still handed to the fragment.
        RESListing.FullListing listing = (RESListing.FullListing) getIntent().getExtras().getSerializable(EXTRA_LISTING);

        // The fragment comes from enquiry_layout, so it is only found after setContentView has
        // run.
        mEnquiryFragment = (RESEnquiryFragment) getSupportFragmentManager().findFragmentById(R.id.enquiry_fragment);
        mEnquiryFragment.setFragmentListener(this);
        mEnquiryFragment.setListing(listing);

        // With no listing or no address, the action bar keeps the title it already had.
        final String address = listing != null ? listing.getAddress(1, ", ") : null;

        if (address != null) {
            getSupportActionBar().setTitle(address);
        }
    }

    // LIFECYCLE --------

    @Override
    protected void onResume() {
        super.onResume();

        if (RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    // PUBLICS ------------

    @Override
    public void onSendPressed() {
        // Sending the enquiry ends this screen and returns to whatever activity launched it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The up arrow enabled in onCreate closes this activity instead of navigating to a parent
        // screen.
        case android.R.id.home: {
                finish();
                break;
            }
        default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }
}
