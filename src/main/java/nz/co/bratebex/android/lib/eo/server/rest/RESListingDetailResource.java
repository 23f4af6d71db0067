/*
 * Gives the path and the request for one listing's details. Url places the id between slashes.
 * ListingDetailsRequest carries only that id, which alone decides its equality and hash.
 * getDefaultProperties supplies the "full" format as a separate map.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public interface RESListingDetailResource {
    public static class Url {

        /**
         * For listing 42 this gives "/1/listings/42/", ending with a slash.
         */
        public static String getRequestPath(int listingId) {
            final StringBuilder url = new StringBuilder();
            url.append("/1/listings/").append(listingId).append("/");
            return url.toString();
        }
    }

    public final static class ListingDetailsRequest implements Serializable {
        private static final long serialVersionUID = 1321165093953610869L;
        private int mListingId;

        public ListingDetailsRequest(int listingId) {
            mListingId = listingId;
        }

        /**
         * Two requests are equal exactly when their listing ids match, and hashCode returns the id
         * so that equal requests hash alike.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof ListingDetailsRequest) {
                final ListingDetailsRequest compare = (ListingDetailsRequest) object;
                if (mListingId == compare.mListingId) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return mListingId;
        }

        /**
         * Returns a new map on each call.
         */
        public static Map<String, String> getDefaultProperties() {
            final Map<String, String> defaultProperties = new HashMap<String, String>();
            defaultProperties.put("format", "full"); // default to full listings
            return defaultProperties;
        }

        public int getListingId() {
            return mListingId;
        }
    }
}
