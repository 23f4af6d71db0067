/*
 * Gives the paths for the branch and ATM locations endpoint and the rates endpoint, together with
 * the payloads they return. LocationsResult groups branches and ATMs. Both decode their
 * two-element location list as longitude then latitude, and return null coordinates when the list
 * is missing or the wrong size. Branches carry a list of contacts, and the rates result holds a
 * single floating value.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.List;

public interface RESWestpacResource {
    public static class Url {
        public static String getLocationsRequestPath() {
            return "/1/westpac-locations/";
        }

        public static String getRatesRequestPath() {
            return "/1/westpac-rates/";
        }
    }

    public static class LocationsResult {
        public List<Branch> branches;
        public List<ATM> atm_machines;
    }

    public static class RatesResult {
        public double floating;
    }

    public static class ATM implements Serializable {
        private static final long serialVersionUID = 2210082044346215183L;

        public List<Double> location;

        /**
         * Index 1 is latitude and index 0 is longitude; a null list or any size other than two
         * gives null for both.
         */
        public Double getLatitude() {
            return location != null && location.size() == 2 ? location.get(1) : null;
        }

        public Double getLongitude() {
            return location != null && location.size() == 2 ? location.get(0) : null;
        }
    }

    public static class Branch implements Serializable {
        private static final long serialVersionUID = 567686787852995806L;

        public String name;
        public String contact_phone;
        public boolean open_weekends;
        public List<Double> location;
        public List<Contact> contacts;

        /**
         * Uses the same [longitude, latitude] order as ATM, so latitude comes from index 1.
         */
        public Double getLatitude() {
            return location != null && location.size() == 2 ? location.get(1) : null;
        }

        public Double getLongitude() {
            return location != null && location.size() == 2 ? location.get(0) : null;
        }
    }

    public static class Contact implements Serializable {
        private static final long serialVersionUID = -2140700757595032784L;

        public String name;
        public String phone;
        public String title;
        public String image;
    }
}
