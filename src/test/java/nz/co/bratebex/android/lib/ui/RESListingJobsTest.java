/*
 * UI tests of the listing screens, each opened through a listing link built from its id and driven
 * the way a user would drive it. setUp clears the recorded WebViews and starts the device through
 * RESLauncher before any screen opens. The helpers build options menus the way the action bar
 * would, select items only when they are visible, drain the started-service queue and fill the
 * enquiry form. The RecordingWebView shadow keeps every WebView that loads a maps page in a static
 * list. This lets the map test play the page's part by feeding load errors and calling the page's
 * JavaScript interface. Toasts, dialogs, started activities and the database are checked after the
 * work has settled.
 */
package nz.co.bratebex.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import nz.co.bratebex.android.launcher.RESHostRunner;
import nz.co.bratebex.android.launcher.RESLauncher;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESDbHelperBase;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.stub.server.RESStubServer;

/**
 * The listing jobs as a user does them, from a listing opened through its link, with
 * the stand-in server.
 */
@RunWith(RESHostRunner.class)
@Config(shadows = RESListingJobsTest.RecordingWebView.class)
public class RESListingJobsTest {

	@Before
	public void setUp() {
		// The list is static, so it must be cleared before each test. Otherwise WebViews from an
		// earlier test would break the map test's count of 2.
		RecordingWebView.sLoaded.clear();
		RESLauncher.startDevice();
	}

	/** Details from the server, joined to the recent listings, opened again from the cache; an unknown id fails. */
	@Test
	public void detailsCachedAndFailedLoad() {
		Activity listing = open(1001);
		String screen = RESLauncher.describe(listing);
		// Each expected text must appear somewhere in the screen description that RESLauncher
		// builds.
		for (String text : new String[] { "27 Jervois Road", "Offers over $1,650,000", "Listing #AK10011", "Listed ", "House",
				"Enter Competition", "Open Sat", "Mere Tane", "Harbourside Realty Ponsonby" }) {
			assertTrue(text, screen.contains(text));
		}
		assertEquals(4, ((ViewPager) listing.findViewById(R.id.viewpager)).getAdapter().getCount());
		// The counter is one-based: page 0 of 4 reads 1/4.
		assertEquals("1/4", text(listing, R.id.image_count_textview));
		WebView description = (WebView) listing.findViewById(R.id.property_summary_webview);
		// The description is loaded as data with a base URL, so the shadow's last load holds its
		// HTML.
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("bay villa"));
		View agent = listing.findViewById(R.id.agent_details0);
		for (int image : new int[] { R.id.imageview, R.id.logo_imageview }) {
			assertTrue(agent.findViewById(image).isShown());
			assertNotNull(((ImageView) agent.findViewById(image)).getDrawable());
		}
		// Opening a listing records it among the recent listings.
		assertTrue(db().getDbRecentPropertyListing().exists("1001", readable()));

		Activity unknown = open(999);
		assertEquals(listing.getString(R.string.error_retrieving_listing_details), ShadowToast.getTextOfLatestToast());
		// An unknown id shows the error toast and finishes the screen.
		assertTrue(unknown.isFinishing());

		RESStubServer.stop();
		// With the server stopped, the listing opens again from the database cache.
		Activity cached = open(1001);
		assertFalse(cached.isFinishing());
		assertTrue(RESLauncher.describe(cached).contains("Listing #AK10011"));
	}

	/** The pager's photo opens the full-screen photos, which swipe with the n/N counter. */
	@Test
	public void fullScreenPhotos() {
		Activity listing = open(1001);
		ViewPager pager = (ViewPager) listing.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		// Item 1 reads 2/4, the index plus one.
		assertEquals("2/4", text(listing, R.id.image_count_textview));
		// Pager pages are found by a view id equal to their position.
		pager.findViewById(1).findViewById(R.id.imageview).performClick();
		Activity photos = RESLauncher.follow(listing);
		assertTrue(photos instanceof RESPropertyImagesFragmentActivity);
		// The full-screen photos open at the photo that was clicked.
		assertEquals("2/4", text(photos, R.id.image_count_textview));
		ViewPager photoPager = (ViewPager) photos.findViewById(R.id.viewpager);
		photoPager.setCurrentItem(3);
		assertEquals("4/4", text(photos, R.id.image_count_textview));
		// Settling lets the page's image load finish before its drawable is checked.
		RESLauncher.settle();
		assertNotNull(((ImageView) photoPager.findViewById(3).findViewById(R.id.imageview)).getDrawable());
	}

	/** The affordability tab (for sale only), the Westpac rate, the payment per input and frequency, the terms. */
	@Test
	public void affordability() {
		AppCompatActivity listing = (AppCompatActivity) open(1001);
		// A listing for sale has two tabs. Listing 1004, opened after the type toggle at the end,
		// has one.
		assertEquals(2, listing.getSupportActionBar().getNavigationItemCount());
		listing.getSupportActionBar().setSelectedNavigationItem(1);
		RESLauncher.settle();
		assertEquals("7.2%", text(listing, R.id.interest_rate_textview));
		assertEquals("$1650000", text(listing, R.id.house_price_textview));
		// Kept so the test can show that the deposit changes the payment.
		String noDeposit = text(listing, R.id.payment_amount_textview);
		((SeekBar) listing.findViewById(R.id.deposit_seekbar)).setProgress(20);
		// 20% of 1,650,000 is 330,000. Later, 29% gives 478,500.
		assertEquals("20% = $330,000.00", text(listing, R.id.deposit_textview));
		assertEquals("Monthly", text(listing, R.id.payment_frequency_textview));
		assertEquals("$114,337.04", text(listing, R.id.payment_amount_textview));
		assertFalse(noDeposit.equals(text(listing, R.id.payment_amount_textview)));
		listing.findViewById(R.id.payment_frequency_row).performClick();
		AlertDialog frequencies = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the frequency dialog is Fortnightly, and choosing it changes the payment
		// shown.
		shadowOf(frequencies).clickOnItem(1);
		assertEquals("Fortnightly", text(listing, R.id.payment_frequency_textview));
		assertEquals("$52,689.09", text(listing, R.id.payment_amount_textview));
		((SeekBar) listing.findViewById(R.id.deposit_seekbar)).setProgress(29);
		assertEquals("29% = $478,500.00", text(listing, R.id.deposit_textview));
		select(listing, R.id.terms);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Terms opens a dialog of its own, not the frequency dialog again.
		assertFalse(ShadowDialog.getLatestDialog() == frequencies);

		RESApplicationBase.getApplicationModelBase().toggleCurrentListingTypeId();
		assertEquals(1, ((AppCompatActivity) open(1004)).getSupportActionBar().getNavigationItemCount());
	}

	/** Save to and remove from My Property (a sync only when logged in); share by e-mail. */
	@Test
	public void myPropertyAndShare() {
		Activity listing = open(1001);
		// Remove stays hidden until the listing is saved.
		assertFalse(menu(listing).findItem(R.id.remove).isVisible());
		select(listing, R.id.add);
		assertEquals(listing.getString(R.string.added_to_my_property), ShadowToast.getTextOfLatestToast());
		assertTrue(db().getDbMyPropertyListing().exists("1001", readable()));
		// No sync starts while logged out. startedServices drains the queue, so the later check
		// sees only the starts made after this one.
		assertFalse(startedServices().contains(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class.getName()));
		assertTrue(menu(listing).findItem(R.id.remove).isVisible());
		// The user is marked as logged in through the model only, which is enough for the removal
		// to start a sync.
		RESApplicationBase.getApplicationModelBase().setLoggedInUser("buyer@example.com", "secret");
		select(listing, R.id.remove);
		assertEquals(listing.getString(R.string.removed_from_my_property), ShadowToast.getTextOfLatestToast());
		assertFalse(db().getDbMyPropertyListing().exists("1001", readable()));
		assertTrue(startedServices().contains(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class.getName()));
		assertTrue(menu(listing).findItem(R.id.add).isVisible());

		select(listing, R.id.email);
		Intent chooser = shadowOf(listing).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Restored villa a short stroll from Jervois Road cafes", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// The body is the description as plain text with its tags stripped, followed by a blank
		// line and a link.
		assertTrue(body, body.startsWith("A bay villa kept true to its era") && !body.contains("<") && body.contains("\n\nhttp"));
	}

	/** The listing's map with its pin; directions; Street View from the WebView check, and its error path. */
	@Test
	public void map() throws Exception {
		Activity listing = open(1001);
		select(listing, R.id.map);
		Activity map = RESLauncher.follow(listing);
		assertTrue(map instanceof RESPropertyMapFragmentActivity);
		// The map screen's GoogleMap is read from its private mMap field.
		GoogleMap googleMap = ReflectionHelpers.getField(map, "mMap");
		List<Marker> markers = googleMap.getMarkers();
		assertEquals(1, markers.size());
		assertEquals(-36.852, markers.get(0).getPosition().latitude, 1e-6);
		assertEquals(16f, googleMap.getCameraPosition().zoom, 0f);
		// Street View stays hidden until a check reports a panorama.
		assertFalse(menu(map).findItem(R.id.streetview).isVisible());

		select(map, R.id.get_directions);
		Intent directions = shadowOf(map).getNextStartedActivity();
		// The destination is the listing's address, URL-encoded with + for spaces and %2C for
		// commas, sent to the maps app's package.
		assertEquals("http://maps.google.com/maps?daddr=27+Jervois+Road%2C+Ponsonby%2C+Auckland", directions.getDataString());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

		// The page the checks load can't reach Google here: the angle check's load error, then a panorama answer.
		assertEquals(2, RecordingWebView.sLoaded.size());
		for (WebView webView : RecordingWebView.sLoaded) {
			WebViewClient client = shadowOf(webView).getWebViewClient();
			client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "https://maps.google.com/");
		}
		RESLauncher.settle();
		// The errors alone must leave Street View hidden.
		assertFalse(menu(map).findItem(R.id.streetview).isVisible());
		Object panorama = shadowOf(RecordingWebView.sLoaded.get(0)).getJavascriptInterface("Android");
		// Calls the first WebView's JavaScript interface named Android the way the page would,
		// reporting that a panorama exists.
		ReflectionHelpers.callInstanceMethod(panorama, "setHasPanorama", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		RESLauncher.settle();
		assertTrue(menu(map).findItem(R.id.streetview).isVisible());
		select(map, R.id.streetview);
		// The Street View intent carries the same coordinates as the map pin.
		assertEquals("google.streetview:cbll=-36.852,174.744&cbp=1,0.0,,0,0", shadowOf(map).getNextStartedActivity().getDataString());
	}

	/** The enquiry form's Send rule, sent and refused enquiries, the competition form; the agent's phone links. */
	@Test
	public void enquiry() {
		Activity listing = open(1002);
		// The agent's details text holds a phone link first.
		assertTrue(((TextView) listing.findViewById(R.id.agent_details0).findViewById(R.id.details_textview)).getUrls()[0].getURL().startsWith("tel:"));
		listing.findViewById(R.id.enquire_button).performClick();
		Activity enquiry = RESLauncher.follow(listing);
		assertTrue(enquiry instanceof RESEnquiryFragmentActivity);
		View send = enquiry.findViewById(R.id.send_button);
		// Listing 1002 shows the agent's details and no promotional banner.
		assertEquals(View.VISIBLE, enquiry.findViewById(R.id.agentdetails).getVisibility());
		assertEquals(View.GONE, enquiry.findViewById(R.id.promotional_banner).getVisibility());
		fill(enquiry, "Ana Buyer", "021 555 0199", "ana@example", "Is the price negotiable?");
		// An incomplete e-mail address keeps Send disabled, and so does an empty message. Only the
		// fully filled form enables it.
		assertFalse(send.isEnabled());
		fill(enquiry, "Ana Buyer", "021 555 0199", "ana@example.com", "");
		assertFalse(send.isEnabled());
		fill(enquiry, "Ana Buyer", "021 555 0199", "ana@example.com", "Is the price negotiable?");
		assertTrue(send.isEnabled());
		send.performClick();
		// Sending closes the form at once. The sent toast appears after settling.
		assertTrue(enquiry.isFinishing());
		RESLauncher.settle();
		assertEquals(enquiry.getString(R.string.enquiry_sent), ShadowToast.getTextOfLatestToast());

		listing = open(1001);
		listing.findViewById(R.id.enquire_button).performClick();
		enquiry = RESLauncher.follow(listing);
		assertEquals(View.VISIBLE, enquiry.findViewById(R.id.promotional_banner).getVisibility());
		assertNotNull(menu(enquiry).findItem(R.id.rules));
		fill(enquiry, "Ana Buyer", "021 555 0199", "ana@example.com", "");
		// On listing 1001's form, which shows the banner and a rules item, Send is enabled even
		// with an empty message.
		assertTrue(enquiry.findViewById(R.id.send_button).isEnabled());
		// With the server stopped, sending ends with the error toast.
		RESStubServer.stop();
		enquiry.findViewById(R.id.send_button).performClick();
		RESLauncher.settle();
		assertEquals(enquiry.getString(R.string.error_sending_agent_enquiry), ShadowToast.getTextOfLatestToast());
	}

	/** An open home into the calendar, into My Open Homes and out again. */
	@Test
	public void openHomes() {
		Activity listing = open(1002);
		listing.findViewById(R.id.open_home_view).performClick();
		// Item 0 opens a chooser wrapping an edit intent for a calendar event. The event's end
		// must come after its begin.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent calendar = shadowOf(listing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertTrue(calendar.getStringExtra("title").endsWith("5/18 Dominion Road"));
		assertTrue(calendar.getLongExtra("endTime", 0) > calendar.getLongExtra("beginTime", 0));

		listing.findViewById(R.id.open_home_view).performClick();
		// Item 1 adds the open home. After settling, the model holds one cached open home.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(listing.getString(R.string.open_home_added), ShadowToast.getTextOfLatestToast());
		RESLauncher.settle();
		assertEquals(1, RESApplicationBase.getApplicationModelBase().getCachedOpenHomes().size());

		listing.findViewById(R.id.open_home_view).performClick();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Once the open home is added, item 1 offers removal, and choosing it empties the cache
		// again.
		assertEquals(listing.getString(R.string.remove_from_open_homes), choices.getListView().getAdapter().getItem(1));
		shadowOf(choices).clickOnItem(1);
		assertEquals(listing.getString(R.string.open_home_removed), ShadowToast.getTextOfLatestToast());
		RESLauncher.settle();
		assertEquals(0, RESApplicationBase.getApplicationModelBase().getCachedOpenHomes().size());
	}

	// helpers

	private static Activity open(int listingId) {
		// Opens the screen through RESLauncher with the link for that id.
		return RESLauncher.start(Uri.parse("reapp://listing/" + listingId));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static RESDbHelperBase db() {
		return RESApplicationBase.getDbHelperBase();
	}

	private static SQLiteDatabase readable() {
		return db().getReadableDatabase();
	}

	/** The options menu as the action bar would build and prepare it, fragments' items included. */
	private static Menu menu(Activity activity) {
		// A fresh menu is created and then prepared on each call, so item visibility reflects the
		// screen's state at that moment.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static void select(Activity activity, int itemId) {
		Menu menu = menu(activity);
		// Asserting visibility first makes a hidden item fail the test instead of being run.
		assertTrue(menu.findItem(itemId).isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}

	private static List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// Drains the queue. A later call sees only the services started after this one.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	/**
	 * Every call overwrites all four fields, so each check runs on exactly the values given.
	 */
	private static void fill(Activity enquiry, String name, String phone, String email, String message) {
		((TextView) enquiry.findViewById(R.id.name_edittext)).setText(name);
		((TextView) enquiry.findViewById(R.id.phone_edittext)).setText(phone);
		((TextView) enquiry.findViewById(R.id.email_edittext)).setText(email);
		((TextView) enquiry.findViewById(R.id.message_edittext)).setText(message);
	}

	/** Keeps the WebViews that load a page, so a test can play the page's part (JSALocationUtil's checks). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static and shared by every shadow instance. setUp clears it.
		 */
		static final List<WebView> sLoaded = new ArrayList<WebView>();

		@RealObject
		private WebView mRealWebView;

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Calling super first keeps the shadow's own record of the load, which the description
			// check reads.
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			// Only pages whose data mentions the maps host are kept, so the description WebView is
			// not recorded.
			if (data.contains("maps.google.com")) {
				sLoaded.add(mRealWebView);
			}
		}
	}
}
