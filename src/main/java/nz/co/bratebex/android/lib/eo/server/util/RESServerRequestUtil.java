/*
 * Wraps the app's server and database jobs so that callers can run them in the background, either
 * as Android IntentService subclasses or as AsyncTask subclasses. Each service builds one job
 * instance in its no-argument constructor. Its static start helpers turn the caller's request into
 * an argument bundle using that job's static buildBundle methods, then pass the bundle and the
 * service class to the inherited startService helper. Each AsyncTask variant takes the same kind
 * of request plus a Context and is typed to the result the caller gets back. Every service here
 * extends the private LoggedBackgroundJobIntentService, which sets a thread count and a
 * debug-dependent duration. The two My Property synchronise services can be started only when the
 * application model reports a logged-in user, or can have their start posted to the UI thread.
 */
package nz.co.bratebex.android.lib.eo.server.util;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.job.RESUpdateMyPropertyDetailsJob;
import nz.co.bratebex.android.lib.eo.server.job.RESAgentEnquiryJob;
import nz.co.bratebex.android.lib.eo.server.job.RESDistrictJob;
import nz.co.bratebex.android.lib.eo.server.job.RESDrivingDistanceJob;
import nz.co.bratebex.android.lib.eo.server.job.RESExpireMyPropertyListingsJob;
import nz.co.bratebex.android.lib.eo.server.job.RESExpireOpenHomesListingsJob;
import nz.co.bratebex.android.lib.eo.server.job.RESExpireRecentListingsJob;
import nz.co.bratebex.android.lib.eo.server.job.RESFeaturedListingJob;
import nz.co.bratebex.android.lib.eo.server.job.RESGeocodeMapListingJob;
import nz.co.bratebex.android.lib.eo.server.job.RESInitialListingJob;
import nz.co.bratebex.android.lib.eo.server.job.RESListingDetailJob;
import nz.co.bratebex.android.lib.eo.server.job.RESListingJob;
import nz.co.bratebex.android.lib.eo.server.job.RESListingTypeJob;
import nz.co.bratebex.android.lib.eo.server.job.RESMapListingJob;
import nz.co.bratebex.android.lib.eo.server.job.RESPricingMethodJob;
import nz.co.bratebex.android.lib.eo.server.job.RESRegionJob;
import nz.co.bratebex.android.lib.eo.server.job.RESSuburbJob;
import nz.co.bratebex.android.lib.eo.server.job.RESUpdateOpenHomesJob;
import nz.co.bratebex.android.lib.eo.server.job.RESWestpacJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadAdImageJob;
import nz.co.bratebex.android.lib.eo.server.job.myproperty.RESSynchroniseMyPropertyListingsJob;
import nz.co.bratebex.android.lib.eo.server.job.myproperty.RESSynchroniseMyPropertyOpenHomesJob;
import nz.co.bratebex.android.lib.eo.server.job.user.RESCreateUserAccountJob;
import nz.co.bratebex.android.lib.eo.server.job.user.RESLoginUserJob;
import nz.co.bratebex.android.lib.eo.server.job.user.RESLogoutUserJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESAgentEnquiryResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESFeaturedListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESInitialListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingDetailResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;

/**
 * Holds only nested classes and keeps no state of its own; the service and task types inside are
 * what callers use.
 */
public final class RESServerRequestUtil {

    /**
     * Runs listing searches through RESListingJob and passes 5 as the thread count, where the
     * one-argument base constructor uses 1.
     */
    public static class SendListingsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendListingsRequestIntentService() {
            super(new RESListingJob(), 5);
        }

        /**
         * The request is never put on the intent directly: RESListingJob.buildBundleGetListings
         * turns it into a bundle, and that bundle becomes the job's input.
         */
        public static void startService(final Context context, final RESListingResource.ListingsRequest listingsRequest) {
            startService(context, SendListingsRequestIntentService.class, RESListingJob.buildBundleGetListings(listingsRequest));
        }
    }

    /**
     * AsyncTask form of the listing search for callers that want a ListingsResult back from the
     * task instead of starting a service.
     */
    public static class SendListingsRequestAsyncTask extends JSABackgroundJobAsyncTask<RESListingResource.ListingsResult> {
        public SendListingsRequestAsyncTask(final Context context, final RESListingResource.ListingsRequest listingsRequest) {
            super(new RESListingJob(), context, RESListingJob.buildBundleGetListings(listingsRequest));
        }

        /**
         * Same as the two-argument constructor, except that offset is passed to the two-argument
         * buildBundleGetListings, so it travels in the bundle.
         */
        public SendListingsRequestAsyncTask(final Context context, final RESListingResource.ListingsRequest listingsRequest, final int offset) {
            super(new RESListingJob(), context, RESListingJob.buildBundleGetListings(listingsRequest, offset));
        }
    }

    /**
     * Map listing searches run through RESMapListingJob with a thread count of 10, the highest in
     * this file.
     */
    public static class SendMapListingsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendMapListingsRequestIntentService() {
            super(new RESMapListingJob(), 10);
        }

        public static void startService(final Context context, final RESMapListingResource.MapListingsRequest mapListingsRequest) {
            startService(context, SendMapListingsRequestIntentService.class, RESMapListingJob.buildBundleGetMapListings(mapListingsRequest));
        }
    }

    /**
     * AsyncTask counterpart of SendMapListingsRequestIntentService; it builds the bundle the same
     * way and returns a MapListingsResult.
     */
    public static class SendMapListingsRequestAsyncTask extends JSABackgroundJobAsyncTask<RESMapListingResource.MapListingsResult> {
        public SendMapListingsRequestAsyncTask(final Context context, final RESMapListingResource.MapListingsRequest mapListingsRequest) {
            super(new RESMapListingJob(), context, RESMapListingJob.buildBundleGetMapListings(mapListingsRequest));
        }
    }

    /**
     * Runs a RESMapListingJob with the same map-listings bundle as
     * SendMapListingsRequestIntentService, but through the one-argument base constructor, so its
     * thread count is 1 instead of 10.
     */
    public static class SendGeocodeMapListingsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendGeocodeMapListingsRequestIntentService() {
            super(new RESMapListingJob());
        }

        public static void startService(final Context context, final RESMapListingResource.MapListingsRequest mapListingsRequest) {
            startService(context, SendGeocodeMapListingsRequestIntentService.class, RESMapListingJob.buildBundleGetMapListings(mapListingsRequest));
        }

    }

    /**
     * Pairs a free-text location with a map-listings request in one bundle for
     * RESGeocodeMapListingJob; the task result is typed as JSAGeoBounds, not as a listings result.
     */
    public static class SendGeocodeMapListingsRequestAsyncTask extends JSABackgroundJobAsyncTask<JSAGeoBounds> {
        public SendGeocodeMapListingsRequestAsyncTask(final Context context, final String location, final RESMapListingResource.MapListingsRequest mapListingsRequest) {
            super(new RESGeocodeMapListingJob(), context, RESGeocodeMapListingJob.buildBundleGetMapListings(location, mapListingsRequest));
        }
    }

    /**
     * Fetches full listing details in a service through RESListingDetailJob, with the default
     * thread count of 1.
     */
    public static class SendListingDetailsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendListingDetailsRequestIntentService() {
            super(new RESListingDetailJob());
        }

        public static void startService(final Context context, final RESListingDetailResource.ListingDetailsRequest listingDetailsRequest) {
            startService(context, SendListingDetailsRequestIntentService.class, RESListingDetailJob.buildBundleGetListingDetails(listingDetailsRequest));
        }
    }

    /**
     * AsyncTask form of the detail request, typed to return a RESListing.FullListing.
     */
    public static class SendListingDetailsRequestAsyncTask extends JSABackgroundJobAsyncTask<RESListing.FullListing> {
        public SendListingDetailsRequestAsyncTask(final Context context, final RESListingDetailResource.ListingDetailsRequest listingDetailsRequest) {
            super(new RESListingDetailJob(), context, RESListingDetailJob.buildBundleGetListingDetails(listingDetailsRequest));
        }
    }

    /**
     * Uses the same RESListingDetailJob as SendListingDetailsRequestIntentService. The only
     * difference is that its bundle comes from buildBundlePingService, so the bundle contents are
     * what the job receives to tell the two operations apart.
     */
    public static class PingListingDetailsServiceIntentService extends LoggedBackgroundJobIntentService {
        public PingListingDetailsServiceIntentService() {
            super(new RESListingDetailJob());
        }

        public static void startService(final Context context, final RESListingDetailResource.ListingDetailsRequest listingDetailsRequest) {
            startService(context, PingListingDetailsServiceIntentService.class, RESListingDetailJob.buildBundlePingService(listingDetailsRequest));
        }
    }

    /**
     * Featured listings request; the bundle comes from
     * RESFeaturedListingJob.buildBundleGetFeaturedListings.
     */
    public static class SendFeaturedListingsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendFeaturedListingsRequestIntentService() {
            super(new RESFeaturedListingJob());
        }

        public static void startService(final Context context, final RESFeaturedListingResource.FeaturedListingsRequest featuredListingsRequest) {
            startService(context, SendFeaturedListingsRequestIntentService.class, RESFeaturedListingJob.buildBundleGetFeaturedListings(featuredListingsRequest));
        }
    }

    public static class SendInitialListingsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendInitialListingsRequestIntentService() {
            // Passing 1 explicitly gives the same thread count that the one-argument base
            // constructor would use.
            super(new RESInitialListingJob(), 1);
        }

        public static void startService(final Context context, final RESInitialListingResource.InitialListingsRequest initialListingsRequest) {
            startService(context, SendInitialListingsRequestIntentService.class, RESInitialListingJob.buildBundleGetInitialListings(initialListingsRequest));
        }
    }

    /**
     * Sends an agent enquiry; the request object is turned into a bundle by RESAgentEnquiryJob
     * before the service starts.
     */
    public static class SendAgentEnquiryRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendAgentEnquiryRequestIntentService() {
            super(new RESAgentEnquiryJob());
        }

        public static void startService(final Context context, RESAgentEnquiryResource.AgentEnquiryRequest agentEnquiryRequest) {
            startService(context, SendAgentEnquiryRequestIntentService.class, RESAgentEnquiryJob.buildBundleAgentEnquiry(agentEnquiryRequest));
        }
    }

    /**
     * A single RESWestpacJob serves two operations. startServiceRates and startServiceLocations
     * differ only in which argument-free bundle builder they call.
     */
    public static class SendWestpacRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendWestpacRequestIntentService() {
            super(new RESWestpacJob());
        }

        public static void startServiceRates(final Context context) {
            startService(context, SendWestpacRequestIntentService.class, RESWestpacJob.buildBundleGetRates());
        }

        public static void startServiceLocations(final Context context) {
            startService(context, SendWestpacRequestIntentService.class, RESWestpacJob.buildBundleGetLocations());
        }
    }

    /**
     * Has no static start helper, so a caller must build and send the Intent itself, and any
     * extras the job reads must be put there by that caller.
     */
    public static class UpdateOpenHomesIntentService extends LoggedBackgroundJobIntentService {
        public UpdateOpenHomesIntentService() {
            super(new RESUpdateOpenHomesJob());
        }
    }

    /**
     * Driving-distance lookups run one at a time, with a thread count of 1. Both overloads key the
     * request by listingId and differ only in how the destination is given.
     */
    public static class GetDrivingDistanceIntentService extends LoggedBackgroundJobIntentService {
        public GetDrivingDistanceIntentService() {
            super(new RESDrivingDistanceJob(), 1);
        }

        /**
         * Destination given as map coordinates.
         */
        public static void startService(final Context context, final int listingId, final LatLng destination) {
            startService(context, GetDrivingDistanceIntentService.class, RESDrivingDistanceJob.buildBundle(listingId, destination));
        }

        /**
         * Destination given as a string; RESDrivingDistanceJob.buildBundle has a matching
         * overload.
         */
        public static void startService(final Context context, final int listingId, final String destination) {
            startService(context, GetDrivingDistanceIntentService.class, RESDrivingDistanceJob.buildBundle(listingId, destination));
        }
    }

    /**
     * ExpireMyPropertyListingsIntentService, ExpireOpenHomesListingsIntentService and
     * ExpireRecentListingsIntentService follow the same pattern: no start helper, so callers send
     * their own Intent to run the job.
     */
    public static class ExpireMyPropertyListingsIntentService extends LoggedBackgroundJobIntentService {
        public ExpireMyPropertyListingsIntentService() {
            super(new RESExpireMyPropertyListingsJob());
        }
    }

    public static class ExpireOpenHomesListingsIntentService extends LoggedBackgroundJobIntentService {
        public ExpireOpenHomesListingsIntentService() {
            super(new RESExpireOpenHomesListingsJob());
        }
    }

    public static class ExpireRecentListingsIntentService extends LoggedBackgroundJobIntentService {
        public ExpireRecentListingsIntentService() {
            super(new RESExpireRecentListingsJob());
        }
    }

    /**
     * Downloads the ad image for the given section, one at a time, with a thread count of 1.
     */
    public static class DownloadAdImageIntentService extends LoggedBackgroundJobIntentService {
        public DownloadAdImageIntentService() {
            super(new RESDownloadAdImageJob(), 1);
        }

        public static void startService(final Context context, final String section) {
            startService(context, DownloadAdImageIntentService.class, RESDownloadAdImageJob.buildBundle(section));
        }
    }

    /**
     * The resultRequired flag is carried in the bundle to RESPricingMethodJob, so each caller
     * chooses it per start.
     */
    public static class SendPricingMethodsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendPricingMethodsRequestIntentService() {
            super(new RESPricingMethodJob());
        }

        public static void startService(final Context context, final boolean resultRequired) {
            startService(context, SendPricingMethodsRequestIntentService.class, RESPricingMethodJob.buildBundle(resultRequired));
        }
    }

    /**
     * SendListingTypesRequestIntentService and SendRegionsRequestIntentService have no start
     * helper, unlike the suburb and district services below, which take a resultRequired flag.
     */
    public static class SendListingTypesRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendListingTypesRequestIntentService() {
            super(new RESListingTypeJob());
        }
    }

    public static class SendRegionsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendRegionsRequestIntentService() {
            super(new RESRegionJob());
        }
    }

    public static class SendSuburbsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendSuburbsRequestIntentService() {
            super(new RESSuburbJob());
        }

        /**
         * Same shape as the pricing-method starter: the resultRequired flag goes into the bundle
         * built by RESSuburbJob.
         */
        public static void startService(final Context context, final boolean resultRequired) {
            startService(context, SendSuburbsRequestIntentService.class, RESSuburbJob.buildBundle(resultRequired));
        }
    }

    public static class SendDistrictsRequestIntentService extends LoggedBackgroundJobIntentService {
        public SendDistrictsRequestIntentService() {
            super(new RESDistrictJob());
        }

        /**
         * Same as the suburb starter, but the bundle is built by RESDistrictJob.
         */
        public static void startService(final Context context, final boolean resultRequired) {
            startService(context, SendDistrictsRequestIntentService.class, RESDistrictJob.buildBundle(resultRequired));
        }
    }

    /**
     * Synchronises the user's My Property listings. Only startServiceMigrateLegacyListingsOnly
     * adds a bundle; every other starter sends a bare Intent.
     */
    public static class SynchroniseMyPropertyListingsIntentService extends LoggedBackgroundJobIntentService {
        public SynchroniseMyPropertyListingsIntentService() {
            super(new RESSynchroniseMyPropertyListingsJob());
        }

        /**
         * Sends the bundle from buildBundleMigrateLegacyListingsOnly, which the job receives in
         * place of an empty Intent.
         */
        public static void startServiceMigrateLegacyListingsOnly(final Context context) {
            startService(context, SynchroniseMyPropertyListingsIntentService.class, RESSynchroniseMyPropertyListingsJob.buildBundleMigrateLegacyListingsOnly());
        }

        /**
         * Checks the application model's login state on the calling thread. It returns true only
         * when a start was requested; a false result means nothing was started.
         */
        public static boolean startServiceLoggedIn(final Context context) {
            boolean result = false;
            if (RESApplicationBase.getApplicationModelBase().isUserLoggedIn()) {
                startService(context);
                result = true;
            }
            return result;
        }

        /**
         * Builds a bare Intent and calls context.startService directly, skipping the bundle
         * helper, so the job receives no extras.
         */
        public static void startService(final Context context) {
            final Intent intent = new Intent(context, SynchroniseMyPropertyListingsIntentService.class);
            context.startService(intent);
        }

        /**
         * The login check runs right away on the calling thread, but the start itself is posted. A
         * true result therefore means the start was queued, not that it has run yet.
         */
        public static boolean startServiceOnUiThreadLoggedIn(final Context context) {
            boolean result = false;
            if (RESApplicationBase.getApplicationModelBase().isUserLoggedIn()) {
                startServiceOnUiThread(context);
                result = true;
            }
            return result;
        }

        /**
         * Posts the start through RESApplicationBase.runOnUiThread. The captured context is used
         * when the Runnable runs, so it must still be usable then.
         */
        public static void startServiceOnUiThread(final Context context) {
            RESApplicationBase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startService(context);
                }
            });
        }
    }

    /**
     * Same start pattern as the listings synchronise service, except that there is no
     * legacy-migration starter, and it runs RESSynchroniseMyPropertyOpenHomesJob.
     */
    public static class SynchroniseMyPropertyOpenHomesIntentService extends LoggedBackgroundJobIntentService {
        public SynchroniseMyPropertyOpenHomesIntentService() {
            super(new RESSynchroniseMyPropertyOpenHomesJob());
        }

        /**
         * Returns false, and starts nothing, when the application model reports no logged-in user.
         */
        public static boolean startServiceLoggedIn(final Context context) {
            boolean result = false;
            if (RESApplicationBase.getApplicationModelBase().isUserLoggedIn()) {
                startService(context);
                result = true;
            }
            return result;
        }

        public static void startService(final Context context) {
            final Intent intent = new Intent(context, SynchroniseMyPropertyOpenHomesIntentService.class);
            context.startService(intent);
        }

        /**
         * Login is checked now and the start is posted to the UI thread. The returned true means
         * the start was queued.
         */
        public static boolean startServiceOnUiThreadLoggedIn(final Context context) {
            boolean result = false;
            if (RESApplicationBase.getApplicationModelBase().isUserLoggedIn()) {
                startServiceOnUiThread(context);
                result = true;
            }
            return result;
        }

        public static void startServiceOnUiThread(final Context context) {
            RESApplicationBase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startService(context);
                }
            });
        }
    }

    /**
     * Each starter targets one category of one listing through listingId and categoryId. The
     * update and delete forms also take an index to pick an existing comment or photo, while the
     * add forms take none.
     */
    public static class UpdateMyPropertyDetailsIntentService extends LoggedBackgroundJobIntentService {
        public UpdateMyPropertyDetailsIntentService() {
            super(new RESUpdateMyPropertyDetailsJob());
        }

        public static void startServiceAddComment(final Context context, final int listingId, final int categoryId, final String comment) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleAddComment(listingId, categoryId, comment));
        }

        /**
         * Index and new text are both bundled, so the job gets the position of the entry to
         * replace along with the replacement comment.
         */
        public static void startServiceUpdateComment(final Context context, final int listingId, final int categoryId, final int index, final String comment) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleUpdateComment(listingId, categoryId, index, comment));
        }

        public static void startServiceDeleteComment(final Context context, final int listingId, final int categoryId, final int index) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleDeleteComment(listingId, categoryId, index));
        }

        /**
         * The photo is passed as a String; what that string holds is decided by
         * RESUpdateMyPropertyDetailsJob.
         */
        public static void startServiceAddPhoto(final Context context, final int listingId, final int categoryId, final String photo) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleAddPhoto(listingId, categoryId, photo));
        }

        public static void startServiceUpdatePhoto(final Context context, final int listingId, final int categoryId, final int index, final String photo) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleUpdatePhoto(listingId, categoryId, index, photo));
        }

        public static void startServiceDeletePhoto(final Context context, final int listingId, final int categoryId, final int index) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleDeletePhoto(listingId, categoryId, index));
        }

        /**
         * Rating is a plain int in the bundle, and any range rules are left to
         * RESUpdateMyPropertyDetailsJob.
         */
        public static void startServiceSetRating(final Context context, final int listingId, final int categoryId, final int rating) {
            startService(context, UpdateMyPropertyDetailsIntentService.class, RESUpdateMyPropertyDetailsJob.buildBundleSetRating(listingId, categoryId, rating));
        }
    }

    /**
     * Login runs as an AsyncTask so the caller receives a RESLoginUserJob.Result; the credentials
     * go into the bundle unchanged.
     */
    public static class LoginUserAsyncTask extends JSABackgroundJobAsyncTask<RESLoginUserJob.Result> {
        public LoginUserAsyncTask(final Context context, final String username, final String password) {
            super(new RESLoginUserJob(), context, RESLoginUserJob.buildBundle(username, password));
        }
    }

    /**
     * Logout has no login check, unlike the synchronise starters; it sends a bare Intent to run
     * RESLogoutUserJob.
     */
    public static class LogoutUserIntentService extends LoggedBackgroundJobIntentService {
        public LogoutUserIntentService() {
            super(new RESLogoutUserJob());
        }

        public static void startService(final Context context) {
            final Intent intent = new Intent(context, LogoutUserIntentService.class);
            context.startService(intent);
        }
    }

    /**
     * Account creation runs as an AsyncTask returning RESCreateUserAccountJob.Result, and all four
     * fields are passed to the job's buildBundle.
     */
    public static class CreateUserAccountAsyncTask extends JSABackgroundJobAsyncTask<RESCreateUserAccountJob.Result> {
        public CreateUserAccountAsyncTask(final Context context, final String username, final String password,
                                          final String firstName, final String lastName) {
            super(new RESCreateUserAccountJob(), context, RESCreateUserAccountJob.buildBundle(username, password, firstName, lastName));
        }
    }

    /**
     * Common base for every service in this file. It fixes the third constructor argument so that
     * subclasses choose only the job and, optionally, the thread count.
     */
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {
        LoggedBackgroundJobIntentService(final JSABackgroundJob<?> job) {
            // The one-argument form uses a thread count of 1. When debugging, the third argument
            // is 30 × 1000 = 30000 ms; otherwise it is 0.
            super(job, 1, RESApplicationBase.isDebugging() ? 30L * DateUtils.SECOND_IN_MILLIS : 0L);
        }

        /**
         * Same debug-dependent duration, but with the thread count chosen by the subclass, for
         * example 5 for listings and 10 for map listings.
         */
        LoggedBackgroundJobIntentService(final JSABackgroundJob<?> job, final int maxThreadCount) {
            super(job, maxThreadCount, RESApplicationBase.isDebugging() ? 30L * DateUtils.SECOND_IN_MILLIS : 0L);
        }
    }
}
