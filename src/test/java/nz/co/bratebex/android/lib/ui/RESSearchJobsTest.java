/*
 * Robolectric tests that drive the search screens through RESLauncher much as a user would, then
 * check what the app asked the server for and where the map ended up. Each test first calls
 * openSearch, which starts the device, launches home and follows the tap on its search view. The
 * helpers choose and range fill refine rows through the dialogs those rows open. search and
 * quickFind type text and press a button. RESLauncher.follow then returns the screen that was
 * started. Results are read back from the map camera, the map markers and the MapListingsRequest
 * keys held in the application model's current map listings.
 */
package nz.co.bratebex.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nz.co.bratebex.android.launcher.RESHostRunner;
import nz.co.bratebex.android.launcher.RESLauncher;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsRequest;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.MapListingsResult;

/**
 * The search jobs as a user does them from the home screen, against the stand-in server: a search
 * by picked place with refine options, a typed place, quick find by listing number, and the refine
 * screen and location picker reached from the map.
 */
@RunWith(RESHostRunner.class)
public class RESSearchJobsTest {

	/**
	 * Starts the device before launching home, then follows the tap on the search view. The type
	 * check makes a wrong screen fail here rather than inside a later helper.
	 */
	private static Activity openSearch() {
		RESLauncher.startDevice();
		Activity home = RESLauncher.start(null);
		home.findViewById(R.id.search_view).performClick();
		Activity search = RESLauncher.follow(home);
		assertTrue(search instanceof RESSearchFragmentActivity);
		return search;
	}

	/** Taps a row and picks the item shown as label in the list it opens (then OK, if it has one). */
	private static void choose(Activity screen, int rowId, String label) {
		screen.findViewById(rowId).performClick();
		// The row's click has just opened this dialog, so the latest dialog is the list to pick
		// from.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by their toString text, and the first equal label wins.
			if (label.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				// Some lists need OK and others take the pick on the tap. Pressing the positive
				// button only when it is shown lets one helper serve both.
				if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown()) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				RESLauncher.settle();
				return;
			}
		}
		// No item carried the label, so the test fails and names the label.
		throw new AssertionError(label + " not offered");
	}

	/** Taps a range row and sets its two pickers to the labels, then OK. */
	private static void range(Activity screen, int rowId, String from, String to) {
		screen.findViewById(rowId).performClick();
		// Runs the row's posted work so that the dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker fromPicker = (NumberPicker) dialog.findViewById(R.id.price_from_numberpicker);
		NumberPicker toPicker = (NumberPicker) dialog.findViewById(R.id.price_to_numberpicker);
		// Each picker value is the index of its label among the displayed values. The floor area
		// row is driven through the same two picker ids as price, as
		// searchByPlaceWithRefineOptions does.
		fromPicker.setValue(Arrays.asList(fromPicker.getDisplayedValues()).indexOf(from));
		toPicker.setValue(Arrays.asList(toPicker.getDisplayedValues()).indexOf(to));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the OK listener's posted work finish before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GoogleMap map(Activity screen) {
		// A one-element array lets the anonymous callback hand the map back out of getMapAsync.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) screen.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		// The callback is only delivered once the main looper runs, so without this idle the
		// method would return null.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/**
	 * Strict bounds: the camera target must lie inside the box, not on its edge. For example,
	 * searchByPlaceWithRefineOptions expects a longitude between 174.735 and 174.752.
	 */
	private static void assertCameraIn(Activity mapScreen, double west, double south, double east, double north) {
		LatLng target = map(mapScreen).getCameraPosition().target;
		assertTrue(target.longitude > west && target.longitude < east && target.latitude > south && target.latitude < north);
	}

	/** The request among the map listings the app holds that carried name=value, or null. */
	private static MapListingsRequest requestWith(String name, String value) {
		// Scans the requests keyed in the model's current map listings and returns the first one
		// whose property equals the value.
		for (MapListingsRequest request : RESApplicationBase.getApplicationModelBase().getCurrentMapListings().keySet()) {
			// Calling equals on the value means a request without that property counts as no
			// match, rather than failing.
			if (value.equals(request.getProperties().get(name))) {
				return request;
			}
		}
		return null;
	}

	/**
	 * Leaves the result for the caller to collect with RESLauncher.follow.
	 */
	private static void search(Activity search, String text) {
		((EditText) search.findViewById(R.id.location_search_edittext)).setText(text);
		search.findViewById(R.id.search_button).performClick();
	}

	private static void quickFind(Activity search, String number) {
		((EditText) search.findViewById(R.id.quick_find_edittext)).setText(number);
		search.findViewById(R.id.go_button).performClick();
		// Unlike search, this settles here, so callers can inspect started activities and toasts
		// straight away.
		RESLauncher.settle();
	}

	@Test
	public void searchByPlaceWithRefineOptions() {
		Activity search = openSearch();
		choose(search, R.id.region_row, "Auckland");
		choose(search, R.id.district_row, "Auckland City");
		choose(search, R.id.suburb_row, "Ponsonby");
		choose(search, R.id.property_type_multiple_row, "House");
		choose(search, R.id.number_of_bedrooms_row, "3+");
		range(search, R.id.price_row, "$1m", "$2m");
		range(search, R.id.floor_area_row, "100m²", "200m²");
		choose(search, R.id.open_homes_row, "Open homes in the next 3 days");
		choose(search, R.id.listed_after_row, "7 days");
		search(search, "");
		Activity mapScreen = RESLauncher.follow(search);

		assertTrue(mapScreen instanceof RESSearchMapActivityBase);
		assertCameraIn(mapScreen, 174.735, -36.862, 174.752, -36.845);
		MapListingsRequest request = requestWith("bounds", "174.735,-36.862,174.752,-36.845");
		// Exactly one map listings result is held for that request.
		assertEquals(1, RESApplicationBase.getApplicationModelBase().getCurrentMapListings().get(request).count);
		Map<String, String> sent = request.getProperties();
		assertEquals("3", sent.get("bedrooms_min"));
		assertEquals("1000000", sent.get("price_min"));
		assertEquals("2000000", sent.get("price_max"));
		assertEquals("100", sent.get("floor_area_min"));
		assertEquals("200", sent.get("floor_area_max"));
		assertEquals("true", sent.get("open_home"));
		assertTrue(sent.containsKey("listed_after"));
		assertEquals(Collections.singletonList(101), request.getListingSubTypeIds());
		List<String> titles = new ArrayList<String>();
		// The collected titles are printed in the failure message if the expected address is
		// missing.
		for (Marker marker : map(mapScreen).getMarkers()) {
			titles.add(marker.getTitle());
		}
		assertTrue(titles.toString(), titles.contains("27 Jervois Road"));
	}

	@Test
	public void typedPlaceGoesThroughTheGeocoder() {
		Activity search = openSearch();
		// The device's geocoder (RESShadowGeocoder) knows the stand-in's places.
		search(search, "Takapuna");
		Activity mapScreen = RESLauncher.follow(search);
		assertTrue(mapScreen instanceof RESSearchMapActivityBase);
		assertCameraIn(mapScreen, 174.76, -36.80, 174.78, -36.78);

		search(search, "Nowhere");
		assertEquals(search, RESLauncher.follow(search));
		assertEquals(search.getString(R.string.no_search_results_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quickFindByListingNumber() {
		Activity search = openSearch();
		quickFind(search, "");
		// A null peek means no activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());

		quickFind(search, "ZZ99999");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertEquals(search.getString(R.string.no_search_results_found), ShadowToast.getTextOfLatestToast());

		quickFind(search, "WC10141");
		assertTrue(RESLauncher.follow(search) instanceof RESSearchMapActivityBase);

		quickFind(search, "AK10011");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(1001, started.getIntExtra("listingId", 0));
		assertTrue(RESLauncher.follow(search) instanceof RESPropertyFragmentActivityBase);
	}

	@Test
	public void refineAndLocationPickerFromTheMap() {
		Activity search = openSearch();
		search(search, "");
		Activity mapScreen = RESLauncher.follow(search);

		// Refine: the screen returns "refined", and the map fetches with the new option.
		shadowOf(mapScreen).clickMenuItem(R.id.sort_filter);
		Activity refine = RESLauncher.follow(mapScreen);
		choose(refine, R.id.number_of_bedrooms_row, "4+");
		refine.findViewById(R.id.refine_button).performClick();
		assertEquals(RESSearchRefineFragmentActivity.ACTIVITY_RESULT_REFINED, shadowOf(refine).getResultCode());
		// Robolectric does not deliver results by itself. The refine screen's code and intent are
		// handed to the map, paired with the intent the map started for result.
		shadowOf(mapScreen).receiveResult(shadowOf(mapScreen).getNextStartedActivityForResult().intent,
				shadowOf(refine).getResultCode(), shadowOf(refine).getResultIntent());
		// Lets the map's new fetch run, so its request with bedrooms_min 4 is in the model.
		RESLauncher.settle();
		assertNotNull(requestWith("bedrooms_min", "4"));

		// Back on the refine screen also returns "refined".
		shadowOf(mapScreen).clickMenuItem(R.id.sort_filter);
		refine = RESLauncher.follow(mapScreen);
		refine.onBackPressed();
		assertEquals(RESSearchRefineFragmentActivity.ACTIVITY_RESULT_REFINED, shadowOf(refine).getResultCode());
		// Pops the refine screen's pending start-for-result intent, so the next one taken belongs
		// to the location picker.
		shadowOf(mapScreen).getNextStartedActivityForResult();

		// Location picker: it returns the bounds of the picked region, and the map moves there.
		mapScreen.findViewById(R.id.location_button).performClick();
		Activity picker = RESLauncher.follow(mapScreen);
		choose(picker, R.id.region_row, "Canterbury");
		picker.findViewById(R.id.search_button).performClick();
		RESLauncher.settle();
		// The picker finishes itself after its search button.
		assertTrue(picker.isFinishing());
		shadowOf(mapScreen).receiveResult(shadowOf(mapScreen).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		RESLauncher.settle();
		// The camera must now sit inside the box around Canterbury.
		assertCameraIn(mapScreen, 171.2, -44.2, 173.2, -42.5);
	}
}
