package nz.co.bratebex.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import nz.co.bratebex.android.launcher.RESHostRunner;
import nz.co.bratebex.android.launcher.RESLauncher;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadAdImageJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.ui.RESSearchMapActivity;

/**
 * The map and list jobs driven from the start screen as a user does them: near me and a search
 * open the map of clusters and pins, the list sorts and pages, Westpac branches and ATMs show at
 * their zoom levels, and the ad banner opens the browser.
 */
@RunWith(RESHostRunner.class)
public class RESMapJobsTest {

	private static final LatLng AUCKLAND = new LatLng(-36.85, 174.76);

	@Before
	public void setUp() {
		RESLauncher.startDevice();
		// The ad job remembers its last request per section in statics, which outlive the
		// application of an earlier test in this sandbox (on a device they die with the process).
		ReflectionHelpers.<Map<?, ?>>getStaticField(RESDownloadAdImageJob.class, "sSectionRequestTimes").clear();
	}

	/** Near me and the map link; clusters and pins, fetches on camera moves, cluster tap, info windows, map type. */
	@Test
	public void nearMeShowsClustersAndPinsAndFetchesAgainAsTheCameraMoves() {
		Activity screen = nearMe();
		GoogleMap map = map(screen);
		// On the user at zoom 16, where no listing is in view.
		assertEquals(16f, map.getCameraPosition().zoom, 0f);
		assertEquals(RESLauncher.DEVICE_LATITUDE, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals("Showing 0 listings", text(screen, R.id.listing_count_textview));

		// A new integer zoom fetches: Ponsonby and Mount Eden as one cluster, Takapuna as a pin.
		assertTrue(fetches(map, CameraUpdateFactory.newLatLngZoom(AUCKLAND, 11)));
		assertEquals("Showing 3 listings", text(screen, R.id.listing_count_textview));
		assertNotNull(marker(map, "3/41 Hurstmere Road"));
		// A cluster tap zooms in on it.
		map.performMarkerClick(marker(map, null));
		assertTrue(map.getCameraPosition().zoom > 11f);
		assertEquals(-36.8645, map.getCameraPosition().target.latitude, 1e-3);
		RESLauncher.settle();

		// A pan under 0.6 of the width does not fetch; one past it does.
		LatLng target = map.getCameraPosition().target;
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		double width = visible.northeast.longitude - visible.southwest.longitude;
		assertFalse(fetches(map, CameraUpdateFactory.newLatLng(new LatLng(target.latitude, target.longitude + 0.4 * width))));
		assertTrue(fetches(map, CameraUpdateFactory.newLatLng(new LatLng(target.latitude, target.longitude + 0.8 * width))));

		// A pin's info window opens its listing.
		assertTrue(fetches(map, CameraUpdateFactory.newLatLngZoom(AUCKLAND, 13)));
		Marker pin = marker(map, "27 Jervois Road");
		map.performMarkerClick(pin);
		assertEquals(pin, map.getInfoWindowMarker());
		map.performInfoWindowClick(pin);
		assertEquals(1001, nextStartedActivity().getIntExtra("listingId", 0));

		// The map link's bounds are made from a LatLng. Two listings at one spot make a collection,
		// whose info window opens the list of both.
		screen = RESLauncher.start(Uri.parse("reapp://map?lat=-41.276&lng=174.778"));
		map = map(screen);
		assertEquals(-41.276, map.getCameraPosition().target.latitude, 1e-4);
		Marker collection = marker(map, "8/60 Molesworth Street");
		map.performMarkerClick(collection);
		assertEquals(collection, map.getInfoWindowMarker());
		map.performInfoWindowClick(collection);
		RESLauncher.settle();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertTrue(list.isShown());
		assertEquals(1006, listing(list, 1).id);
		assertEquals(1007, listing(list, 2).id);

		// Map and hybrid.
		screen.findViewById(R.id.map_appearance_hybrid_button).performClick();
		RESLauncher.settle();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertTrue(screen.findViewById(R.id.map_appearance_hybrid_button).isSelected());
		screen.findViewById(R.id.map_appearance_map_button).performClick();
		RESLauncher.settle();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	/** The map from a search; the list, its sort options, paging and rows. */
	@Test
	public void searchOpensTheMapAndTheListSortsAndPages() {
		Activity home = RESLauncher.start(null);
		home.findViewById(R.id.search_view).performClick();
		Activity search = RESLauncher.follow(home);
		search.findViewById(R.id.search_button).performClick();
		Activity screen = RESLauncher.follow(search);
		// All of New Zealand: the 27 listings for sale in one cluster.
		assertTrue(screen instanceof RESSearchMapActivity);
		GoogleMap map = map(screen);
		assertEquals(4f, map.getCameraPosition().zoom, 0f);
		assertEquals(1, map.getMarkers().size());

		shadowOf(screen).clickMenuItem(R.id.map_list);
		RESLauncher.settle();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertTrue(list.isShown());
		assertEquals("Ordered by newest listings first", text(screen, R.id.ordered_by_textview));
		// The header, a page of 25 rows and the pending row; at the end of the list the next page
		// is appended and the pending row goes.
		assertEquals(27, list.getAdapter().getCount());
		list.setSelection(25);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.scrollListBy(list.getHeight());
		RESLauncher.settle();
		assertEquals(28, list.getAdapter().getCount());
		assertEquals(1011, listing(list, 27).id);

		// Each sort option fetches the list again in its order.
		int[] firstListingIds = { 1001, 1011, 1013, 1001, 1021 };
		for (int option = 1; option < firstListingIds.length; option++) {
			shadowOf(screen).clickMenuItem(R.id.sort_filter);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String title = shadowOf(dialog).getItems()[option].toString();
			shadowOf(dialog).clickOnItem(option);
			RESLauncher.settle();
			assertEquals(title, firstListingIds[option], listing(list, 1).id);
		}
		assertEquals("Ordered by most bedrooms first", text(screen, R.id.ordered_by_textview));

		// A row opens its listing.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(1021, nextStartedActivity().getIntExtra("listingId", 0));
	}

	/** Branches from zoom 11, ATMs from zoom 14; an ATM tap centres it, a branch's info window opens it. */
	@Test
	public void westpacBranchesAndAtmsShowAtTheirZoomLevels() {
		Activity screen = nearMe();
		GoogleMap map = map(screen);
		// Zoom 16: the 4 branches and the 6 ATMs (no listing is in view).
		assertNotNull(marker(map, "Ponsonby"));
		assertEquals(10, map.getMarkers().size());
		Marker atm = marker(map, null);
		map.performMarkerClick(atm);
		assertEquals(atm.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertNull(map.getInfoWindowMarker());

		// Zoom 13: branches only; zoom 10: neither.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(AUCKLAND, 13));
		RESLauncher.settle();
		assertEquals(0, count(map, null, atm.getPosition()));
		assertEquals(1, count(map, "Ponsonby", null));
		assertEquals(1, count(map, "Riccarton", null));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(AUCKLAND, 10));
		RESLauncher.settle();
		assertEquals(0, count(map, "Ponsonby", null));

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(AUCKLAND, 11));
		RESLauncher.settle();
		map.performInfoWindowClick(marker(map, "Ponsonby"));
		Activity branchScreen = RESLauncher.follow(screen);
		assertTrue(branchScreen instanceof RESWestpacBranchFragmentActivity);
		String shown = RESLauncher.describe(branchScreen);
		assertTrue(shown, shown.contains("09 376 2200") && shown.contains("Aroha Williams"));
	}

	/** The map screen's ad banner, fetched from the ad server, opens the browser. */
	@Test
	public void adBannerOpensTheBrowser() {
		Activity screen = nearMe();
		View banner = screen.findViewById(R.id.ad_imageview);
		assertTrue(banner.isShown());
		banner.performClick();
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://ads.adhub.co.nz/adhub/click/"));
	}

	private static Activity nearMe() {
		Activity home = RESLauncher.start(null);
		home.findViewById(R.id.near_me_view).performClick();
		Activity screen = RESLauncher.follow(home);
		assertTrue(screen instanceof RESSearchMapActivity);
		return screen;
	}

	private static GoogleMap map(Activity screen) {
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) screen.findViewById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** Moves the camera and tells whether that sent a map listings request. */
	private static boolean fetches(GoogleMap map, com.google.android.gms.maps.CameraUpdate update) {
		map.moveCamera(update);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		RESLauncher.settle();
		return service != null && service.getComponent().getClassName()
				.equals(RESServerRequestUtil.SendMapListingsRequestIntentService.class.getName());
	}

	/** The first marker with the title (null: untitled). */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle())) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** The markers with the title (null: untitled), at the position if one is given. */
	private static int count(GoogleMap map, String title, LatLng position) {
		int count = 0;
		for (Marker marker : map.getMarkers()) {
			boolean titled = title == null ? marker.getTitle() == null : title.equals(marker.getTitle());
			boolean placed = position == null || position.latitude == marker.getPosition().latitude
					&& position.longitude == marker.getPosition().longitude;
			count += titled && placed ? 1 : 0;
		}
		return count;
	}

	private static RESListing.BasicListing listing(ListView list, int position) {
		return (RESListing.BasicListing) list.getAdapter().getItem(position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
