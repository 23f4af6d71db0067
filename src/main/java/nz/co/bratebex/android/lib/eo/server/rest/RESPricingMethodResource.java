/*
 * Holds the pricing-methods path and the id, name and sort key of each returned method.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

public interface RESPricingMethodResource {
    public static class Url {

        public static String getRequestPath() {
            return "/1/pricing-methods/";
        }
    }

    public static class PricingMethod {
        public int id;
        public String name;
        public int sort_key;
    }
}
