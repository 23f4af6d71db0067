/*
 * Tests the server request layer against RESStubServer, which is started once for the whole class
 * and stopped after it. A job started as a service is run by runStartedService. That helper takes
 * the queued start intent of the named class, runs the service until it stops itself and then
 * idles the main looper. Jobs that run as AsyncTasks go through run, which blocks on the result
 * and then idles the main looper. Results are read where the app reads them: the model, the
 * database helpers, the property-images folder, broadcasts and toasts. Because runStartedService
 * consumes intents in queue order, each call needs its own start, queued after the intents already
 * taken.
 */
package nz.co.bratebex.android.lib.eo.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.bratebex.android.R;
import nz.co.bratebex.android.core.RESApplication;
import nz.co.bratebex.android.launcher.RESHostRunner;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESImageLoader;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob;
import nz.co.bratebex.android.lib.eo.server.job.myproperty.RESAddMyPropertyListingJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESAgentEnquiryResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingDetailResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.util.RESImageUtil;
import nz.co.bratebex.android.stub.server.RESStubServer;

/**
 * The server layer against the stand-in server, each job run through the service or task the app
 * starts it with, and checked where the app reads its result: the model, the database, the files.
 */
@RunWith(RESHostRunner.class)
@Config(application = RESApplication.class)
public class RESServerRequestUtilTest {

	/**
	 * A listing id the server answers for. The tests use 999999 as an id it does not know.
	 */
	private static final int LISTING_ID = 1001;

	private Application mApplication;
	private RESApplicationModelBase mModel;
	private JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig> mListener;

	@BeforeClass
	public static void startServer() {
		// One server serves every test in the class.
		RESStubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		RESStubServer.stop();
	}

	@Before
	public void setUp() {
		mApplication = RuntimeEnvironment.getApplication();
		// Both fields are read again before each test.
		mModel = RESApplicationBase.getApplicationModelBase();
	}

	/**
	 * Runs the started service of that class (dropping the starts before it) until it has stopped
	 * itself, then delivers what its jobs posted to the UI thread.
	 */
	private void runStartedService(Class<? extends Service> serviceClass) throws Exception {
		// Each pass takes the next queued start intent and drops it if it targets another class.
		// The assertion fails once the queue runs dry, so a start queued earlier and already
		// dropped cannot be found by a later call.
		Intent intent;
		do {
			intent = shadowOf(mApplication).getNextStartedService();
			assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
		} while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
		// Flags 0 and start id 1. The service is then polled, since its work does not have to be
		// done when startCommand returns.
		Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
		// Allows 20 s for the service to stop itself, checking every 10 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (!shadowOf(service).isStoppedBySelf()) {
			assertTrue(serviceClass.getSimpleName() + " did not finish", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the task as the app does and returns its result once the UI thread has had it. */
	private <T> T run(AsyncTask<Void, Void, T> task) throws Exception {
		// get blocks the test thread until the background result exists, and it rethrows a
		// background failure as an ExecutionException. onPostExecute runs only when the main
		// looper is idled.
		T result = task.execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/**
	 * Registers a receiver for the given actions and returns a list it fills in arrival order.
	 * Call it before the jobs start so none of their broadcasts are missed.
	 */
	private List<String> recordBroadcasts(String... actions) {
		final List<String> received = new ArrayList<String>();
		new JSABroadcastHandler(mApplication, new JSABroadcastReceiver() {
			@Override
			public void onReceiveBroadcast(String action, Intent data) {
				received.add(action);
			}
		}, actions).startHandling();
		return received;
	}

	/**
	 * Returns null for a listing the server does not know, as the details test checks with 999999.
	 */
	private RESListing.FullListing loadDetails(int listingId) throws Exception {
		return run(new RESServerRequestUtil.SendListingDetailsRequestAsyncTask(mApplication, new RESListingDetailResource.ListingDetailsRequest(listingId)));
	}

	@Test
	public void listingsAndMapListingsReachTheModelAndTheDatabase() throws Exception {
		RESListingResource.ListingsRequest request = new RESListingResource.ListingsRequest();
		request.setListingTypeId(1);
		request.setResponseFormatFull();
		// A full request gives full listings, as the search screen reads them.
		RESListingResource.FullListingsResult listings = (RESListingResource.FullListingsResult) run(new RESServerRequestUtil.SendListingsRequestAsyncTask(mApplication, request));
		assertFalse(listings.listings.isEmpty());
		// A full listings page is cached in the database, where the details screen reads it.
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
		RESListing.FullListing first = listings.listings.get(0);
		// The cache is keyed by the listing id as a string. The first listing's teaser must match
		// the one held in the database.
		assertEquals(first.teaser, RESApplicationBase.getDbHelperBase().getDbListingDetail().getItem(Integer.toString(first.id), db, false).teaser);

		RESMapListingResource.MapListingsRequest mapRequest = new RESMapListingResource.MapListingsRequest();
		mapRequest.setListingTypeId(1);
		mapRequest.setBounds(JSALocationUtil.getLatLngBounds(Arrays.asList(new LatLng(-37.5, 174.0), new LatLng(-36.0, 175.5))));
		mapRequest.setZoomLevel(10);
		RESServerRequestUtil.SendMapListingsRequestIntentService.startService(mApplication, mapRequest);
		runStartedService(RESServerRequestUtil.SendMapListingsRequestIntentService.class);
		// Map results are looked up with the same request object that was sent. A count of 0 means
		// no map request is still counted as in flight.
		RESMapListingResource.MapListingsResult mapListings = mModel.getCurrentMapListings().get(mapRequest);
		assertNotNull(mapListings);
		assertEquals(0, mModel.getCurrentMapListingRequestCount());
	}

	@Test
	public void detailsAreCachedAndTheInitialListingHasADrivingDistance() throws Exception {
		RESListing.FullListing listing = loadDetails(LISTING_ID);
		assertEquals(LISTING_ID, listing.id);
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
		// A detail that has just been loaded needs no refresh.
		assertFalse(RESApplicationBase.getDbHelperBase().getDbListingDetail().isDataRefreshRequired(LISTING_ID, db));
		// An unknown listing fails: no result, nothing cached.
		assertNull(loadDetails(999999));

		// The initial-listings request uses the model's current listing type and a point near the
		// city centre.
		int listingTypeId = mModel.getCurrentListingTypeId();
		RESServerRequestUtil.SendInitialListingsRequestIntentService.startService(mApplication,
				new RESInitialListingResource.InitialListingsRequest(listingTypeId, new LatLng(-36.85, 174.76)));
		runStartedService(RESServerRequestUtil.SendInitialListingsRequestIntentService.class);
		RESListing.FullListing initial = mModel.getCurrentInitialListing();
		assertNotNull(initial);

		// The route runs from the user to the listing; its length is the sum of its legs.
		mModel.setCurrentUserLocation(JSALocationUtil.newLocation(-36.90, 174.70));
		RESServerRequestUtil.GetDrivingDistanceIntentService.startService(mApplication, initial.id,
				new LatLng(initial.location.get(1), initial.location.get(0)));
		runStartedService(RESServerRequestUtil.GetDrivingDistanceIntentService.class);
		Integer distance = mModel.getCachedListingDistance(initial.id);
		assertNotNull(distance);
		// Only a lower bound is checked, not an exact length.
		assertTrue("distance " + distance, distance > 1000);
	}

	@Test
	public void anEnquiryIsSentOrRefused() throws Exception {
		List<String> broadcasts = recordBroadcasts("sendAgentEnquiryComplete", "sendAgentEnquiryFailed");
		RESServerRequestUtil.SendAgentEnquiryRequestIntentService.startService(mApplication,
				new RESAgentEnquiryResource.AgentEnquiryRequest(LISTING_ID, "jo@example.com", "021 123", "Is it still for sale?"));
		runStartedService(RESServerRequestUtil.SendAgentEnquiryRequestIntentService.class);
		RESServerRequestUtil.SendAgentEnquiryRequestIntentService.startService(mApplication,
				new RESAgentEnquiryResource.AgentEnquiryRequest(LISTING_ID, "not an address", "021 123", "Hi"));
		runStartedService(RESServerRequestUtil.SendAgentEnquiryRequestIntentService.class);
		assertEquals(Arrays.asList("sendAgentEnquiryComplete", "sendAgentEnquiryFailed"), broadcasts);
		assertEquals(mApplication.getString(R.string.error_sending_agent_enquiry), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myPropertyIsSynchronisedBothWays() throws Exception {
		String email = "sync@example.com", password = "secret";
		// A fresh address succeeds. The same address again, and a wrong password, must both fail.
		assertTrue(run(new RESServerRequestUtil.CreateUserAccountAsyncTask(mApplication, email, password, "Jo", "Bloggs")).mSuccess);
		assertFalse("a second account for the e-mail is refused",
				run(new RESServerRequestUtil.CreateUserAccountAsyncTask(mApplication, email, password, "Jo", "Bloggs")).mSuccess);
		assertFalse(run(new RESServerRequestUtil.LoginUserAsyncTask(mApplication, email, "wrong")).mSuccess);
		logIn(email, password);

		// The listing is saved, commented on, rated and its open home planned, as the screens do.
		RESListing.FullListing listing = loadDetails(LISTING_ID);
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();
		// The listing is saved straight into the local table, as the save action does, and then
		// pushed to the server by a sync.
		RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().insertItem(LISTING_ID, db);
		RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.startServiceLoggedIn(mApplication);
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class);
		RESServerRequestUtil.UpdateMyPropertyDetailsIntentService.startServiceAddComment(mApplication, LISTING_ID, 2, "Big garden");
		// Each update job is followed by a sync run. runStartedService asserts that the update
		// started that sync.
		runStartedService(RESServerRequestUtil.UpdateMyPropertyDetailsIntentService.class);
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class);
		RESServerRequestUtil.UpdateMyPropertyDetailsIntentService.startServiceSetRating(mApplication, LISTING_ID, 2, 1);
		runStartedService(RESServerRequestUtil.UpdateMyPropertyDetailsIntentService.class);
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class);
		// Adding the open home through RESDbUtil is expected to start the open-homes sync that is
		// run next.
		RESDbUtil.AddOpenHomeIntentService.startService(mApplication, listing, listing.open_homes.get(0).id);
		runStartedService(RESDbUtil.AddOpenHomeIntentService.class);
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.class);

		// Logging out clears the device; logging in again brings it all back from the server.
		RESServerRequestUtil.LogoutUserIntentService.startService(mApplication);
		runStartedService(RESServerRequestUtil.LogoutUserIntentService.class);
		// Logout must leave no saved listing on the device.
		assertEquals(0, RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().getAllItemsCount(db, false));
		logIn(email, password);
		RESListing.MyPropertyListing saved = RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().getItem(Integer.toString(LISTING_ID), db, true);
		assertNotNull(saved);
		assertEquals("Big garden", saved.comments.get(0).comment);
		assertEquals(1, saved.ratings.get(0).rating);
		assertEquals(listing.open_homes.get(0).id,
				RESApplicationBase.getDbHelperBase().getDbOpenHome().getAllItems(db, false).get(0).id);

		// Saved on another device, then a sync whose fetch is refused (the password was changed
		// there): the next sync adds that listing here rather than deleting it on the server.
		assertTrue(JSABackgroundJob.Helper.execute(new RESAddMyPropertyListingJob(), mApplication,
				RESAddMyPropertyListingJob.buildBundle(1006), new Handler(Looper.getMainLooper())));
		mModel.setLoggedInUser(email, "changed");
		RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.startServiceLoggedIn(mApplication);
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class);
		// The right password again. The login's listings sync must bring listing 1006 down.
		logIn(email, password);
		assertNotNull(RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().getItem("1006", db, false));
	}

	/** Logs in as the app does, then runs the two synchronisations the login starts. */
	private void logIn(String email, String password) throws Exception {
		// The login is expected to queue the listings sync before the open-homes sync.
		// runStartedService drops intents it passes over, so the reverse order would make the
		// second run fail.
		assertTrue(run(new RESServerRequestUtil.LoginUserAsyncTask(mApplication, email, password)).mSuccess);
		assertTrue(mModel.isUserLoggedIn());
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.class);
		runStartedService(RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.class);
	}

	@Test
	public void aPhotoIsDownloadedIntoItsFolderAndShown() throws Exception {
		RESListing.FullListing listing = loadDetails(LISTING_ID);
		RESImageLoader loader = new RESImageLoader(mApplication);
		final List<String> failures = new ArrayList<String>();
		// The loader holds its listeners weakly, so the test keeps this one in a field.
		mListener = new JSAImageLoader.SimpleImageLoadListener<RESDownloadImageJob.DownloadConfig>() {
			@Override
			public void onFailure(RESDownloadImageJob.DownloadConfig jobItem, Object target) {
				failures.add("failed");
			}
		};
		ImageView shown = new ImageView(mApplication);
		ImageView missing = new ImageView(mApplication);
		// The view for the photo the server lacks gets a default image first, so the failure path
		// can be checked to leave it in place.
		loader.setDefaultImage(missing, android.R.drawable.ic_menu_gallery);
		// Both loads use the same listing id for the images folder and share one listener.
		loader.loadPropertyImage(shown, RESImageUtil.PropertyImageRetriever.getPropertyImageUrl(listing), 200, null, String.valueOf(LISTING_ID), mListener);
		loader.loadPropertyImage(missing, "0123456789abcdef0123456789abcdef", 200, null, String.valueOf(LISTING_ID), mListener);
		// Each pass idles the main looper, so the loaders' results posted there are delivered. The
		// loop gives up after 20 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (RESImageLoader.isImageLoading(shown) || RESImageLoader.isImageLoading(missing)) {
			assertTrue("images did not load", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shown.getDrawable() instanceof BitmapDrawable);
		// Exactly one file may be in the folder. The failed load must write nothing, and the
		// folder must start out empty.
		assertEquals(1, new File(RESApplicationBase.getPropertyImagesFolder()).list().length);
		// The photo the server lacks fails and leaves the default image.
		assertEquals(Arrays.asList("failed"), failures);
		// The drawable must still be the one created from the default resource.
		assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(missing.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theStartWorkFillsRegionsAndListingTypes() throws Exception {
		// The application's start has started them.
		runStartedService(RESServerRequestUtil.SendRegionsRequestIntentService.class);
		runStartedService(RESServerRequestUtil.SendListingTypesRequestIntentService.class);
		assertEquals(4, mModel.getCachedRegions().size());
		assertEquals(mModel.getCurrentListingTypeId(), mModel.getCurrentCachedListingType().id);
		assertFalse(mModel.getCachedListingTypeSubTypes().isEmpty());
	}
}
