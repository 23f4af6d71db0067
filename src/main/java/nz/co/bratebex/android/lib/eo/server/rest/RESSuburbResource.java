/*
 * Supplies the suburbs path, a suburb payload and a comparator that sorts suburbs by name, with
 * null names first. Bounds arrive as a raw number list and are turned into geo bounds through
 * RESMapUtil. Identity rests on the numeric id alone, so the name, bounds, updated flag, region_id
 * and district_id play no part in equals or hashCode. Collections therefore treat two suburbs with
 * the same id as one.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.bratebex.android.lib.util.RESMapUtil;

public interface RESSuburbResource {
    public static class Url {

        public static String getRequestPath() {
            return "/1/suburbs/";
        }
    }

    /**
     * Orders suburbs by name, ignoring case. Suburbs with a null name sort first.
     */
    static class SuburbComparator implements Comparator<Suburb> {

        @Override
        public int compare(Suburb suburb1, Suburb suburb2) {
            if (suburb1.name == null) {
                return suburb2.name == null ? 0 : -1;
            }
            // Only a non-null name reaches compareToIgnoreCase, so a null name on either side
            // never causes a string call on null.
            return suburb2.name == null ? 1 : suburb1.name.compareToIgnoreCase(suburb2.name);
        }

    }

    public static class Suburb implements Serializable {
        private static final long serialVersionUID = -4309219304092172246L;

        public int id;
        public String name;
        public List<Double> bounds;
        public boolean updated;
        public int region_id;
        public int district_id;

        public JSAGeoBounds getBounds() {
            return RESMapUtil.getBoundsFromServer(bounds);
        }

        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object != null && object instanceof Suburb) {
                Suburb suburb = (Suburb) object;
                equals = suburb.id == id;
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Returns the id directly, which keeps it consistent with id-only equality.
            return id;
        }
    }

}
