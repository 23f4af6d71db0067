/*
 * Shows one listing on a Google map with its marker, alongside an action-bar menu for driving
 * directions and Street View and an advertisement banner. The listing arrives as a serialized
 * extra set by putBundle, and onCreate sets the title from its address, shows or downloads the
 * advertisement, and requests the map asynchronously. When the map is ready, the callback builds
 * the marker bag and starts two Street View lookups whose listener methods fill the panorama flag
 * and the camera angle. It then places a single-listing cluster in the bag and moves the camera.
 * The Street View menu item follows the panorama flag, and the banner is redrawn when the
 * application model reports an adImage change.
 */
package nz.co.bratebex.android.lib.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.URLEncoder;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.searchmap.RESMapInfoWindowAdapter;
import nz.co.bratebex.android.lib.ui.searchmap.RESMapMarkerBag;
import nz.co.bratebex.android.lib.util.RESListingUtil;
import nz.co.bratebex.android.lib.util.RESMapUtil;

/**
 * Subclass of {@link JSASherlockFragmentActivity} to display a map view for a
 * listing.
 */
public final class RESPropertyMapFragmentActivity extends JSASherlockFragmentActivity implements RESMapMarkerBag.BagListener, JSAOnEventListener<JSAPropertyChangeEvent>, JSALocationUtil.OnStreetViewPanoramaListener,
        JSALocationUtil.OnStreetViewCameraAngleListener, GoogleMap.OnInfoWindowClickListener {
    // ---------------------------------------------------------------------------------------------
    // BASE EXTRA KEYS
    private static final String EXTRA_LISTING = "listing";
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // CONSTANTS
    private final static int DEFAULT_USER_LOCATION_ZOOM_LEVEL = 16;
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // FIELDS
    private RESMapMarkerBag mMapMarkerBag;
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // FIELDS
    private RESListing.FullListing mListing;
    /**
     * Clickable banner whose visibility is set by updateAdvertisementImage; a click opens the
     * current advertisement URL.
     */
    private ImageView mAdvertisementImageView;

    /**
     * Set by the panorama lookup callbacks; it stays false until a result arrives, which keeps the
     * Street View item hidden.
     */
    private boolean mHasStreetViewPanorama;
    /**
     * Heading placed in the Street View URI; it is 0 until the angle lookup completes and is reset
     * to 0 if the lookup fails.
     */
    private double mStreetViewCameraAngle;

    /**
     * Null until onMapReady; showListing and setMapToBounds, which move the camera, are only
     * reached from that callback.
     */
    private GoogleMap mMap;
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // STATIC METHODS
    public static void putBundle(Intent intent, RESListing.FullListing listing) {
        // The listing travels as a Serializable extra, which onCreate reads back with
        // getSerializableExtra and casts to FullListing.
        intent.putExtra(EXTRA_LISTING, listing);
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // BASECLASS METHODS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.property_map);

        // register for event change events
        RESApplicationBase.getApplicationModelBase().registerListener(this);

        // show the backbutton on the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // extract the extra bundle
        mListing = (RESListing.FullListing) getIntent().getSerializableExtra(EXTRA_LISTING);

        // initialise the listing title
        String listingHeading = null;
        if (mListing != null) {
            // The title is the listing address built through getAddress(1, ", "); with no listing
            // or a null address, the default action-bar title stays.
            listingHeading = mListing.getAddress(1, ", ");
        }
        if (listingHeading != null) {
            getSupportActionBar().setTitle(listingHeading);
        }

        // initialise the advertisement imageview
        mAdvertisementImageView = (ImageView) findViewById(R.id.ad_imageview);
        mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdvertisementImageClick();
            }
        });
        // Runs once here and again whenever onEvent sees an adImage change, so a banner that
        // becomes available later appears without recreating the activity.
        updateAdvertisementImage();

        initialiseMap();

        // handle all activity result events
        onResume();

    }

    private void initialiseMap() {
        // Once the map has been delivered, this guard stops a further call from requesting it
        // again.
        if (mMap == null) {
            // Try to obtain the map from the Map Fragment.
	        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

	        // getMapAsync delivers the map later on the main thread, so all map setup, including
	        // the marker bag, happens inside this callback.
	        mapFragment.getMapAsync( new OnMapReadyCallback() {
	            @Override
	            public void onMapReady(GoogleMap googleMap) {
	                mMap = googleMap;

	                // store a reference to the mapbag
	                mMapMarkerBag = new RESMapMarkerBag(mMap, RESPropertyMapFragmentActivity.this, RESPropertyMapFragmentActivity.this);
	                mMapMarkerBag.setSelectable(false);

	                if (mListing != null && mListing.location != null) {
	                    // The results of both Street View queries come back through the listener
	                    // methods at the end of this class, which store the flag and the angle.
	                    JSALocationUtil.hasStreetViewPanorama(RESPropertyMapFragmentActivity.this, mListing.getLatitude(), mListing.getLongitude(), RESPropertyMapFragmentActivity.this);
	                }

	                if (mListing != null && mListing.location != null) {
	                    JSALocationUtil.getStreetViewCameraAngle(RESPropertyMapFragmentActivity.this, mListing.getLatitude(), mListing.getLongitude(), RESPropertyMapFragmentActivity.this);
	                }

	                if (mListing != null && mListing.location != null) {
	                    // The listing is wrapped as a one-listing cluster because the marker bag
	                    // takes clusters. The cluster holds a count of 1, the listing's location,
	                    // a list containing only this listing, and bounds built from that location
	                    // and converted with RESMapUtil.getServerBoundsList.
	                    RESMapListingResource.ListingCluster listingCluster = new RESMapListingResource.ListingCluster();
	                    listingCluster.listing_count = 1;
	                    listingCluster.location = mListing.location;
	                    listingCluster.listings = JSAArrayUtil.toArrayList(new RESListing.BasicListing[]{mListing});

	                    // create the bounding box for the current location
	                    JSAGeoBounds bounds = new JSAGeoBounds(mListing.location, 0, 0);
	                    listingCluster.bounds = RESMapUtil.getServerBoundsList(bounds);

	                    mMapMarkerBag.setItems(JSAArrayUtil.toArrayList(new RESMapListingResource.ListingCluster[]{listingCluster}));
	                }
	                else {
	                    // Display a toast to say the property cant be located
	                    Toast.makeText(getApplicationContext(), R.string.property_location_unknown, Toast.LENGTH_LONG).show();
	                }

	                // setMyLocationEnabled throws SecurityException when the app lacks location
	                // permission, so the call is guarded.
	                try {
	                    mMap.setMyLocationEnabled(true);
	                } catch (SecurityException e) {
	                    // the map is shown without the my-location layer
	                }
	                mMap.getUiSettings().setMyLocationButtonEnabled(true);
	                mMap.getUiSettings().setZoomControlsEnabled(true);

	                // Info-window clicks reach onInfoWindowClick, which forwards them to the
	                // marker bag.
	                mMap.setOnInfoWindowClickListener(RESPropertyMapFragmentActivity.this);
	                mMap.setInfoWindowAdapter(new RESMapInfoWindowAdapter(RESPropertyMapFragmentActivity.this, mMapMarkerBag));

	                // Runs last, so the camera moves only after the markers and listeners are in
	                // place; it chooses between the listing and a country-wide view.
	                showListing();
	            }
	        });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister for event change events
        RESApplicationBase.getApplicationModelBase().unregisterListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_MAP);
    }

    // ---------------------------------------------------------------------------------------------

    protected boolean isRouteDisplayed() {
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // MAP ACTIONS
    private void showListing() {
        if (mListing != null && mListing.location != null) {
            // With a location, the camera centres on the listing at a fixed zoom of 16.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mListing.getLatitude(), mListing.getLongitude()), 16);
            mMap.moveCamera(cameraUpdate);
        } else {
            // Without a location, the camera goes to bounds that RESMapUtil.getDeviceBounds
            // computes from the New Zealand map centre and NZ_MAP_ZOOM - 1.
            JSAGeoBounds nzBounds = RESMapUtil.getDeviceBounds(RESConstantsBase.getNewZealandMapCenter(), RESConstantsBase.NZ_MAP_ZOOM - 1);
            setMapToBounds(nzBounds);
        }
    }

    private void setMapToBounds(JSAGeoBounds bounds) {
        // A null bounds leaves the camera where it is.
        if (bounds != null) {
            final LatLng centerLatLng = (LatLng) bounds.getCenter();
	        // The zoom is derived back from the bounds, and the camera is centred on the bounds'
	        // centre.
	        final int zoomLevel = RESMapUtil.getZoomLevelFromBounds(bounds);
	        final double latitude = centerLatLng.latitude;
	        final double longitude = centerLatLng.longitude;

	        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel);
	        mMap.moveCamera(cameraUpdate);
        }
    }
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // OPTIONS MENU RESOURCES
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are inflated into one menu, supplying the directions and Street View
        // items that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.property_menu_directions, menu);
        getMenuInflater().inflate(R.menu.property_menu_streetview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        // toggle the streetview menu item depending on if streetview is
        // available
        MenuItem menuItem = menu.findItem(R.id.streetview);
        if (menuItem != null) {
            // Re-evaluated after onStreetViewPanoramaComplete invalidates the menu, so the item
            // appears only once a panorama has been confirmed.
            menuItem.setVisible(mHasStreetViewPanorama);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the directions, Street View and home items as consumed; any other
        // item goes to the superclass.
        boolean result = true;

        if (item.getItemId() == R.id.get_directions) {
            onGetDirections();
        } else if (item.getItemId() == R.id.streetview) {
            onStreetView();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // OPTIONS MENU ACTIONS
    private void onGetDirections() {
        // Everything sits in one try, so a null listing or address, an encoding failure or a
        // missing maps app all end in the error toast. The address lines are joined and
        // URL-encoded: lines "1 Main St" and "Town" become "1 Main St, Town" and then
        // "1+Main+St%2C+Town" as the daddr destination.
        try {
            // encode the destination address
            String destination = URLEncoder.encode(JSAArrayUtil.join(mListing.address.text, ", "), "UTF-8");

            // start the activity
            final Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + destination));
            // setClassName pins the intent to the Google Maps activity; if that app is not
            // installed, startActivity throws and the toast is shown.
            directionsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(directionsIntent);
        } catch (Exception innerException) {
            Toast.makeText(this, getString(R.string.error_retrieving_directions), Toast.LENGTH_LONG).show();
        }
    }

    private void onStreetView() {
        try {
            // Builds the URI from the coordinates and the stored heading. For example, latitude
            // -41.0, longitude 175.0 and angle 90.0 give
            // "google.streetview:cbll=-41.0,175.0&cbp=1,90.0,,0,0". A null listing or no app for
            // the URI ends in the error toast.
            String uri = "google.streetview:cbll=" + mListing.getLatitude() + "," + mListing.getLongitude() + "&cbp=1," + mStreetViewCameraAngle + ",,0,0";
            Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(streetViewIntent);
        } catch (Exception innerException) {
            Toast.makeText(this, getString(R.string.error_showing_streetview), Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------------------------------------

    // UI UPDATERS
    private void updateAdvertisementImage() {
        RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();

        // check if the advertisement is available
        String adhubSection = applicationModel.getCurrentAdhubSection("listing_details");
        // An advert counts as available only when the model has both the image file and its click
        // URL for the "listing_details" section; a missing URL hides the banner even if the image
        // exists.
        boolean hasAdvertImage = applicationModel.getAdImage(adhubSection) != null && applicationModel.getAdImageUrl(adhubSection) != null;

        // toggle the advertisement imageview visibility
        mAdvertisementImageView.setVisibility(hasAdvertImage ? View.VISIBLE : View.GONE);

        // download the advertisement if it is not already available
        int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(this);

        if (hasAdvertImage) {
            // The stored file is decoded, then passed with the display width to
            // JSABitmapUtil.tileBitmapEnds before it is shown.
            Bitmap adImage = BitmapFactory.decodeFile(applicationModel.getAdImage(adhubSection).getAbsolutePath());
            adImage = JSABitmapUtil.tileBitmapEnds(adImage, displayWidth);
            mAdvertisementImageView.setImageDrawable(new BitmapDrawable(getResources(), adImage));
        } else {
            // Otherwise a download service is started for this section; when the model later
            // reports an adImage change, onEvent calls this method again.
            RESServerRequestUtil.DownloadAdImageIntentService.startService(getApplicationContext(), adhubSection);
        }
    }

    private void onAdvertisementImageClick() {
        RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();

        // get the advertisement url and open a browser to it
        String adhubSection = applicationModel.getCurrentAdhubSection("listing_details");
        // The URL is read fresh on each click, so the current section's link is used; without one,
        // the click does nothing.
        final String url = applicationModel.getAdImageUrl(adhubSection);
        if (url != null) {
            RESListingUtil.openBrowser(this, url);
        }
    }

    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // MAP BAGLISTENER RESOURCES
    @Override
    public void showListing(RESListing.BasicListing basicListing) {
    }

    /**
     * These bag callbacks are empty, so requests from the marker bag to show listings or
     * directions have no effect on this screen.
     */
    @Override
    public void showListings(JSAGeoBounds bounds) {
    }

    @Override
    public void showDirections(RESListing.BasicListing basicListing) {
    }

    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // EVENTLISTENER HANDLER METHODS
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the adImage property is handled; every other property change from the model is
        // ignored.
        if (event.getPropertyName().equals("adImage")) {
            updateAdvertisementImage();
        }
    }
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onStreetViewCameraAngleComplete(double latitude, double longitude, double cameraAngle) {
        // The angle becomes the heading in the Street View URI built by onStreetView.
        mStreetViewCameraAngle = cameraAngle;
    }

    @Override
    public void onStreetViewCameraAngleError(double latitude, double longitude, int errorCode) {
        // On failure the heading falls back to 0.
        mStreetViewCameraAngle = 0;
    }

    @Override
    public void onStreetViewPanoramaComplete(double latitude, double longitude, boolean hasStreetView) {
        // Invalidating the menu makes onPrepareOptionsMenu run again, which shows or hides the
        // Street View item to match this flag.
        mHasStreetViewPanorama = hasStreetView;

	    // Update the menu options to display street view if it's available
	    supportInvalidateOptionsMenu();
    }

    @Override
    public void onStreetViewPanoramaError(double latitude, double longitude, int errorCode) {
        // A failed lookup counts as no panorama.
        mHasStreetViewPanorama = false;
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Triggered when an info window is clicked
     * @param marker The marker clicked
     *
     * Registered in initialiseMap()
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // The bag is created in onMapReady before this listener is registered there, so it is
        // non-null whenever the map delivers a click.
        mMapMarkerBag.onInfoWindowClick(marker);
    }
}
