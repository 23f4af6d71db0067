/*
 * Tells the shared property activity base to show the affordability tab only for listing type 1.
 */
package nz.co.bratebex.android.ui;

import nz.co.bratebex.android.lib.ui.RESPropertyFragmentActivityBase;

public final class RESPropertyFragmentActivity extends RESPropertyFragmentActivityBase
{
  @Override
  protected boolean showAffordabilityTab(final int listingTypeId)
  {
    return listingTypeId == 1;
  }
}
