/*
 * Acts as the home screen: it hosts the home fragment, turns the fragment's button callbacks into
 * analytics events and launches of the map, search, my-property and property screens, and adds
 * menu items for the terms and the app version. Each time the activity starts, it requests
 * location and storage permissions in one batch under PERMISSIONS_REQUEST, covering only those not
 * yet granted. A refused permission brings up an explanation dialog. Its id is mapped in
 * onDialogEvent to a request for that single permission. A granted location permission starts the
 * user-location service. The request code and the two dialog ids are what tie these callbacks
 * together.
 */
package nz.co.bratebex.android.lib.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.location.util.RESLocationUtil;
import nz.co.bratebex.android.lib.ui.home.RESHomeFragmentBase;
import nz.co.bratebex.android.lib.util.RESMapUtil;

/**
 * Root level fragment activity.
 * <p>Specifies any global menu items etc.
 */
public final class RESHomeFragmentActivity extends JSASherlockFragmentActivity implements RESHomeFragmentBase.FragmentListener, JSADialog.DialogFragmentEventListener {
    // CONSTANTS ---------------
    private static final int PERMISSIONS_REQUEST = 13;

    // MEMBERS ---------------

    private RESHomeFragmentBase mHomeFragment;
    /**
     * Rebuilt each time the terms item is chosen; its order must match the indices 0 and 1 handled
     * in the click listener below.
     */
    private String[] mTermsAndConditionsOptions;

    // STATIC METHODS ---------

    public static Intent getStartActivityIntent(Activity callingActivity) {
        // Returned separately so callers can adjust the intent before starting it; startActivity
        // below uses it unchanged.
        final Intent result = new Intent(callingActivity, RESHomeFragmentActivity.class);
        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Returns to home if home is in same task.
        return result;
    }

    public static void startActivity(Activity callingActivity) {
        final Intent intent = RESHomeFragmentActivity.getStartActivityIntent(callingActivity);
        callingActivity.startActivity(intent);
    }

    // INITIALISATION --------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);

        // Set up home fragment
        mHomeFragment = (RESHomeFragmentBase) getSupportFragmentManager().findFragmentById(R.id.home_fragment);
        // Routes the fragment's button presses to the on*Pressed methods of this activity.
        mHomeFragment.setFragmentListener(this);

        // Formatting.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.for_sale);
            getSupportActionBar().setIcon(R.drawable.ic_icon_padded);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    // ACTIVITY LIFECYCLE -------------

    @Override
    protected void onResume() {
        super.onResume();

        // Debug
        if (RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because the check runs in onStart, permissions that are still missing are requested
        // again each time the activity becomes visible.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case PERMISSIONS_REQUEST: {
                // permissions and grantResults are parallel arrays, so index i of one matches
                // index i of the other.
                for (int i = 0; i < permissions.length; i++) {
                    // Each refused permission gets its own rerequest/cancel dialog, so both
                    // dialogs appear if both were refused; the dialog id tells onDialogEvent which
                    // permission to ask for again.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            final JSADialog.DialogConfigurator conf = new JSADialog.DecisionDialogConfigurator(this,
                                    R.string.rerequest, android.R.string.cancel);
                            JSATextDialog.DialogFragment.create(getString(R.string.location),
                                    getString(R.string.access_to_location_reason), conf)
                                    .setId(PROMPT_LOCATION)
                                    .show(this);
                        }
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            final JSADialog.DialogConfigurator conf = new JSADialog.DecisionDialogConfigurator(this,
                                    R.string.rerequest, android.R.string.cancel);
                            JSATextDialog.DialogFragment.create(getString(R.string.storage),
                                    getString(R.string.access_to_storage_reason), conf)
                                    .setId(PROMPT_STORAGE)
                                    .show(this);
                        }
                    } else {
                        // A granted storage permission needs no follow-up here; only location
                        // starts work.
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // If location permission is granted, launch the service to get location.
                            final Intent intent = new Intent(this, RESLocationUtil.UpdateUserLocationIntentService.class);
                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    // MENU --------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On every menu preparation the version item is retitled to the version label, a space,
        // and the package's versionName.
        MenuItem versionMenu = menu.findItem(R.id.version);

        // If looking up the package info throws, the exception is ignored and the item keeps the
        // title from the menu resource.
        try {
            PackageInfo pInfo;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionMenu.setTitle(getString(R.string.version) + " " + pInfo.versionName);
        } catch (Exception e) {
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.terms) {

            mTermsAndConditionsOptions = new String[] {
                    getString(R.string.realestatedotcodotnz),
                    getString(R.string.westpac) };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.terms_and_conditions);
            builder.setItems(mTermsAndConditionsOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which is the position of the tapped entry: 0 reads the realestate_terms raw
                    // resource and 1 reads westpac_terms. Each is read whole into a string and
                    // shown as HTML in a text dialog.
                    switch (which) {
                    case 0: {
                            try {
                                final InputStream inFile = getResources().openRawResource(R.raw.realestate_terms);
                                String html = JSAStringUtil.convertInputStreamToString(inFile);

                                JSATextDialog.createFromHtml(RESHomeFragmentActivity.this,
                                        getString(R.string.terms_and_conditions), html).show();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    case 1: {
                            try {
                                final InputStream inFile = getResources().openRawResource(R.raw.westpac_terms);
                                String html = JSAStringUtil.convertInputStreamToString(inFile);

                                JSATextDialog.createFromHtml(RESHomeFragmentActivity.this,
                                        getString(R.string.terms_and_conditions), html).show();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (item.getItemId() == R.id.version) {
            // Don't respond to this.
        } else {
            // Any item other than terms or version, including base-class items, goes to the
            // superclass; version is consumed with no action.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected boolean getIncludeDebugOptionsMenuItems() {
        // Returning true makes the base activity add its debug items to this screen's options
        // menu.
        return true;
    }

    // PUBLIC OVERRIDDEN METHODS ------------------
    // HOME FRAGMENT LISTENER ---------------------

    @Override
    public void onNearMePressed() {
        // Each home button records an event with value 1 before launching its screen; the category
        // is "home" with the button's name as the action.
        RESApplicationBase.getAnalyticsTracker().trackEvent("home", "near_me", null, 1L);

        // Centred on Auckland with the Auckland zoom.
        final JSAGeoBounds mapDeviceBounds = RESMapUtil.getDeviceBounds(RESConstantsBase.getAucklandMapCenter(),
                RESConstantsBase.AUCKLAND_MAP_ZOOM);

        // Launch the map near me!
        RESSearchMapActivityBase.startActivity(this, mapDeviceBounds, true);
    }

    @Override
    public void onSearchPressed() {
        RESApplicationBase.getAnalyticsTracker().trackEvent("home", "search", null, 1L);

        // Launch search intent.
        final Intent searchIntent = new Intent(getApplicationContext(), RESSearchFragmentActivity.class);
        startActivity(searchIntent);
    }

    @Override
    public void onMyPropertyPressed() {
        RESApplicationBase.getAnalyticsTracker().trackEvent("home", "my_property", null, 1L);

        // Launch my property intent.
        RESMyPropertyFragmentActivityBase.startActivity(this);
    }

    @Override
    public void onPropertyPressed(int listingId) {
        // The listing id becomes the event label, so listing 42 is tracked as "42" under
        // "home_buttons"/"featured".
        RESApplicationBase.getAnalyticsTracker().trackEvent("home_buttons", "featured", Integer.toString(listingId), 1L);

        // Start the propertyListingIntent
        RESPropertyFragmentActivityBase.startActivity(this, listingId);
    }

    /**
     * Both states are read first so that only missing permissions go into one request. For
     * example, granted location with storage not granted requests only WRITE_EXTERNAL_STORAGE, and
     * no request is made when both are granted.
     */
    private void checkPermissions() {
        int hasLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<String>();
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    JSAArrayUtil.toArray(permissions, String.class),
                    PERMISSIONS_REQUEST);
        }
    }

    /**
     * Re-asks for one permission under the same request code, so a second refusal comes back
     * through onRequestPermissionsResult and shows the explanation dialog again.
     */
    private void checkPermission(String permission) {
        ActivityCompat.requestPermissions(this,
                new String[] { permission },
                PERMISSIONS_REQUEST);
    }

    /**
     * Constants for dialog event mapping
     */
    private static final int PROMPT_LOCATION = 101;
    private static final int PROMPT_STORAGE = 102;

    @Override
    public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent dialogEvent) {
        // Any event type other than "cancel", such as the rerequest button, triggers a new
        // request; dialogData is not used.
        if (dialogId == PROMPT_STORAGE && !dialogEvent.getType().equals("cancel")) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (dialogId == PROMPT_LOCATION && !dialogEvent.getType().equals("cancel")) {
            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

}
