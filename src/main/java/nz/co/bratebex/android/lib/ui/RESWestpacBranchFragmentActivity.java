/*
 * Shows one branch, passed in through the intent, in a list fragment, with the action bar's Up
 * button closing the screen. Callers fill the intent with putBundle before starting the activity,
 * and onCreate reads the same BRANCH extra back and hands it to the fragment from the layout.
 */
package nz.co.bratebex.android.lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.ui.searchmap.RESWestpacBranchListFragment;

public final class RESWestpacBranchFragmentActivity extends JSASherlockFragmentActivity {
  public static final String BRANCH = "branch";

  /**
   * Stores the branch as a Serializable extra under BRANCH, matching the getSerializableExtra cast
   * in onCreate.
   */
  public static void putBundle(Intent intent, RESWestpacResource.Branch branch) {
    intent.putExtra(BRANCH, branch);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.westpac_branch_layout);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The fragment is declared in the layout set just above, so setContentView must run before
    // this lookup.
    RESWestpacBranchListFragment fragment =
      (RESWestpacBranchListFragment) getSupportFragmentManager().findFragmentById(R.id.westpac_branch_fragment);
    fragment.setBranch((RESWestpacResource.Branch) getIntent().getSerializableExtra(BRANCH));
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (RESApplicationBase.isDebugging()) {
      JSALogUtil.currentMethod();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Up only finishes, so it returns to whichever screen started this one rather than to a fixed
    // parent.
    case android.R.id.home:
      // The Up button closes this activity.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
