/*
 * Plugs two concrete fragment classes into the my-property activity base, one for the my-property
 * list and one for recent listings. It also switches on the open-home tab by returning true.
 */
package nz.co.bratebex.android.ui;

import android.support.v4.app.Fragment;

import nz.co.bratebex.android.lib.ui.RESMyPropertyFragmentActivityBase;
import nz.co.bratebex.android.ui.myproperty.RESMyPropertyListFragment;
import nz.co.bratebex.android.ui.myproperty.RESRecentListingsListFragment;

public class RESMyPropertyFragmentActivity extends RESMyPropertyFragmentActivityBase
{

  @Override
  protected Class<? extends Fragment> getMyPropertyFragmentClass()
  {
    return RESMyPropertyListFragment.class;
  }

  @Override
  protected Class<? extends Fragment> getRecentListingsFragmentClass()
  {
    return RESRecentListingsListFragment.class;
  }

  @Override
  protected boolean includeOpenHomeTab()
  {
    return true;
  }
}
