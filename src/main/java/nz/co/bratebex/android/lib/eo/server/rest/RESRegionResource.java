/*
 * Supplies the regions path, a region payload and a comparator that sorts regions by name. A
 * region's bounds come as a raw number list and are turned into geo bounds through RESMapUtil.
 * Equality and hashing use only the numeric id, so sets and maps treat regions with the same id as
 * one, whatever their name, bounds or updated flag.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.bratebex.android.lib.util.RESMapUtil;

public interface RESRegionResource {
    public static class Url {

        public static String getRequestPath() {
            return "/1/regions/";
        }
    }

    /**
     * Orders regions by name, ignoring case. Regions with a null name sort first.
     */
    static class RegionComparator implements Comparator<Region> {

        @Override
        public int compare(Region region1, Region region2) {
            if (region1.name == null) {
                return region2.name == null ? 0 : -1;
            }
            // Only a non-null name reaches compareToIgnoreCase, so a null name on either side is
            // handled before any string method runs.
            return region2.name == null ? 1 : region1.name.compareToIgnoreCase(region2.name);
        }

    }

    public static class Region implements Serializable {
        private static final long serialVersionUID = 7576453088356326134L;

        public int id;
        public String name;
        public List<Double> bounds;
        public boolean updated;

        public JSAGeoBounds getBounds() {
            return RESMapUtil.getBoundsFromServer(bounds);
        }

        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object != null && object instanceof Region) {
                Region region = (Region) object;
                equals = region.id == id;
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Returns the id directly, which matches equals using only the id.
            return id;
        }
    }
}
