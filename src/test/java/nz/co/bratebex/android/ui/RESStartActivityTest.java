/*
 * Robolectric tests of the first screens a user meets, launched through RESLauncher after
 * RESLauncher.startDevice. They check the storage wait on the start screen, the deep link routing,
 * and the permission prompts on home. They also check the nearest for-sale listing home shows and
 * the flip that switches home to the other listing type. Screen text is read through the text
 * helper, and background work is finished with RESLauncher.settle or by idling the main looper.
 */
package nz.co.bratebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.bratebex.android.launcher.RESHostRunner;
import nz.co.bratebex.android.launcher.RESLauncher;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.location.util.RESLocationUtil;
import nz.co.bratebex.android.lib.ui.RESHomeFragmentActivity;
import nz.co.bratebex.android.model.RESApplicationModel;

/**
 * The start and the home screen as a user meets them, against the stand-in server: the start's
 * storage check, its deep links, the permission prompts, the initial listing near the user and the
 * For sale / Rentals toggle.
 */
@RunWith(RESHostRunner.class)
public class RESStartActivityTest {

	/**
	 * Reads a TextView's current text as a String for comparison.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void startWaitsForStorageThenHomeShowsTheInitialListingNearTheUser() {
		RESLauncher.startDevice();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity start = RESLauncher.start(null);
		assertTrue(start instanceof RESStartActivity);
		assertEquals(start.getString(R.string._sdcard_not_mounted), text(start, R.id.problem_textview));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/emulated/0")));
		Activity home = RESLauncher.follow(start);
		assertTrue(home instanceof RESHomeFragmentActivity);
		assertTrue(start.isFinishing());

		// The for-sale listing nearest the device, its photo, and the driving distance to it.
		assertEquals("PROPERTIES FOR SALE", text(home, R.id.header_textview));
		assertEquals("27 Jervois Road, Ponsonby, Auckland", text(home, R.id.address_textview));
		assertEquals("$1,650,000", text(home, R.id.price_textview));
		// The distance is shown in brackets with one decimal in km. The actual text is the failure
		// message.
		assertTrue(text(home, R.id.open_home_textview), text(home, R.id.open_home_textview).matches("Open home .* \\(2\\.1km\\)"));
		ImageView photo = (ImageView) home.findViewById(R.id.listing_imageview);
		// A non-null applied job item means an image load job was applied to the photo view.
		assertNotNull(new JSAImageLoader.FileImageViewImageLoadHandler<Object>().getAppliedJobItem(photo));
	}

	@Test
	@Config(application = RESLauncher.GrantedApplication.class)
	public void laterLaunchWithBothPermissionsGrantedFindsTheUserWithoutAPrompt() {
		RESLauncher.startDevice();
		Activity home = RESLauncher.start(null);
		assertTrue(home instanceof RESHomeFragmentActivity);
		assertNull(shadowOf(home).getLastRequestedPermission());
		assertEquals("27 Jervois Road, Ponsonby, Auckland", text(home, R.id.address_textview));
		assertTrue(text(home, R.id.open_home_textview).endsWith("(2.1km)"));
	}

	@Test
	public void deepLinksOpenTheirScreensAndAnythingElseOpensHome() {
		RESLauncher.startDevice();
		Activity property = RESLauncher.start(Uri.parse("reapp://listing/1001"));
		assertTrue(property instanceof RESPropertyFragmentActivity);
		assertEquals(1001, property.getIntent().getIntExtra("listingId", 0));

		Activity map = RESLauncher.start(Uri.parse("reapp://map?lat=-36.84&lng=174.76"));
		assertTrue(map instanceof RESSearchMapActivity);
		assertTrue(((JSAGeoBounds) map.getIntent().getSerializableExtra("bounds")).contains(new LatLng(-36.84, 174.76)));

		// The search screen geocodes the address (the launcher's geocoder knows the stand-in's
		// places), then shows the map around the centre of Ponsonby.
		map = RESLauncher.start(Uri.parse("reapp://map?address=Ponsonby"));
		assertTrue(map instanceof RESSearchMapActivity);
		assertTrue(((JSAGeoBounds) map.getIntent().getSerializableExtra("bounds")).contains(new LatLng(-36.8535, 174.7435)));

		assertTrue(RESLauncher.start(Uri.parse("reapp://listing/abc")) instanceof RESHomeFragmentActivity);
		assertTrue(RESLauncher.start(Uri.parse("reapp://elsewhere")) instanceof RESHomeFragmentActivity);
	}

	@Test
	public void refusedLocationIsExplainedAndAskedAgainThenTheListingFollows() {
		RESLauncher.startDevice();
		// Built directly with Robolectric and not through RESLauncher, so the home screen makes
		// its own permission request.
		Activity home = Robolectric.buildActivity(RESHomeFragmentActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		// The results follow the order of the requested permissions: the first is refused and the
		// second granted.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		// The refusal shows exactly one explaining dialog, and its OK asks again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		request = shadowOf(home).getLastRequestedPermission();
		// The second request asks for fine location alone.
		assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
		// Granted in the shadow application as well, so the app's own permission check agrees with
		// the result passed in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The last started service is the one that updates the user's location. Settling lets it
		// finish, so the nearest listing appears.
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		assertEquals(RESLocationUtil.UpdateUserLocationIntentService.class.getName(),
				started.get(started.size() - 1).getComponent().getClassName());
		RESLauncher.settle();
		assertEquals("27 Jervois Road, Ponsonby, Auckland", text(home, R.id.address_textview));
	}

	@Test
	public void toggleSwitchesToRentalsAfterTheFlip() {
		RESLauncher.startDevice();
		AppCompatActivity home = (AppCompatActivity) RESLauncher.start(null);
		home.findViewById(R.id.property_type_view).performClick();
		// A second tap while the flip runs is ignored; the type changes half-way through the flip.
		home.findViewById(R.id.property_type_view).performClick();
		assertEquals(1, RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(5, RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		RESLauncher.settle();
		assertEquals(5, RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId());

		assertEquals("Rentals", home.getSupportActionBar().getTitle());
		assertEquals("PROPERTIES FOR RENT", text(home, R.id.header_textview));
		assertEquals("12/150 Ponsonby Road, Ponsonby, Auckland", text(home, R.id.address_textview));
		// The toggle now offers the other type, For Sale.
		assertEquals("For Sale", text(home, R.id.property_type_textview));
		// A new process's model reads the type back.
		assertEquals(5, new RESApplicationModel(home).getCurrentListingTypeId());
	}
}
