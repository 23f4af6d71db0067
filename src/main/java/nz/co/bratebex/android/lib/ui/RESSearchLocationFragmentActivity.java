/*
 * Hosts a location-search fragment declared in the layout and hands the bounds the user picks back
 * to the launching activity. onCreate registers itself as the fragment's listener. When the
 * fragment calls moveToBounds, the bounds go into a result intent and the activity closes.
 */
package nz.co.bratebex.android.lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.ui.searchlocation.RESSearchLocationFragment;

public final class RESSearchLocationFragmentActivity extends JSASherlockFragmentActivity
        implements RESSearchLocationFragment.FragmentListener {

    /**
     * Extra for the bounds parameter
     */
    public static final String ACTIVITY_RESULT_EXTRA_BOUNDS = "bounds";

    /**
     * Simple positive result
     */
    public static final int ACTIVITY_RESULT_SUCCESS = 1;

    /*
     *
     * life cycle
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_location_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment comes from the layout, so search_location_layout must declare it with id
        // location_fragment; findFragmentById also returns the restored instance after recreation.
        final RESSearchLocationFragment mainFrag = (RESSearchLocationFragment) getSupportFragmentManager().findFragmentById(R.id.location_fragment);
        mainFrag.setFragmentListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }

    @Override
    public void moveToBounds(JSAGeoBounds query) {
        // found a move, set the result
        final Intent resultIntent = new Intent();
        // The bounds go back under ACTIVITY_RESULT_EXTRA_BOUNDS with result code
        // ACTIVITY_RESULT_SUCCESS, which is 1 (Activity.RESULT_FIRST_USER) and not RESULT_OK, so
        // the caller must check for that constant.
        resultIntent.putExtra(RESSearchLocationFragmentActivity.ACTIVITY_RESULT_EXTRA_BOUNDS, query);

        // set the result and kill the activity
        setResult(ACTIVITY_RESULT_SUCCESS, resultIntent);
        // Finishing straight after setResult delivers the bounds; leaving by Back or Up instead
        // gives the caller the default cancelled result with no bounds.
        finish();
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
