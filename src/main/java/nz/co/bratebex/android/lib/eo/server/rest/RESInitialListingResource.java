/*
 * Holds the request and result types for the initial-listings call at "/1/listings/initial".
 * InitialListingsRequest keeps its query values in a map. Every constructor seeds that map with a
 * listing type id, using 1 when none is given. A "near" entry can be added from a LatLng or from
 * setLatitudeLongitude. Requests compare and hash by that map, and InitialListing adds nothing to
 * a full listing except its own type.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public interface RESInitialListingResource {
    public static class Url {

        public static String getRequestPath() {
            final StringBuilder url = new StringBuilder();
            url.append("/1/listings/initial");
            return url.toString();
        }
    }

    public static final class InitialListingsRequest implements Serializable {
        private static final long serialVersionUID = 7955479980800955609L;
        private Map<String, String> properties = new HashMap<String, String>();

        public InitialListingsRequest() {
            properties.put("listing_type_id", "1");
        }

        public InitialListingsRequest(int listingType) {

            properties.put("listing_type_id", Integer.toString(listingType));
        }

        /**
         * A null latLon leaves "near" out, so the request carries only the type.
         */
        public InitialListingsRequest(int listingType, LatLng latLon) {

            properties.put("listing_type_id", Integer.toString(listingType));
            if (latLon != null) {
                // Longitude is written first, so latitude -36.85 and longitude 174.76 give
                // "174.76,-36.85".
                properties.put("near", latLon.longitude + "," + latLon.latitude);
            }
        }

        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof InitialListingsRequest) {
                final InitialListingsRequest compareTo = (InitialListingsRequest) object;
                result = properties.equals(compareTo.properties);

            }
            return result;
        }

        @Override
        public int hashCode() {
            return properties.hashCode();
        }

        /**
         * Builds a fresh "full" format map on each call, kept apart from the request's own
         * properties.
         */
        public static Map<String, String> getDefaultProperties() {
            final Map<String, String> defaultProperties = new HashMap<String, String>();
            defaultProperties.put("format", "full"); // default to full listings
            return defaultProperties;
        }

        /**
         * Returns the live map, so a caller's edits change this request, its equality and its
         * hash.
         */
        public Map<String, String> getProperties() {
            return properties;
        }

        /**
         * Uses the same longitude-first order as the constructor and replaces any earlier "near".
         */
        public void setLatitudeLongitude(double latitude, double longitude) {
            properties.put("near", longitude + "," + latitude);
        }

        public void setListingTypeId(int listingTypeId) {
            properties.put("listing_type_id", Integer.toString(listingTypeId));
        }

        /**
         * Parses the stored text back to a number. Every constructor and setListingTypeId set this
         * key, so it is present unless a caller removes it through the map from getProperties.
         */
        public int getListingTypeId() {
            return Integer.parseInt(properties.get("listing_type_id"));
        }

    }

    public final static class InitialListing extends RESListing.FullListing {
        private static final long serialVersionUID = -8206943716402021607L;

    }
}
