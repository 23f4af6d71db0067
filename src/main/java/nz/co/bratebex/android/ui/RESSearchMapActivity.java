/*
 * Titles the search map's action bar "for sale" when the listing type is 1 and "rentals" for any
 * other id.
 */
package nz.co.bratebex.android.ui;

import nz.co.bratebex.android.R;
import nz.co.bratebex.android.lib.ui.RESSearchMapActivityBase;

public final class RESSearchMapActivity extends RESSearchMapActivityBase
{
  @Override
  protected String getActionBarTitle(final int listingTypeId)
  {
    return listingTypeId == 1 ? getString(R.string.for_sale) : getString(R.string.rentals);
  }
}
