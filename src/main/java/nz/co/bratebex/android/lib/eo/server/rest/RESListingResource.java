/*
 * Builds listing search requests and holds their paged results. ListingsRequest keeps
 * single-valued filters in a string map, each set or cleared on its own. Listing ids, listing
 * numbers and subtype ids are kept as lists, which the three get…Params methods turn into repeated
 * key-value tuples. A caller builds the query for the Url path from getDefaultProperties,
 * getProperties and those tuples. Two filters depend on the clock: setListedAfter turns a day
 * count into a date when it is called, and the open-home flag becomes a timestamp 72 hours ahead
 * each time getProperties is read.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.location.JSAGeoBounds;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.util.RESMapUtil;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public interface RESListingResource {
    /**
     * Page size, sent as max_results by getDefaultProperties.
     */
    public static final int LISTING_RESULTS_PER_REQUEST = 25;

    public static class Url {
        public static String getRequestPath() {
            final StringBuilder url = new StringBuilder();
            url.append("/1/listings/");
            return url.toString();
        }
    }

    /**
     * One page of results. The server supplies count and more, and the listings are in the basic
     * form.
     */
    public static class ListingsResult implements Serializable {
        private static final long serialVersionUID = -7558975064433366022L;
        public int count;
        public boolean more;
        public List<RESListing.BasicListing> listings;
    }

    /**
     * This listings field hides the one in ListingsResult rather than replacing it. Full listings
     * are reached only through a FullListingsResult reference, because a ListingsResult reference
     * sees the base field.
     */
    public static final class FullListingsResult extends ListingsResult {
        private static final long serialVersionUID = 1046586537084434142L;
        public List<RESListing.FullListing> listings;
    }

    public final static class ListingsRequest implements Serializable {
        private static final long serialVersionUID = 1321165093953610869L;

        /**
         * 1000 × 60 × 60 × 24 = 86,400,000 ms. The long literals keep the product in long
         * arithmetic.
         */
        private static final long DURATION_DAY_MILLIS = 1000L * 60L * 60L * 24L;
        /**
         * 259,200,000 ms, the length of the open-home window.
         */
        private static final long DURATION_72_HOURS_MILLIS = DURATION_DAY_MILLIS * 3L;
        /**
         * Keyed by the PROPERTY_ names below and holds the single-valued filters that
         * getProperties returns.
         */
        private Map<String, String> mProperties;
        /**
         * Keeps the day count as given so that getListedAfter can return it and equals can compare
         * it. The map holds only the date derived from it.
         */
        private Integer mListedAfterDays;
        private List<String> mListingIds, mListingNumbers;
        private List<Integer> mListingSubTypeIds;

        private static final String
                PROPERTY_SORT_ORDER = "sort_order",
                PROPERTY_INCLUDE_COUNT = "include_count",
                PROPERTY_MAX_RESULTS = "max_results",
                PROPERTY_FORMAT = "format",
                PROPERTY_BOUNDS = "bounds",
                PROPERTY_REGION_ID = "region_id",
                PROPERTY_DISTRICT_ID = "district_id",
                PROPERTY_SUBURB_ID = "suburb_id",
                PROPERTY_LISTING_TYPE_ID = "listing_type_id",
                PROPERTY_LISTING_SUBTYPE_ID = "listing_subtype_id",
                PROPERTY_BEDROOMS_MIN = "bedrooms_min",
                PROPERTY_BEDROOMS_MAX = "bedrooms_max",
                PROPERTY_PRICE_MIN = "price_min",
                PROPERTY_PRICE_MAX = "price_max",
                PROPERTY_FLOOR_AREA_MIN = "floor_area_min",
                PROPERTY_FLOOR_AREA_MAX = "floor_area_max",
                PROPERTY_LISTED_AFTER = "listed_after",
                PROPERTY_LISTING_NUMBER = "listing_no",
                PROPERTY_OPEN_HOME_BEFORE = "open_home_before",
                PROPERTY_ID = "id";

        /**
         * Every new request starts sorted by "-listing_date". No format is set here, so
         * isResponseFormatFull stays false until setResponseFormatFull is called.
         */
        public ListingsRequest() {
            mProperties = new HashMap<String, String>();
            mProperties.put(PROPERTY_SORT_ORDER, "-listing_date");
        }

        /**
         * Compares the map and all four extra fields. listed_after holds a date taken from the
         * clock, so the same day count set on different days gives unequal requests.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof ListingsRequest) {
                final ListingsRequest compare = (ListingsRequest) object;
                if (mProperties.equals(compare.mProperties)
                        && JSAObjectUtil.equals(mListingIds, compare.mListingIds)
                        && JSAObjectUtil.equals(mListingNumbers, compare.mListingNumbers)
                        && JSAObjectUtil.equals(mListingSubTypeIds, compare.mListingSubTypeIds)
                        && JSAObjectUtil.equals(mListedAfterDays, compare.mListedAfterDays)) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Folds in the same fields as equals, using a factor of 31 and counting null as 0.
         */
        @Override
        public int hashCode() {
            int hash = mProperties.hashCode();
            hash = 31 * hash + (mListingIds != null ? mListingIds.hashCode() : 0);
            hash = 31 * hash + (mListingNumbers != null ? mListingNumbers.hashCode() : 0);
            hash = 31 * hash + (mListingSubTypeIds != null ? mListingSubTypeIds.hashCode() : 0);
            hash = 31 * hash + (mListedAfterDays != null ? mListedAfterDays.hashCode() : 0);
            return hash;
        }

        /**
         * The map is copied into a new one, so filter changes on the copy stay on the copy. The
         * three lists are shared objects, however, so changing their contents shows in both
         * requests.
         */
        @Override
        public ListingsRequest clone() {
            final ListingsRequest request = new ListingsRequest();
            request.mProperties.putAll(mProperties);
            request.mListingIds = mListingIds;
            request.mListingNumbers = mListingNumbers;
            request.mListingSubTypeIds = mListingSubTypeIds;
            request.mListedAfterDays = mListedAfterDays;
            return request;
        }

        /**
         * Builds a fresh map on each call, apart from mProperties: count included, 25 results and
         * the basic format.
         */
        public static Map<String, String> getDefaultProperties() {
            final Map<String, String> defaultProperties = new HashMap<String, String>();

            defaultProperties.put(PROPERTY_INCLUDE_COUNT, "TRUE");
            defaultProperties.put(PROPERTY_MAX_RESULTS, Integer.toString(LISTING_RESULTS_PER_REQUEST));
            defaultProperties.put(PROPERTY_FORMAT, "basic"); // default to basic listings
            return defaultProperties;
        }

        /**
         * Returns the live map. When the open-home filter is set, reading it rewrites that value
         * each time, so two reads at different moments give different maps and different hashes.
         */
        public Map<String, String> getProperties() {
            if (!mProperties.containsKey(PROPERTY_OPEN_HOME_BEFORE)) {
                return mProperties;
            }
            // the flag is replaced by a timestamp 72 hours from now
            mProperties.put(PROPERTY_OPEN_HOME_BEFORE,
                    ISODateTimeFormat.dateTime().print(
                            new DateTime(new Date().getTime() + DURATION_72_HOURS_MILLIS)));
            return mProperties;
        }

        /**
         * Null removes the key, so no sort order is sent and getSortOrder then returns null.
         */
        public void setSortOrder(String sortOrder) {
            if (sortOrder == null) {
                mProperties.remove(PROPERTY_SORT_ORDER);
            } else {
                mProperties.put(PROPERTY_SORT_ORDER, sortOrder);
            }
        }

        public String getSortOrder() {
            return mProperties.get(PROPERTY_SORT_ORDER);
        }

        /**
         * Null clears the bounds; otherwise RESMapUtil writes them in its server form.
         */
        public void setBounds(JSAGeoBounds bounds) {
            if (bounds == null) {
                mProperties.remove(PROPERTY_BOUNDS);
            } else {
                mProperties.put(PROPERTY_BOUNDS, RESMapUtil.getServerBoundsString(bounds));
            }
        }

        /**
         * This setter and the other Integer filter setters below store the number as decimal text,
         * or remove their key on null, so null turns that filter off.
         */
        public void setRegionId(Integer regionId) {
            if (regionId != null) {
                mProperties.put(PROPERTY_REGION_ID, Integer.toString(regionId));
            } else {
                mProperties.remove(PROPERTY_REGION_ID);
            }
        }

        public void setDistrictId(Integer districtId) {
            if (districtId != null) {
                mProperties.put(PROPERTY_DISTRICT_ID, Integer.toString(districtId));
            } else {
                mProperties.remove(PROPERTY_DISTRICT_ID);
            }
        }

        public void setSuburbId(Integer districtId) {
            if (districtId != null) {
                mProperties.put(PROPERTY_SUBURB_ID, Integer.toString(districtId));
            } else {
                mProperties.remove(PROPERTY_SUBURB_ID);
            }
        }

        public void setListingTypeId(Integer listingTypeId) {
            if (listingTypeId != null) {
                mProperties.put(PROPERTY_LISTING_TYPE_ID, Integer.toString(listingTypeId));
            } else {
                mProperties.remove(PROPERTY_LISTING_TYPE_ID);
            }
        }

        /**
         * Wraps one id in a one-element list, replacing any list set before. Null clears the
         * subtype filter entirely.
         */
        public void setListingSubTypeId(Integer listingSubTypeId) {
            if (listingSubTypeId == null) {
                setListingSubTypeIds(null);
            } else {
                final Integer[] array = {listingSubTypeId};
                setListingSubTypeIds(JSAArrayUtil.toArrayList(array));
            }
        }

        public void setBedroomsMin(Integer bedrooms) {
            if (bedrooms != null) {
                mProperties.put(PROPERTY_BEDROOMS_MIN, Integer.toString(bedrooms));
            } else {
                mProperties.remove(PROPERTY_BEDROOMS_MIN);
            }
        }

        public void setBedroomsMax(Integer bedrooms) {
            if (bedrooms != null) {
                mProperties.put(PROPERTY_BEDROOMS_MAX, Integer.toString(bedrooms));
            } else {
                mProperties.remove(PROPERTY_BEDROOMS_MAX);
            }
        }

        public void setPriceMin(Integer price) {
            if (price != null) {
                mProperties.put(PROPERTY_PRICE_MIN, Integer.toString(price));
            } else {
                mProperties.remove(PROPERTY_PRICE_MIN);
            }
        }

        public void setPriceMax(Integer price) {
            if (price != null) {
                mProperties.put(PROPERTY_PRICE_MAX, Integer.toString(price));
            } else {
                mProperties.remove(PROPERTY_PRICE_MAX);
            }
        }

        public void setFloorAreaMin(Integer floorArea) {
            if (floorArea != null) {
                mProperties.put(PROPERTY_FLOOR_AREA_MIN, Integer.toString(floorArea));
            } else {
                mProperties.remove(PROPERTY_FLOOR_AREA_MIN);
            }
        }

        public void setFloorAreaMax(Integer floorArea) {
            if (floorArea != null) {
                mProperties.put(PROPERTY_FLOOR_AREA_MAX, Integer.toString(floorArea));
            } else {
                mProperties.remove(PROPERTY_FLOOR_AREA_MAX);
            }
        }

        /**
         * Stores the date 7 × 86,400,000 ms before now for 7 days, printed as year-month-day with
         * no time. DURATION_DAY_MILLIS is a long, so the product cannot overflow.
         */
        public void setListedAfter(Integer listedAfterDays) {
            mListedAfterDays = listedAfterDays;
            final long msDelta;
            if (listedAfterDays != null) {
                msDelta = DURATION_DAY_MILLIS * listedAfterDays;
            } else {
                msDelta = 0L;
            }
            if (listedAfterDays != null) {
                mProperties.put(PROPERTY_LISTED_AFTER,
                        ISODateTimeFormat.date().print(
                                new DateTime(new Date().getTime() - msDelta)));
            } else {
                mProperties.remove(PROPERTY_LISTED_AFTER);
            }
        }

        /**
         * Returns the day count as given, or null when none is set.
         */
        public Integer getListedAfter() {
            return mListedAfterDays;
        }

        /**
         * The list is kept as given, not copied, so later changes the caller makes show up in this
         * request.
         */
        public void setListingNumbers(List<String> listingNumbers) {
            mListingNumbers = listingNumbers;
        }

        /**
         * Returns null when no numbers are set. Otherwise it gives one ("listing_no", value) tuple
         * per number, in list order, and several tuples share the same key, which the property map
         * could not hold. An empty list gives an empty result.
         */
        public List<JSATuple<String, String>> getListingNumberParams() {
            final List<JSATuple<String, String>> values;
            if (mListingNumbers == null) {
                values = null;
            } else {
                values = new ArrayList<JSATuple<String, String>>();
                for (final String value : mListingNumbers) {
                    values.add(new JSATuple<String, String>(PROPERTY_LISTING_NUMBER, value));
                }
            }
            return values;
        }

        public void setListingSubTypeIds(List<Integer> listingSubTypeIds) {
            mListingSubTypeIds = listingSubTypeIds;
        }

        /**
         * Follows the same pattern with "listing_subtype_id", so ids [3, 7] give two tuples with
         * the values "3" and "7". A null element fails when it is unboxed for Integer.toString.
         */
        public List<JSATuple<String, String>> getListingSubTypeIdParams() {
            final List<JSATuple<String, String>> values;
            if (mListingSubTypeIds == null) {
                values = null;
            } else {
                values = new ArrayList<JSATuple<String, String>>();
                for (final Integer id : mListingSubTypeIds) {
                    values.add(new JSATuple<String, String>(PROPERTY_LISTING_SUBTYPE_ID, Integer.toString(id)));
                }
            }
            return values;
        }

        public void setListingIds(List<String> listingIds) {
            mListingIds = listingIds;
        }

        /**
         * Follows the same pattern with the key "id", giving one tuple per listing id, or null
         * when none are set.
         */
        public List<JSATuple<String, String>> getListingIdParams() {
            final List<JSATuple<String, String>> values;
            if (mListingIds == null) {
                values = null;
            } else {
                values = new ArrayList<JSATuple<String, String>>();
                for (final String value : mListingIds) {
                    values.add(new JSATuple<String, String>(PROPERTY_ID, value));
                }
            }
            return values;
        }

        /**
         * True stores a placeholder that getProperties swaps for a timestamp when read. False
         * removes the key.
         */
        public void setOpenHomeNext72Hours(boolean open_home_before) {
            if (open_home_before == false) {
                mProperties.remove(PROPERTY_OPEN_HOME_BEFORE);
            } else {
                mProperties.put(PROPERTY_OPEN_HOME_BEFORE, "true");
            }
        }

        public void setResponseFormatFull() {
            mProperties.put(PROPERTY_FORMAT, "full");
        }

        /**
         * True only when format holds exactly "full", so a missing key reads as false.
         */
        public boolean isResponseFormatFull() {
            return mProperties.containsKey(PROPERTY_FORMAT)
                    && JSAObjectUtil.equals(mProperties.get(PROPERTY_FORMAT), "full");
        }
    }
}
