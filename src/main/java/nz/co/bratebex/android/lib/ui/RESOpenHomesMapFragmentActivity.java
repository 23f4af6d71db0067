/*
 * Shows a set of open homes on a Google map, launched with a list of open-home/listing pairs and a
 * date carried as intent extras. onCreate titles the action bar with the date, wires the ad
 * banner, then builds the map. Pairs without a longitude are dropped, and each remaining listing
 * becomes a single-listing cluster handed to a marker bag, with the camera fitted to the points.
 * The activity listens to the shared application model so that ad-image and map-appearance changes
 * redraw the banner or switch the map type, and it stops listening in onDestroy. Marker-bag
 * callbacks open a listing's detail screen or send its address to the Maps app for directions.
 */
package nz.co.bratebex.android.lib.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAArrayUtil.FilterFunction;
import nz.co.meldavia.android.util.JSAArrayUtil.MapFunction;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.BasicListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.ListingCluster;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil.DownloadAdImageIntentService;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase.MapAppearance;
import nz.co.bratebex.android.lib.ui.searchmap.RESMapInfoWindowAdapter;
import nz.co.bratebex.android.lib.ui.searchmap.RESMapMarkerBag.BagListener;
import nz.co.bratebex.android.lib.ui.searchmap.RESOpenHomeMapMarkerBag;
import nz.co.bratebex.android.lib.util.RESListingUtil;
import nz.co.bratebex.android.lib.util.RESMapUtil;

public final class RESOpenHomesMapFragmentActivity extends JSASherlockFragmentActivity
    implements JSAOnEventListener<JSAPropertyChangeEvent>, BagListener, OnInfoWindowClickListener {

  /**
   * Extra keys written by startActivity and read back in onCreate and initialiseMapView.
   */
  private static final String EXTRA_OPEN_HOMES = "open_homes";
  private static final String EXTRA_DATE = "date";
  
  /**
   * Throws IllegalArgumentException for a null activity or list; a null date is passed through
   * unchanged.
   */
  public static void startActivity(Activity activity,
      List<JSATuple<OpenHome, FullListing>> openHomes, Date date) {
    if (activity == null || openHomes == null) {
      throw new IllegalArgumentException();
    }

    Intent intent = new Intent(activity, RESOpenHomesMapFragmentActivity.class);
    // Intent extras need a Serializable, so a list that isn't one is copied into an ArrayList; its
    // elements still have to serialize when the intent is parcelled.
    intent.putExtra(EXTRA_OPEN_HOMES, openHomes instanceof Serializable ? 
        (Serializable) openHomes : new ArrayList<JSATuple<OpenHome, FullListing>>(openHomes));
    intent.putExtra(EXTRA_DATE, date);
    activity.startActivity(intent);
  }

  /* 
   * UI
   */
  private ImageView mAdvertisementImageView;
  private View mMapAppearanceMapButton;
  private View mMapAppearanceHybridButton;
  /**
   * Set only at the end of onCreate; until then updateView does nothing, so it never reads the
   * buttons or mMap before they are assigned.
   */
  private boolean mViewsInitialised;

  /* 
   * State
   */
  private GoogleMap mMap;
  /**
   * Built in initialiseMapView from mMap, with this activity as its listener for showListing,
   * showDirections and showListings.
   */
  private RESOpenHomeMapMarkerBag mMapMarkerBag;
  
  /* 
   * Lifecycle
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.open_homes_map);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    // Assumes the activity was started through startActivity above; otherwise getExtras may be
    // null.
    Date date = (Date) getIntent().getExtras().getSerializable(EXTRA_DATE);
    getSupportActionBar().setTitle(RESListingUtil.getOpenHomeDateText(date));

    // Cache common views
    mMapAppearanceMapButton = findViewById(R.id.map_appearance_map_button);
    mMapAppearanceHybridButton = findViewById(R.id.map_appearance_hybrid_button);

    // Advertisement
    mAdvertisementImageView = (ImageView) findViewById(R.id.ad_imageview);
    mAdvertisementImageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onAdvertisementImageClick();
      }
    });
    // Either shows a cached ad or starts its download; an "adImage" event later calls this again.
    updateAdvertisementImage();

    // Open homes map
    initialiseMapView();
    
    // Event listener
    RESApplicationBase.getApplicationModelBase().registerListener(this);

    // Update views now that everything is initialised
    mViewsInitialised = true;
    // Applies the current map appearance once, now that the flag lets updateView run.
    updateView();
  }

  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Runs on every onStart, so returning from a listing screen records another page view.
    RESApplicationBase.getAnalyticsTracker().trackPageView(
        RESConstantsBase.PAGE_MY_PROPERTY_OPEN_HOMES_MAP);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pairs with registerListener in onCreate so the model stops calling back into a destroyed
    // activity.
    RESApplicationBase.getApplicationModelBase().unregisterListener(this);
  }

  /* 
   * Internal
   */
  private void initialiseMap() {
    // The map is fetched only on the first call; later calls keep the existing mMap.
    if (mMap == null) {
      mMap =
          ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment))
              .getMap();
    }
  }

  private void initialiseMapView() {
    initialiseMap();

    // Reads back the list stored by startActivity.
    @SuppressWarnings("unchecked")
    List<JSATuple<OpenHome, FullListing>> openHomes = 
        (List<JSATuple<OpenHome, FullListing>>) getIntent().getExtras().getSerializable(EXTRA_OPEN_HOMES);
    
    // ignore listings without locations
    openHomes = JSAArrayUtil.filter(openHomes, new FilterFunction<JSATuple<OpenHome, FullListing>>() {
      @Override
      public boolean filter(JSATuple<OpenHome, FullListing> item) {
        return item.getB().getLongitude() != null;
      }
    });
    
    // The OpenHome halves, in the same order as the filtered pairs.
    List<OpenHome> items = JSAArrayUtil.map(openHomes, new MapFunction<JSATuple<OpenHome, FullListing>, OpenHome>() {
      @Override
      public OpenHome map(JSATuple<OpenHome, FullListing> item) {
        return item.getA();
      }
    });
    
    // Needs mMap, so it must follow initialiseMap; it must also precede the info window adapter,
    // which is given this bag.
    mMapMarkerBag = new RESOpenHomeMapMarkerBag(mMap, this, this, items);
    
    // User location with controls
    try {
      // Throws SecurityException without location permission; the UI settings below are applied
      // either way.
      mMap.setMyLocationEnabled(true);
    } catch (SecurityException e) {
      // the map is shown without the my-location layer
    }
    mMap.getUiSettings().setMyLocationButtonEnabled(true);

    mMap.getUiSettings().setZoomControlsEnabled(true);

    // Make a custom infowindow
    mMap.setOnInfoWindowClickListener(this);
    // The adapter is given this bag along with the activity.
    mMap.setInfoWindowAdapter(new RESMapInfoWindowAdapter(this, mMapMarkerBag));

    // Zoom
    List<LatLng> points = JSAArrayUtil.map(openHomes, new MapFunction<JSATuple<OpenHome, FullListing>, LatLng>() {
      @Override
      public LatLng map(JSATuple<OpenHome, FullListing> item) {
        return new LatLng(item.getB().getLatitude(), item.getB().getLongitude());
      }
    });
    
    // Camera choice by point count: zero gives the New Zealand centre and zoom, one gives zoom 16
    // on that point, two or more fit the bounds of all points, e.g. three open homes centre on the
    // middle of their box.
    if (points.size() == 0) {
      // NZ
      setMapToPointZoom(RESConstantsBase.getNewZealandMapCenter(), RESConstantsBase.NZ_MAP_ZOOM);
    } else if (points.size() >= 2) {
      // Bounds
      JSAGeoBounds bounds = new JSAGeoBounds(points);
      setMapToBounds(bounds);
    } else {
      // Street level
      setMapToPointZoom(points.get(0), DEFAULT_SINGLE_LISTING_ZOOM_LEVEL);
    }

    // Toast
    if (points.size() == 0) {
      // Shown whether the list was empty or every listing lacked a longitude.
      Toast.makeText(this, R.string.no_property_addresses_available, Toast.LENGTH_LONG).show();
    }

    // Build open homes listings from the open home listings
    List<ListingCluster> clusters = new ArrayList<ListingCluster>();
    // Each pair becomes its own cluster with listing_count 1, so every marker stands for exactly
    // one listing and showListings has nothing to expand.
    for (JSATuple<OpenHome, FullListing> openHome : openHomes) {
      FullListing listing = openHome.getB();

      // Mutates the listing deserialized from the intent: it is flagged as an open home, and its
      // open_homes is replaced by just this pair's open home.
      listing.open_home = true;  // forcefully add the open home marker
      listing.open_homes = JSAArrayUtil.toArrayList(openHome.getA());
      
      ListingCluster cluster = new ListingCluster();

      cluster.listing_count = 1;
      cluster.location = listing.location;
      cluster.listings = JSAArrayUtil.toArrayList(listing);
      // Bounds of zero size around the listing's own location, converted to the server bounds
      // format.
      cluster.bounds = RESMapUtil.getServerBoundsList(new JSAGeoBounds(listing.location, 0, 0));

      clusters.add(cluster);
    }

    // Update markers
    mMapMarkerBag.setItems(clusters);

    // Map appearance type
    mMapAppearanceMapButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The click only changes the model; the resulting "mapAppearance" event calls updateView,
        // which updates the buttons and the map type.
        RESApplicationBase.getApplicationModelBase().setMapAppearance(RESApplicationModelBase.MapAppearance.MAP);
      }
    });
    mMapAppearanceHybridButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        RESApplicationBase.getApplicationModelBase().setMapAppearance(RESApplicationModelBase.MapAppearance.HYBRID);
      }
    });
  }

  private void updateView() {
    if (mViewsInitialised) {

      // Map appearance
      MapAppearance mapAppearance = RESApplicationBase.getApplicationModelBase().getMapAppearance();

      // Only HYBRID gives a hybrid map, and any other value including null gives a normal map. The
      // MAP button is selected only for exactly MAP, so a null value leaves both buttons
      // unselected.
      final boolean isHybridMap =
          JSAObjectUtil.equals(mapAppearance, RESApplicationModelBase.MapAppearance.HYBRID);
      mMapAppearanceMapButton.setSelected(JSAObjectUtil.equals(mapAppearance,
          RESApplicationModelBase.MapAppearance.MAP));
      mMapAppearanceHybridButton.setSelected(isHybridMap);

      int mapType = isHybridMap ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;

      // Skips setMapType when the map already has the wanted type.
      if (mapType != mMap.getMapType()) {
        mMap.setMapType(mapType);
      }
    }
  }

  /**
   * Street-level zoom used when exactly one point is shown.
   */
  private static final int DEFAULT_SINGLE_LISTING_ZOOM_LEVEL = 16;

  private void setMapToBounds(JSAGeoBounds mapBounds) {
    if (mapBounds != null) {
      LatLng center = (LatLng) mapBounds.getCenter();
      // Two levels further out than the bounds call gives, e.g. a computed 12 becomes 10.
      final int zoomLevel = RESMapUtil.getZoomLevelFromBounds(mapBounds) - 2;

      CameraUpdate cameraUpdate =
          CameraUpdateFactory.newLatLngZoom(new LatLng(center.latitude, center.longitude),
              zoomLevel);
      mMap.moveCamera(cameraUpdate);
    }
  }

  /**
   * A null point leaves the camera where it is.
   */
  private void setMapToPointZoom(LatLng point, int zoom) {
    if (point != null) {
      CameraUpdate cameraUpdate =
          CameraUpdateFactory.newLatLngZoom(new LatLng(point.latitude, point.longitude), zoom);
      mMap.moveCamera(cameraUpdate);
    }
  }

  private void updateAdvertisementImage() {
    RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();
    // Ads are looked up under the "map" section.
    final String section = applicationModel.getCurrentAdhubSection("map");
    // The banner shows only when both the image file and its click URL are known.
    final boolean visible =
        applicationModel.getAdImage(section) != null
            && applicationModel.getAdImageUrl(section) != null;
    mAdvertisementImageView.setVisibility(visible ? View.VISIBLE : View.GONE);

    int width = JSADimensionUtil.getDefaultDisplayWidth(this);

    if (visible) {
      Bitmap bitmap =
          BitmapFactory.decodeFile(applicationModel.getAdImage(section).getAbsolutePath());
      // The decoded bitmap is passed to tileBitmapEnds with the display width, and the result is
      // displayed.
      bitmap = JSABitmapUtil.tileBitmapEnds(bitmap, width);

      BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
      mAdvertisementImageView.setImageDrawable(drawable);
    } else {
      // When the ad is not yet available, a download is started; its "adImage" event re-runs this
      // method.
      DownloadAdImageIntentService.startService(getApplicationContext(), section);
    }
  }

  private void onAdvertisementImageClick() {
    RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();
    final String section = applicationModel.getCurrentAdhubSection("map");
    // The section and URL are re-read at click time, so a URL changed since the banner was drawn
    // is the one opened; a null URL makes the click do nothing.
    final String url = applicationModel.getAdImageUrl(section);

    if (url != null) {
      RESListingUtil.openBrowser(this, url);
    }
  }

  /* 
   * Events
   */

  @Override
  public void onEvent(JSAPropertyChangeEvent event) {
    // "adImage" redraws the banner, "userLocation" and "mapAppearance" both re-run updateView, and
    // any other event is ignored.
    if (event.equals("adImage")) {
      updateAdvertisementImage();
    } else if (event.equals("userLocation")) {
      updateView();
    } else if (event.equals("mapAppearance")) {
      updateView();
    }
  }
  
  /* 
   * Map Markers
   */
  
  @Override
  public void showListings(final JSAGeoBounds bounds) {
    // Do nothing because there is only 1 listing at each location
  }

  @Override
  public void showListing(BasicListing listing) {
    // Records the listing id as the event label with a value of 1 before opening its detail
    // screen.
    RESApplicationBase.getAnalyticsTracker().trackEvent(
        "listings_map",
        "listing",
        Integer.toString(listing.id),
        1L);
    
    RESPropertyFragmentActivityBase.startActivity(this, listing.id);
  }

  @Override
  public void showDirections(BasicListing mapMarker) {
    try {
      // The address lines are joined with ", " and URL-encoded as UTF-8 into the daddr query
      // parameter.
      final String encodedAddressString =
        URLEncoder.encode(JSAArrayUtil.join(mapMarker.address.text, ", "), "UTF-8");
   
      final Intent navigate = new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://maps.google.com/maps?daddr=" + encodedAddressString));
   
      final ComponentName componentName = new ComponentName("com.google.android.apps.maps",
         "com.google.android.maps.MapsActivity");
   
      // Pins the intent to the Maps app; if that class can't be started, the exception is caught
      // below and a toast is shown instead.
      navigate.setClassName(componentName.getPackageName(), componentName.getClassName());
      startActivity(navigate);
    } catch (final Exception e) {
      Toast.makeText(this, getString(R.string.error_retrieving_directions),
             Toast.LENGTH_LONG)
         .show();
    }
  }
  
  @Override
  public void onInfoWindowClick(Marker marker) {
    // The bag resolves which listing the clicked marker belongs to.
    mMapMarkerBag.onInfoWindowClick(marker);
  }
  
  /*
   * Menu
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    // The Up button finishes this activity, returning to whichever screen started it.
    case android.R.id.home:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }
}
