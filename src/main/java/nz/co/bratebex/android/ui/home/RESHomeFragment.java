/*
 * Fills in the shared home screen base with resources that depend on the listing type. It picks
 * the for-sale image, texts and footer colour for id 1 and the rental ones for every other id.
 */
package nz.co.bratebex.android.ui.home;

import nz.co.bratebex.android.R;
import nz.co.bratebex.android.lib.ui.home.RESHomeFragmentBase;

public final class RESHomeFragment extends RESHomeFragmentBase
{
  @Override
  protected int getDefaultImageResource(int listingTypeId)
  {
    return (listingTypeId == 1) ? R.drawable.img_homepage_default_for_sale :
        R.drawable.img_homepage_default_rent;
  }

  @Override
  protected CharSequence getDiscoverText(int listingTypeId)
  {
    return (listingTypeId == 1) ? getString(R.string.discover_for_sale) :
        getString(R.string.discover_for_rent);
  }

  @Override
  protected CharSequence getHeaderText(int listingTypeId)
  {
    return (listingTypeId == 1) ? getString(R.string._caps_properties_for_sale) :
        getString(R.string._caps_properties_for_rent);
  }

  @Override
  protected int getFooterColor(int listingTypeId)
  {
    // Returns a colour resource id rather than a resolved colour value.
    return (listingTypeId == 1) ? R.color.blue : R.color.txt_red;
  }

  @Override
  protected int getMyPropertyImageResource(int listingTypeId)
  {
    return R.drawable.ic_home_white_24dp;
  }

  @Override
  protected int getPropertyTypeImageResource(int listingTypeId)
  {
    // The property-type shortcut points to the opposite listing type. The for-sale home shows a
    // key icon with the rentals label, and the rental home shows a gavel icon with the for-sale
    // label.
    return (listingTypeId == 1) ? R.drawable.ic_vpn_key_white_24dp : R.drawable.ic_gavel_white_24dp;
  }

  @Override
  protected CharSequence getPropertyTypeText(int listingTypeId)
  {
    return (listingTypeId == 1) ? getString(R.string.rentals) : getString(R.string.for_sale);
  }

  @Override
  protected boolean retrieveListingDrivingDirections()
  {
    // Directions are requested only when an initial listing exists and has at least one open home.
    // The null checks short-circuit before size() is reached.
    return mInitialListing != null && mInitialListing.open_homes != null && mInitialListing.open_homes.size() != 0;
  }

  @Override
  protected String getActionBarTitle(final int listingTypeId)
  {
    return getString(listingTypeId == 1 ? R.string.for_sale : R.string.rentals);
  }
}
