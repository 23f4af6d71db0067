package nz.co.bratebex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.ui.RESHomeFragmentActivity;
import nz.co.bratebex.android.lib.ui.RESPropertyFragmentActivityBase;
import nz.co.bratebex.android.lib.ui.RESSearchFragmentActivity;
import nz.co.bratebex.android.lib.ui.RESSearchMapActivityBase;
import nz.co.bratebex.android.lib.ui.RESStartActivityBase;
import nz.co.bratebex.android.lib.util.RESMapUtil;

public class RESStartActivity extends RESStartActivityBase
{
  @Override
  protected TaskStackBuilder resolveStackFromUri(Uri uri)
  {
    TaskStackBuilder builder = TaskStackBuilder//
        .create(getApplicationContext());

    final Intent homeIntent = RESHomeFragmentActivity.getStartActivityIntent(this);

    if (uri == null)
    {
      // has no special uri so add the home fragment activity
      builder = builder.addNextIntent(homeIntent);
    }
    else
    {

      if (!"reapp".equalsIgnoreCase(uri.getScheme()))
      {
        // invalid scheme for this app, add the home fragment activity
        builder = builder.addNextIntent(homeIntent);
      }
      else
      {
        final String host = uri.getHost();

        if ("listing".equalsIgnoreCase(host))
        {
          // we're being requested to display a listing

          // determine the listing id from the path
          List<String> pathSegments = uri.getPathSegments();
          if (JSAArrayUtil.isEmpty(pathSegments))
          {
            // no listing id specified, go to the home screen
            builder = builder.addNextIntent(homeIntent);
          }
          else
          {
            try
            {
              // first path segment is the listing id
              final int listingId = Integer.parseInt(pathSegments.get(0));
              // add the property intent
              builder.addNextIntent(RESPropertyFragmentActivityBase.getStartActivityIntent(this, listingId));
            }
            catch (NumberFormatException e)
            {
              // invalid listing id, go to the home screen
              builder = builder.addNextIntent(homeIntent);
            }
          }
        }
        else if ("map".equalsIgnoreCase(host))
        {
          final String latParam = uri.getQueryParameter("lat");
          final String lngParam = uri.getQueryParameter("lng");
          final String addrParam = uri.getQueryParameter("address");

          if (!TextUtils.isEmpty(latParam) && !TextUtils.isEmpty(lngParam))
          {
            builder = buildMapLocationStack(this, builder, homeIntent, latParam, lngParam);
          }
          else if (!TextUtils.isEmpty(addrParam))
          {
            buildMapAddressStack(this, builder, addrParam);
          }
          else
          {
            // no location or address specified, go to the home screen
            builder = builder.addNextIntent(homeIntent);
          }

        }
        else
        {
          // unrecognised host, go to the home screen
          builder = builder.addNextIntent(homeIntent);
        }
      }
    }

    return builder;
  }

  /**
   * Callers must pass non-empty strings: parseDouble throws NullPointerException on null, which
   * the catch below would not handle.
   */
  private static TaskStackBuilder buildMapLocationStack(final Activity activity, TaskStackBuilder builder,
      final Intent homeIntent, final String latParam, final String lngParam)
  {

    try
    {
      final double lat = Double.parseDouble(latParam);
      final double lng = Double.parseDouble(lngParam);

      // zoom level 17 around the given location
      final JSAGeoBounds bounds = RESMapUtil.getDeviceBounds(new LatLng(lat, lng), 17);

      builder.addNextIntent(RESSearchMapActivityBase.getStartActivityIntentBounds(activity, bounds, false));
    }
    catch (NumberFormatException e)
    {
      // invalid lat lng, go to the home screen
      builder = builder.addNextIntent(homeIntent);
    }

    return builder;
  }

  /**
   * Hands the raw address text to the search screen; no geocoding happens here.
   */
  private static TaskStackBuilder buildMapAddressStack(final Activity activity, TaskStackBuilder builder, String addrParam)
  {

    builder.addNextIntent(RESSearchFragmentActivity.getStartActivityIntent(activity, addrParam));

    return builder;

  }
}
