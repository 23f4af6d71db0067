/*
 * Static helpers here write values to JSON text for database columns and parse such columns back,
 * using the application's shared Jackson ObjectMapper. Every decoder returns null for a null
 * column instead of parsing it; malformed text surfaces as the declared Jackson or IO exception.
 * Nested IntentService subclasses each wrap one database background job, and all of them go
 * through a common base constructor that fixes the thread count and a debug-dependent time value.
 * Most of them add a static startService that pairs the service class with the Bundle built by its
 * job, so callers never assemble job bundles themselves.
 */
package nz.co.bratebex.android.lib.eo.database.util;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.job.RESAddOpenHomeJob;
import nz.co.bratebex.android.lib.eo.database.job.RESAddRecentListingJob;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheDistrictsJob;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheMyPropertyListingJob;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheRegionsJob;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheSuburbsJob;
import nz.co.bratebex.android.lib.eo.database.job.RESRemoveOpenHomeJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESDistrictResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESRegionResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This class provides static utility functions for manipulating the database
 */
public class RESDbUtil {

    /**
     * Encode object into JSON string using app Jackson mapper
     * 
     * This is necessary to encode list and map objects into strings for
     * insertion into database
     * 
     * @param object Object to encode
     * @return the string representation of the object
     */
    public static String encodeObject(Object object) throws Exception {
        // A null passes through as null, so the column stores SQL NULL rather than the JSON text
        // "null" that Jackson would write.
        if (object == null) {
            return null;
        }
        // Encoding and decoding share one mapper, so values written here are read back under the
        // same configuration.
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        return mapper.writeValueAsString(object);
    }

    /**
     * Decode bounds
     */
    public static List<Double> decodeBounds(String bounds) throws Exception {
        // A null column means the value was never stored, and it is returned as null rather than
        // parsed.
        if (bounds == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // The anonymous TypeReference subclass keeps the generic element type at runtime, so
        // "[1.5,2.0]" becomes a List of Double holding 1.5 and 2.0 rather than untyped elements.
        return mapper.readValue(bounds, new TypeReference<List<Double>>() {
        });
    }

    /**
     * Decode location
     */
    public static List<Double> decodeLocation(String location) throws JsonParseException,
            JsonMappingException, IOException {
        if (location == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // Same List-of-Double decoding as decodeBounds, but declares only the Jackson and IO
        // exceptions.
        return mapper.readValue(location, new TypeReference<List<Double>>() {
        });
    }

    /**
     * Decode contacts
     */
    public static List<RESWestpacResource.Contact> decodeContacts(String contacts)
            throws JsonParseException, JsonMappingException, IOException {
        if (contacts == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // The TypeReference makes each array element map to a RESWestpacResource.Contact object
        // instead of a generic map.
        return mapper.readValue(contacts, new TypeReference<List<RESWestpacResource.Contact>>() {
        });
    }

    /**
     * Decode address
     */
    public static RESListing.Address decodeAddress(String address) throws JsonParseException,
            JsonMappingException, IOException {
        if (address == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // A plain Class is enough here because the target is a single non-generic object, not a
        // list.
        return mapper.readValue(address, RESListing.Address.class);
    }

    /**
     * Decode price
     */
    public static RESListing.Price decodePrice(String price) throws JsonParseException,
            JsonMappingException, IOException {
        if (price == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // Parses one JSON object into a RESListing.Price; a null column gives null.
        return mapper.readValue(price, RESListing.Price.class);
    }

    /**
     * Decode agents
     */
    public static List<RESListing.Agent> decodeAgents(String agents) throws JsonParseException,
            JsonMappingException, IOException {
        if (agents == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // Each element of the JSON array becomes a RESListing.Agent through the typed reference.
        return mapper.readValue(agents, new TypeReference<List<RESListing.Agent>>() {
        });
    }

    /**
     * Decode images
     */
    public static List<String> decodeImages(String images) throws JsonParseException,
            JsonMappingException, IOException {
        if (images == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // Expects a JSON array of strings, for example ["a","b"] giving a two-element list.
        return mapper.readValue(images, new TypeReference<List<String>>() {
        });
    }

    /**
     * Decode open homes
     */
    public static List<RESListing.OpenHome> decodeOpenHomes(String open_homes)
            throws JsonParseException, JsonMappingException, IOException {
        if (open_homes == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // Each array element is mapped to a RESListing.OpenHome.
        return mapper.readValue(open_homes, new TypeReference<List<RESListing.OpenHome>>() {
        });
    }

    /**
     * Decode sold details
     */
    public static RESListing.SoldDetails decodeSoldDetails(String sold_details)
            throws JsonParseException, JsonMappingException, IOException {
        if (sold_details == null) {
            return null;
        }
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        // Parses a single object into RESListing.SoldDetails; a null column gives null.
        return mapper.readValue(sold_details, RESListing.SoldDetails.class);
    }

    /**
     * Base background job service class
     * 
     * Passes 30 seconds to the JSA service when RESApplicationBase.isDebugging
     * is true, 0 otherwise.
     */
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        /**
         * Uses one worker thread; the third argument is 30 * 1000 = 30000 when debugging and 0
         * otherwise.
         */
        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
            super(job, 1, RESApplicationBase.isDebugging() ? 30 * 1000 : 0);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int max_thread_count) {
            // Lets a subclass choose its own thread count while keeping the same debug-dependent
            // third argument.
            super(job, max_thread_count, RESApplicationBase.isDebugging() ? 30 * 1000 : 0);
        }

    }

    /**
     * Cache regions intent service
     */
    public static class CacheRegionsIntentService extends LoggedBackgroundJobIntentService {
        /**
         * Android creates services through a public no-argument constructor, so the job is fixed
         * here rather than passed in; unlike its siblings, this class offers no startService
         * helper.
         */
        public CacheRegionsIntentService() {
            super(new RESCacheRegionsJob());
        }
    }

    /**
     * Update cached districts intent service
     */
    public static class UpdateCachedDistrictsIntentService extends LoggedBackgroundJobIntentService {

        public UpdateCachedDistrictsIntentService() {
            // Each service instance owns a fresh RESCacheDistrictsJob.
            super(new RESCacheDistrictsJob());
        }

        public static void startService(Context context, RESRegionResource.Region region) {
            // Delegates to the inherited static startService, with the Bundle built from the
            // region by the job's own builder, so the keys always match what the job reads.
            startService(context, UpdateCachedDistrictsIntentService.class,
                    RESCacheDistrictsJob.buildBundle(region));
        }
    }

    /**
     * Update cached suburbs intent service
     */
    public static class UpdateCachedSuburbsIntentService extends LoggedBackgroundJobIntentService {

        public UpdateCachedSuburbsIntentService() {
            super(new RESCacheSuburbsJob());
        }

        public static void startService(Context context, RESDistrictResource.District district) {
            // The district is packed by RESCacheSuburbsJob.buildBundle, keeping the Bundle format
            // owned by the job.
            startService(context, UpdateCachedSuburbsIntentService.class,
                    RESCacheSuburbsJob.buildBundle(district));
        }
    }

    /**
     * Resource remove open home intent service
     */
    public static class RemoveOpenHomeIntentService extends LoggedBackgroundJobIntentService {

        public RemoveOpenHomeIntentService() {
            super(new RESRemoveOpenHomeJob());
        }

        /**
         * Takes the internal row id of the open home, which RESRemoveOpenHomeJob.buildBundle packs
         * for the job.
         */
        public static void startService(Context context, int open_home_internal_id) {
            startService(context, RemoveOpenHomeIntentService.class,
                    RESRemoveOpenHomeJob.buildBundle(open_home_internal_id));
        }
    }

    /**
     * Resource add open home intent service
     */
    public static class AddOpenHomeIntentService extends LoggedBackgroundJobIntentService {

        public AddOpenHomeIntentService() {
            super(new RESAddOpenHomeJob());
        }

        public static void startService(Context context, RESListing.FullListing listing, int num_day) {
            // Passes both the full listing and num_day into the job's Bundle.
            startService(context, AddOpenHomeIntentService.class,
                    RESAddOpenHomeJob.buildBundle(listing, num_day));
        }
    }

    /**
     * Resource add recent listing intent service
     */
    public static class AddRecentListingIntentService extends LoggedBackgroundJobIntentService {
        public AddRecentListingIntentService() {
            super(new RESAddRecentListingJob());
        }

        public static void startService(Context context, RESListing.FullListing listing) {
            // Builds the Bundle from the full listing through the job's own builder.
            startService(context, AddRecentListingIntentService.class,
                    RESAddRecentListingJob.buildBundle(listing));
        }
    }

    /**
     * Resource cache my property listing intent service
     */
    public static class CacheMyPropertyListingIntentService extends LoggedBackgroundJobIntentService {

        public CacheMyPropertyListingIntentService() {
            super(new RESCacheMyPropertyListingJob());
        }

        public static void startService(Context context, int listing_id) {
            // Only the listing id travels in the Bundle.
            startService(context, CacheMyPropertyListingIntentService.class,
                    RESCacheMyPropertyListingJob.buildBundle(listing_id));
        }
    }
}
