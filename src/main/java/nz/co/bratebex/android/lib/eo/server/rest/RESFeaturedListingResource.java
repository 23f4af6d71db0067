/*
 * Holds the request and result types for the featured-listings call at the fixed path
 * "/1/listings/featured". FeaturedListingsRequest keeps its query values in a map that starts
 * empty and gains a "near" entry from setLatitudeLongitude. The "full" format is kept in a
 * separate map that getDefaultProperties returns. FeaturedListing adds nothing to a full listing
 * except its own type.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public interface RESFeaturedListingResource {
    public static class Url {

        public static String getRequestPath() {
            final StringBuilder url = new StringBuilder();
            url.append("/1/listings/featured");
            return url.toString();
        }
    }

    public static final class FeaturedListingsRequest implements Serializable {
        private static final long serialVersionUID = 7410262879697152831L;
        /**
         * Equality and the hash both come from this map alone.
         */
        private Map<String, String> properties = new HashMap<String, String>();

        public FeaturedListingsRequest() {
        }

        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof FeaturedListingsRequest) {
                final FeaturedListingsRequest compareTo = (FeaturedListingsRequest) object;
                result = properties.equals(compareTo.properties);

            }
            return result;
        }

        @Override
        public int hashCode() {
            return properties.hashCode();
        }

        /**
         * Builds a fresh map on each call, apart from the request's own properties.
         */
        public static Map<String, String> getDefaultProperties() {
            final Map<String, String> defaultProperties = new HashMap<String, String>();
            defaultProperties.put("format", "full"); // default to full listings
            return defaultProperties;
        }

        /**
         * Returns the live map, so any change a caller makes alters this request and its hash.
         */
        public Map<String, String> getProperties() {
            return properties;
        }

        /**
         * Latitude comes first, so (-36.85, 174.76) gives "near" = "-36.85,174.76". A second call
         * replaces the earlier value.
         */
        public void setLatitudeLongitude(double latitude, double longitude) {
            properties.put("near", latitude + "," + longitude);
        }
    }

    public final static class FeaturedListing extends RESListing.FullListing implements
            Serializable {
        private static final long serialVersionUID = -6861117925760983958L;

    }
}
