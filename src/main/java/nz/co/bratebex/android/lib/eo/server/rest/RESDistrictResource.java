/*
 * Describes districts as the server returns them and fixes the order the client shows them in. Url
 * gives the fixed list path. District holds one district's fields and keeps its bounds as the raw
 * list of numbers until getBounds converts them through RESMapUtil. DistrictComparator sorts
 * districts by name.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.bratebex.android.lib.util.RESMapUtil;

public interface RESDistrictResource {
    public static class Url {

        public static String getRequestPath() {
            final StringBuilder url = new StringBuilder();
            url.append("/1/districts/");
            return url.toString();
        }
    }

    /**
     * The fields are public and use the server's names, so they are filled straight from the
     * response.
     */
    public static class District implements Serializable {
        private static final long serialVersionUID = 2314415563445371612L;
        public int id;
        public int region_id;
        public String name;
        public boolean updated;
        public List<Double> bounds;

        public JSAGeoBounds getBounds() {
            return RESMapUtil.getBoundsFromServer(bounds);
        }

        /**
         * Identity rests on id alone. Two districts with the same id are equal even if their name,
         * region or bounds differ, and hashCode returns the id to match.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof District) {
                final District compare = (District) object;
                if (compare.id == id) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    public static class DistrictComparator implements Comparator<District> {

        /**
         * For example, "auckland" against "Bay" gives a negative result, so "auckland" comes first
         * even though it starts with a lower-case letter.
         */
        @Override
        public int compare(District lhs, District rhs) {
            int result;

            // Sorts by name, ignoring case. Districts with a null name are placed first.
            if (lhs.name == null) {
                result = rhs.name == null ? 0 : -1;
            } else if (rhs.name == null) {
                result = 1;
            } else {
                result = lhs.name.compareToIgnoreCase(rhs.name);
            }
            return result;
        }
    }
}
