/*
 * Drives the My Property features through the screens a user would use: saved listings, open
 * homes, recent listings, account login and sync, and a Westpac branch screen. Before every test,
 * startApp starts a device and opens its start screen in mHome, and openMyProperty begins from
 * that screen. The helpers open screens, pick dialog items and call RESLauncher.settle after each
 * action, so queued work has run before the assertions read the screen. The row helpers turn
 * adapters into plain lists of ids, titles or "date", so a whole list can be checked with one
 * assertEquals.
 */
package nz.co.bratebex.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.bratebex.android.launcher.RESHostRunner;
import nz.co.bratebex.android.launcher.RESLauncher;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.myproperty.RESOpenHomesArrayAdapter;
import nz.co.bratebex.android.lib.ui.searchmap.RESPropertyArrayAdapter.BasicListingHeading;

/**
 * The My Property jobs, driven from the start screen as a user does them, with the stand-in server.
 */
@RunWith(RESHostRunner.class)
public class RESMyPropertyJobsTest {

  /**
   * The start screen opened before every test; openMyProperty and several tests start from it.
   */
  private Activity mHome;

  @Before
  public void startApp() {
    RESLauncher.startDevice();
    // A null link opens the plain start screen rather than one reached by a link.
    mHome = RESLauncher.start(null);
  }

  /** Opens a listing as a tap on it does; viewing it also makes it a recent listing. */
  private static Activity view(final Activity from, final int listingId) {
    RESPropertyFragmentActivityBase.startActivity(from, listingId);
    // follow returns the activity that from just started, so the caller gets the listing screen
    // itself.
    return RESLauncher.follow(from);
  }

  /**
   * The tab is the action bar navigation index; the tests use 0 for saved listings, 1 for open
   * homes and 2 for recent listings.
   */
  private Activity openMyProperty(final int tab) {
    mHome.findViewById(R.id.my_property_view).performClick();
    final Activity myProperty = RESLauncher.follow(mHome);
    ((AppCompatActivity) myProperty).getSupportActionBar().setSelectedNavigationItem(tab);
    // Lets the chosen tab load its list before the caller reads it.
    RESLauncher.settle();
    return myProperty;
  }

  /** Chooses an item of the choice dialog on screen. */
  private static void choose(final int index) {
    final Dialog dialog = ShadowDialog.getLatestDialog();
    // The latest dialog may be a support AlertDialog or a framework one, so each is cast to reach
    // its list; any other dialog type throws ClassCastException.
    final ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
    // The row view is built by the adapter, and index serves as both position and id.
    list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    RESLauncher.settle();
  }

  private static void longPress(final ListView list, final int position) {
    // Calls the long-click listener directly with no row view, then picks the first item of the
    // menu it shows, which the tests use to remove that row.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    choose(0);
  }

  private static ListView list(final Activity activity) {
    return (ListView) activity.findViewById(android.R.id.list);
  }

  /** The My Property rows: a heading's title, or a listing's id. */
  private static List<String> propertyRows(final ListView list) {
    final List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      final RESListing.BasicListing item = (RESListing.BasicListing) list.getAdapter().getItem(i);
      // Headings give their title and listings their id as text, so a list reads like ["Current
      // properties", "1001", "Archived properties", "1009"].
      rows.add(item instanceof BasicListingHeading ? ((BasicListingHeading) item).mTitle : String.valueOf(item.id));
    }
    return rows;
  }

  /** The open-home rows: "date" for a date header, or the open home's id. */
  private static List<String> openHomeRows(final ListView list) {
    final List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      final Object item = list.getAdapter().getItem(i);
      // Any item that is not an open home is counted as a date header; an open home gives the id
      // of the first element of its tuple.
      rows.add(item instanceof RESOpenHomesArrayAdapter.OpenHomeAdapterItem
          ? String.valueOf(((RESOpenHomesArrayAdapter.OpenHomeAdapterItem) item).getOpenHomeTuple().getA().id) : "date");
    }
    return rows;
  }

  private static int listingIdOf(final Activity activity) {
    // Gives 0 when the activity was started without a listingId extra.
    return activity.getIntent().getIntExtra("listingId", 0);
  }

  @Test
  public void savedListingsAreSplitIntoCurrentAndArchivedAndCanBeOpenedOrRemoved() {
    // Each listing screen is finished after its add, so the next view starts again from the start
    // screen.
    for (final int listingId : new int[] {1009, 1001}) {
      final Activity listing = view(mHome, listingId);
      shadowOf(listing).clickMenuItem(R.id.add);
      RESLauncher.settle();
      listing.finish();
    }
    final Activity myProperty = openMyProperty(0);
    final ListView list = list(myProperty);
    // 1009 was sold 6 days ago: archived, not yet hidden.
    assertEquals(Arrays.asList("Current properties", "1001", "Archived properties", "1009"), propertyRows(list));

    // Position 1 is the first row under the "Current properties" heading, which is 1001.
    list.performItemClick(null, 1, 1);
    assertEquals(1001, listingIdOf(RESLauncher.follow(myProperty)));

    // Position 3 is 1009; the assertion after it shows that the "Archived properties" heading goes
    // as well once its section is empty.
    longPress(list, 3);
    assertEquals(Arrays.asList("1001"), propertyRows(list));
  }

  @Test
  public void openHomesAreListedByDateAndShownOnTheirMap() throws Exception {
    // 5001 is tomorrow's open home of 1001 (the first of its two), 5003 the day after's of 1002.
    final Activity first = view(mHome, 1001);
    first.findViewById(R.id.open_home_view).performClick();
    choose(0);
    choose(1);
    final Activity second = view(mHome, 1002);
    second.findViewById(R.id.open_home_view).performClick();
    choose(1);
    final Activity myProperty = openMyProperty(1);
    final ListView list = list(myProperty);
    // The two open homes fall on different days, so each one sits under its own date header.
    assertEquals(Arrays.asList("date", "5001", "date", "5003"), openHomeRows(list));

    // Row 0 is the first date header; its map button opens a map of that day's open homes, which
    // holds only 5001.
    list.getChildAt(0).findViewById(R.id.map_button).performClick();
    final Activity map = RESLauncher.follow(myProperty);
    final GoogleMap googleMap = ((SupportMapFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
    assertEquals(1, googleMap.getMarkers().size());
    // One open home: the map is at street level on 27 Jervois Road.
    final LatLng centre = googleMap.getCameraPosition().target;
    assertEquals(-36.852, centre.latitude, 0.001);
    assertEquals(174.744, centre.longitude, 0.001);
    // The info window of the only marker opens the open home's listing.
    googleMap.performInfoWindowClick(googleMap.getMarkers().get(0));
    assertEquals(1001, listingIdOf(RESLauncher.follow(map)));

    // Removing 5001 at row 1 also drops its date header, leaving 5003 under its own date.
    longPress(list, 1);
    assertEquals(Arrays.asList("date", "5003"), openHomeRows(list));
  }

  @Test
  public void recentListingsFollowTheListingsViewed() {
    // Viewing 1002 is what puts it into the recent listings.
    view(mHome, 1002).finish();
    final Activity myProperty = openMyProperty(2);
    assertTrue(RESLauncher.describe(myProperty).contains("5/18 Dominion Road"));

    // This listing is opened from My Property, and the settle afterwards lets the recent tab
    // refresh before it is read.
    view(myProperty, 1004).finish();
    RESLauncher.settle();
    // Newest first: 1004 was viewed after 1002.
    assertEquals(Arrays.asList(1004, 1002), recentRows(list(myProperty)));

    // Row 1 is 1002; the id is taken from the adapter, as a real tap would pass it.
    list(myProperty).performItemClick(null, 1, list(myProperty).getAdapter().getItemId(1));
    assertEquals(1002, listingIdOf(RESLauncher.follow(myProperty)));
  }

  /** The recent listings' ids, newest first. */
  private static List<Integer> recentRows(final ListView list) {
    final List<Integer> rows = new ArrayList<Integer>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // The recent tab's adapter hands back cursor rows, so the id is read by its column name.
      final Cursor row = (Cursor) list.getAdapter().getItem(i);
      rows.add(row.getInt(row.getColumnIndex("recentpropertylisting_listing_id")));
    }
    return rows;
  }

  /** Opens the dialog the menu item or link shows. */
  private static AlertDialog open(final Runnable click) {
    // The settle lets the dialog appear before the latest dialog is read; a framework dialog here
    // would fail the cast.
    click.run();
    RESLauncher.settle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Fills the dialog (its EditTexts by id, in the order given) and presses its positive button. */
  private static void submit(final AlertDialog dialog, final int[] fields, final String... texts) {
    // Fields and texts are paired by index, so texts needs at least as many entries as fields.
    for (int i = 0; i < fields.length; i++) {
      ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    RESLauncher.settle();
  }

  /**
   * Field ids in the order that submit fills them.
   */
  private static final int[] LOGIN = {R.id.email_edittext, R.id.password_edittext};
  private static final int[] CREATE = {R.id.name_edittext, R.id.email_edittext, R.id.password_edittext, R.id.confirm_password_edittext};

  @Test
  public void anAccountIsCreatedLoggedOutOfAndLoggedIntoAndSyncsMyProperty() {
    final Activity myProperty = openMyProperty(0);
    final RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
    final ActionBar actionBar = ((AppCompatActivity) myProperty).getSupportActionBar();
    final List<Boolean> progressWhileSyncing = new ArrayList<Boolean>();
    // Records, on each "synchronising" event while my_property_listings is syncing, whether the
    // action bar shows its custom view, which is the spinner.
    model.registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
      @Override
      public void onEvent(final JSAPropertyChangeEvent event) {
        if (event.equals("synchronising") && model.isSynchronising("my_property_listings")) {
          progressWhileSyncing.add((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        }
      }
    });

    final Runnable login = new Runnable() {
      @Override
      public void run() {
        shadowOf(myProperty).clickMenuItem(R.id.login);
      }
    };
    AlertDialog loginDialog = open(login);
    // The first login fails because the address is unknown; the new-account link in that same
    // dialog then creates the account and logs the user in.
    submit(loginDialog, LOGIN, "ann@mail.example", "secret");
    assertEquals("Error logging in: this email address is not registered", ShadowToast.getTextOfLatestToast());
    submit(open(newAccountLink(loginDialog)), CREATE, "Ann Smith", "ann@mail.example", "secret", "secret");
    assertEquals("Welcome, Ann Smith :)", ShadowToast.getTextOfLatestToast());
    assertEquals("ann@mail.example", model.getLoggedInUser().getA());

    // Saved on the device, then sent to the server by a sync, with the spinner shown while it runs.
    final Activity listing = view(myProperty, 1001);
    shadowOf(listing).clickMenuItem(R.id.add);
    listing.finish();
    shadowOf(myProperty).clickMenuItem(R.id.sync);
    RESLauncher.settle();
    // The spinner was on at least once during the sync, and the next check shows it is off once
    // the sync is done.
    assertTrue(progressWhileSyncing.contains(true));
    assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);

    // Logging out clears My Property on the device.
    shadowOf(myProperty).clickMenuItem(R.id.logout);
    RESLauncher.settle();
    assertFalse(model.isUserLoggedIn());
    // After logout, the saved listings list is empty.
    assertEquals(0, list(myProperty).getAdapter().getCount());

    loginDialog = open(login);
    // A wrong password, then a second account with the same address, each fail with their own
    // message.
    submit(loginDialog, LOGIN, "ann@mail.example", "wrong");
    assertEquals("Error logging in: the password is incorrect", ShadowToast.getTextOfLatestToast());
    final AlertDialog createDialog = open(newAccountLink(loginDialog));
    submit(createDialog, CREATE, "Ann Other", "ann@mail.example", "secret", "secret");
    assertEquals("Error creating account: this email address is already registered", ShadowToast.getTextOfLatestToast());
    createDialog.dismiss();

    // The same address and password log in again, and this login's sync fills the list from the
    // server.
    submit(open(login), LOGIN, "ann@mail.example", "secret");
    assertEquals("Welcome back :)", ShadowToast.getTextOfLatestToast());
    // The login's sync brings the saved listing back from the server.
    assertEquals(Arrays.asList("1001"), propertyRows(list(myProperty)));
  }

  /** The login dialog's "new account" link. */
  private static Runnable newAccountLink(final AlertDialog loginDialog) {
    return new Runnable() {
      @Override
      public void run() {
        final TextView link = (TextView) loginDialog.findViewById(R.id.label_textview);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
      }
    };
  }

  @Test
  public void aWestpacBranchShowsItsContactsWithTheirPhotos() {
    RESWestpacResource.Branch takapuna = null;
    // If there is more than one "Takapuna", the last match wins; if there is none, null is passed
    // to putBundle.
    for (final RESWestpacResource.Branch branch : RESApplicationBase.getApplicationModelBase().getCachedWestpacBranches()) {
      if (branch.name.equals("Takapuna")) {
        takapuna = branch;
      }
    }
    // The branch screen is opened straight from an intent, not from the map.
    final Intent intent = new Intent(mHome.getApplicationContext(), RESWestpacBranchFragmentActivity.class);
    RESWestpacBranchFragmentActivity.putBundle(intent, takapuna);
    final Activity branch = RESLauncher.open(intent);
    RESLauncher.settle();
    final String screen = RESLauncher.describe(branch);
    assertTrue(screen, screen.contains("Takapuna") && screen.contains("09 489 1100") && screen.contains("Peter Hansen"));
    assertTrue(branch.findViewById(R.id.open_weekends_imageview).isShown());
    final ListView contacts = (ListView) branch.findViewById(android.R.id.list);
    // A drawable on the first contact row shows that its photo was loaded.
    assertTrue(((ImageView) contacts.getChildAt(0).findViewById(R.id.imageview)).getDrawable() != null);
  }
}
