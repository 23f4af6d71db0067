/*
 * Gives the fixed path for listing types and the two holders the response fills. Each ListingType
 * carries its id, name, sort key and a list of ListingTypeSubType entries. Each sub-type carries
 * only an id, a name and a sort key, with no nesting below it. Both holders are Serializable, so
 * they can be stored or passed whole.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.List;

public interface RESListingTypeResource {
    public static class Url {
        public static String getRequestPath() {
            final StringBuilder url = new StringBuilder();
            url.append("/1/listing-types/");
            return url.toString();
        }
    }

    public static class ListingTypeSubType implements Serializable {
        private static final long serialVersionUID = -4848056299155716957L;
        public int id;
        public String name;
        public int sort_key;
    }

    public static class ListingType implements Serializable {
        private static final long serialVersionUID = 8272876641569840893L;
        public int id;
        public String name;
        public int sort_key;
        public List<ListingTypeSubType> sub_types;
    }
}
