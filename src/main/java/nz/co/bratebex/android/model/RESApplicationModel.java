/*
 * Supplies the app-specific settings that the shared model base reads: the listing type ids, the
 * ad section string for each screen and listing type, the activity class for each string code, the
 * inspection categories and the analytics tracking id. Listing type 1 is treated as for sale
 * throughout, and every other id counts as rental, so type 5 from getListingTypeIds takes the
 * rental branch of each method. The inspection list is built once, when the class loads, and the
 * same list instance is returned for every listing type.
 */
package nz.co.bratebex.android.model;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.R;
import nz.co.bratebex.android.core.RESApplication;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption;
import nz.co.bratebex.android.ui.RESMyPropertyFragmentActivity;
import nz.co.bratebex.android.ui.RESPropertyFragmentActivity;
import nz.co.bratebex.android.ui.RESSearchMapActivity;

public class RESApplicationModel extends RESApplicationModelBase
{
  private static final long serialVersionUID = -613513753840907841L;

  /**
   * Built during static initialisation, so the static application context must already be set when
   * this class first loads, since getString is called on it directly. Each entry pairs an id from
   * 1 to 7 with a localised label and a lowercase hyphenated key.
   */
  private static final List<RESInspectionOption.Config> INSPECTION_OPTIONS = JSAArrayUtil.toArrayList(new RESInspectionOption.Config[] {
      new RESInspectionOption.Config(1, RESApplicationBase.getContext().getString(R.string.overall), "overall"),
      new RESInspectionOption.Config(2, RESApplicationBase.getContext().getString(R.string.living), "living"),
      new RESInspectionOption.Config(3, RESApplicationBase.getContext().getString(R.string.kitchen_dining), "kitchen-dining"),
      new RESInspectionOption.Config(4, RESApplicationBase.getContext().getString(R.string.bedrooms), "bedrooms"),
      new RESInspectionOption.Config(5, RESApplicationBase.getContext().getString(R.string.bathrooms), "bathrooms"),
      new RESInspectionOption.Config(6, RESApplicationBase.getContext().getString(R.string.garage), "garage"),
      new RESInspectionOption.Config(7, RESApplicationBase.getContext().getString(R.string.outdoors), "outdoors")});

  public RESApplicationModel(final Context context)
  {
    super(context);
  }

  @Override
  public int[] getListingTypeIds()
  {
    return new int[] { 1, 5};
  }

  @Override
  protected String getAdhubSection(final int listingTypeId, final String screen)
  {
    // A null screen is rejected up front so the equals calls below cannot fail. Any unrecognised
    // screen name falls back to the same default section as "default".
    if (screen == null) throw new IllegalArgumentException();

    // For example, screen "map" with id 1 yields the FORSALE map-view section and with id 5 the
    // RENTAL one. The mortgage, my_property, open_homes and recent_properties screens return one
    // fixed section whatever the id.
    final boolean isForSale = listingTypeId == 1;

    if (screen.equals("default"))
      return "REALESTATE.DEFAULT.ANDROIDAPP";
    else if (screen.equals("home"))
      return isForSale ? "FORSALE.HOME.ANDROIDAPP" : "RENTAL.HOME.ANDROIDAPP";
    else if (screen.equals("mortgage"))
      return "FORSALE.CALCULATOR.ANDROIDAPP";
    else if (screen.equals("map"))
      return isForSale ? "FORSALE.MAPVIEW.ANDROIDAPP" : "RENTAL.MAPVIEW.ANDROIDAPP";
    else if (screen.equals("listing_details"))
      return isForSale ? "FORSALE.LISTING.ANDROIDAPP" : "RENTAL.LISTING.ANDROIDAPP";
    else if (screen.equals("my_property"))
      return "PROPERTY.PROPERTY.ANDROIDAPP";
    else if (screen.equals("open_homes"))
      return "PROPERTY.OPENHOMES.ANDROIDAPP";
    else if (screen.equals("recent_properties"))
      return "PROPERTY.RECENTS.ANDROIDAPP";
    else
      return "REALESTATE.DEFAULT.ANDROIDAPP";
  }

  @Override
  protected String getListingTypeTitle(final int listingTypeId)
  {
    return getContext().getString(listingTypeId == 1 ? R.string.for_sale : R.string.rentals);
  }

  @Override
  public Class<? extends Activity> getActivityIntentClass(final String classCode)
  {
    // Maps a string code to one of three activity classes in this package. Both null and any
    // unrecognised code throw IllegalArgumentException instead of returning null, so a caller
    // always gets either a class or an exception.
    if (classCode == null) throw new IllegalArgumentException();

    Class<? extends Activity> cls;

    if (classCode.equals("search_map_activity"))
      cls = RESSearchMapActivity.class;
    else
    if (classCode.equals("property_fragment_activity"))
      cls = RESPropertyFragmentActivity.class;
    else
    if (classCode.equals("my_property_fragment_activity"))
      cls = RESMyPropertyFragmentActivity.class;
    else
      throw new IllegalArgumentException();

    return cls;
  }

  @Override
  public String getAdhubFormatUrl()
  {
    return "http://ads.adhub.co.nz/adhub/hserver/SITE=REALESTATE/AREA=%s/SIZE=%s/POS=POS1/RANDOM=%s/VIEWID=%s";
  }

  @Override
  public List<RESInspectionOption.Config> getInspectionOptions(final int listingTypeId)
  {
    // The listing type is ignored, so for-sale and rental listings get the same seven categories.
    return INSPECTION_OPTIONS;
  }

  @Override
  public int getMyPropertyChannel()
  {
    return 1;
  }

  @Override
  public String getGoogleAnalyticsTrackingCode()
  {
    // The application's debugging flag decides which of the two tracking ids is reported.
    return RESApplication.isDebugging() ?
        "YOUR_DEBUG_TRACKING_ID" :
        "YOUR_RELEASE_TRACKING_ID";
  }
}
