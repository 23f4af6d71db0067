/*
 * Describes the map listings endpoint: its path, the cluster payload it returns, and a request
 * object that builds the query. Clusters decode their two-element location as longitude then
 * latitude. They also cache whether any contained listing is recent, but only when
 * MapListingsResult.updateCachedIsRecent walks them after parsing. MapListingsRequest keeps most
 * filters as strings in one property map, where a missing key means the filter is unset. Sub-type
 * ids live in a separate list because they are sent as repeated parameters. The listed-after
 * filter is kept twice: as a day count and as the date string derived from it.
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
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public interface RESMapListingResource {
    public static class Url {

        public static String getRequestPath() {
            return "/1/listings/map/";
        }
    }

    public static class ListingCluster {
        public List<Double> location;
        public int listing_count;
        public List<Double> bounds;
        public List<? extends RESListing.BasicListing> listings;

        /**
         * Stays false until updateCachedIsRecent runs, and is not refreshed if listings is
         * replaced afterwards.
         */
        private boolean mIsRecent;

        public boolean isRecent() {
            return mIsRecent;
        }

        /**
         * The server sends location as [longitude, latitude], so latitude is index 1; a null list
         * or any size other than two gives null.
         */
        public Double getLatitude() {
            return location != null && location.size() == 2 ? location.get(1) : null;
        }

        public Double getLongitude() {
            return location != null && location.size() == 2 ? location.get(0) : null;
        }

        public JSAGeoBounds getBounds() {
            return RESMapUtil.getBoundsFromServer(bounds);
        }

        /**
         * Clusters match on listing count and bounds alone; location and the listings themselves
         * are ignored, so two clusters with equal counts over the same box compare equal.
         */
        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object != null && object instanceof ListingCluster) {
                ListingCluster cluster = (ListingCluster)object;
                equals = listing_count == cluster.listing_count;
                if (equals) {
                    equals = this.getBounds().equals(cluster.getBounds());
                }
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields equals compares, so equal clusters always hash alike.
            return 31 * listing_count + getBounds().hashCode();
        }

        public void updateCachedIsRecent() {
            mIsRecent = deriveIsRecent();
        }

        /**
         * Stops at the first recent listing; a null or empty listings list yields false.
         */
        private boolean deriveIsRecent() {
            boolean isRecent = false;
            if (listings != null) {
                for (RESListing.BasicListing listing : listings) {
                    if (listing.isRecent()) {
                        isRecent = true;
                        break;
                    }
                }
            }
            return isRecent;
        }

    }

    public static final class MapListingsResult {
        public int count;
        public List<ListingCluster> clusters;

        /**
         * Has to run after a result is parsed for ListingCluster.isRecent to reflect the listings;
         * a null clusters list is skipped.
         */
        public void updateCachedIsRecent() {
            if (clusters != null) {
                for (ListingCluster cluster : clusters) {
                    cluster.updateCachedIsRecent();
                }
            }
        }
    }

    public static final class MapListingsRequest implements Serializable {
        private static final long serialVersionUID = 1321165093953610869L;
        private static final String PROPERTY_FORMAT = "format";
        private static final String PROPERTY_BOUNDS = "bounds";
        private static final String PROPERTY_ZOOM = "zoom";
        private static final String PROPERTY_PRICE_MIN = "price_min";
        private static final String PROPERTY_PRICE_MAX = "price_max";
        private static final String PROPERTY_OPEN_HOME = "open_home";
        private static final String PROPERTY_BEDROOMS_MIN = "bedrooms_min";
        private static final String PROPERTY_LISTED_AFTER = "listed_after";
        private static final String PROPERTY_FLOOR_AREA_MIN = "floor_area_min";
        private static final String PROPERTY_FLOOR_AREA_MAX = "floor_area_max";
        private static final String PROPERTY_LISTING_TYPE_ID = "listing_type_id";
        private static final String PROPERTY_LISTING_SUBTYPE_ID = "listing_subtype_id";

        public static final int MAX_REQUEST_ZOOM_LEVEL = 25;
        /**
         * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic, which fits below the int
         * limit before widening to long.
         */
        private static final long DURATION_DAY_MILLIS = 1000 * 60 * 60 * 24;

        /**
         * Query values keyed by the PROPERTY_ names, each stored as a string; setters remove a key
         * rather than storing an empty value.
         */
        private Map<String, String> mProperties;
        /**
         * Kept so getListedAfterDays can return the day count, since the map only holds the
         * absolute date derived from it.
         */
        private Integer mListedAfterDays;
        /**
         * Held outside mProperties because the map allows one value per key while each id becomes
         * its own listing_subtype_id parameter.
         */
        private List<Integer> mListingSubTypeIds;

        public MapListingsRequest() {
            mProperties = new HashMap<String, String>();
        }

        /**
         * Compares the property map, the sub-type list and the day count. Two requests set to the
         * same listedAfterDays on different days carry different listed_after dates and so are not
         * equal.
         */
        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object != null && object instanceof MapListingsRequest) {
                MapListingsRequest request = (MapListingsRequest)object;
                equals = mProperties.equals(request.mProperties)
                        && JSAObjectUtil.equals(mListingSubTypeIds, request.mListingSubTypeIds)
                        && JSAObjectUtil.equals(mListedAfterDays, request.mListedAfterDays);
            }
            return equals;
        }

        @Override
        public int hashCode() {
            int result = mProperties.hashCode();
            result = 31 * result + (mListingSubTypeIds != null ? mListingSubTypeIds.hashCode() : 0);
            result = 31 * result + (mListedAfterDays != null ? mListedAfterDays.hashCode() : 0);
            return result;
        }

        /**
         * Copies the map entries and the sub-type list into new containers, so changing filters on
         * the clone leaves this request untouched.
         */
        @Override
        public MapListingsRequest clone() {
            MapListingsRequest clone = new MapListingsRequest();
            clone.mProperties.putAll(mProperties);
            clone.mListedAfterDays = mListedAfterDays;
            clone.mListingSubTypeIds = mListingSubTypeIds != null
                    ? new ArrayList<Integer>(mListingSubTypeIds) : null;
            return clone;
        }

        /**
         * Returns a fresh map holding only format=basic on every call; this class never merges it
         * into mProperties.
         */
        public static Map<String, String> getDefaultProperties() {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put(PROPERTY_FORMAT, "basic");
            return properties;
        }

        /**
         * Hands out the live map, so edits through it change this request's filters, equals and
         * hashCode.
         */
        public Map<String, String> getProperties() {
            return mProperties;
        }

        /**
         * Null clears the filter; otherwise the bounds are encoded by RESMapUtil, and getBounds
         * decodes the stored string the same way.
         */
        public void setBounds(JSAGeoBounds bounds) {
            if (bounds == null) {
                mProperties.remove(PROPERTY_BOUNDS);
            } else {
                String value = RESMapUtil.getServerBoundsString(bounds);
                mProperties.put(PROPERTY_BOUNDS, value);
            }
        }

        /**
         * Like the other integer setters, null removes the key and any other value is stored as
         * its decimal string.
         */
        public void setZoomLevel(Integer zoom) {
            if (zoom == null) {
                mProperties.remove(PROPERTY_ZOOM);
            } else {
                mProperties.put(PROPERTY_ZOOM, Integer.toString(zoom));
            }
        }

        public void setListingTypeId(Integer typeId) {
            if (typeId == null) {
                mProperties.remove(PROPERTY_LISTING_TYPE_ID);
            } else {
                mProperties.put(PROPERTY_LISTING_TYPE_ID, Integer.toString(typeId));
            }
        }

        /**
         * Values only enter through Integer.toString, so parseInt reads them back unless the map
         * was edited through getProperties.
         */
        public Integer getListingTypeId() {
            return !mProperties.containsKey(PROPERTY_LISTING_TYPE_ID) ?
                    null : Integer.parseInt(mProperties.get(PROPERTY_LISTING_TYPE_ID));
        }

        /**
         * Replaces any existing list with a one-element list, or clears it on null.
         */
        public void setListingSubTypeId(Integer subTypeId) {
            if (subTypeId == null) {
                setListingSubTypeIds(null);
            } else {
                setListingSubTypeIds(JSAArrayUtil.toArrayList(new Integer[]{subTypeId}));
            }
        }

        /**
         * Exposes only the first id; an empty list is treated the same as no list.
         */
        public Integer getListingSubTypeId() {
            return mListingSubTypeIds == null || mListingSubTypeIds.size() == 0
                    ? null : mListingSubTypeIds.get(0);
        }

        public void setBedroomsMin(Integer min) {
            if (min == null) {
                mProperties.remove(PROPERTY_BEDROOMS_MIN);
            } else {
                mProperties.put(PROPERTY_BEDROOMS_MIN, Integer.toString(min));
            }
        }

        public Integer getBedroomsMin() {
            return !mProperties.containsKey(PROPERTY_BEDROOMS_MIN) ?
                    null : Integer.parseInt(mProperties.get(PROPERTY_BEDROOMS_MIN));
        }

        public void setPriceMin(Integer min) {
            if (min == null) {
                mProperties.remove(PROPERTY_PRICE_MIN);
            } else {
                mProperties.put(PROPERTY_PRICE_MIN, Integer.toString(min));
            }
        }

        public Integer getPriceMin() {
            return !mProperties.containsKey(PROPERTY_PRICE_MIN) ?
                    null : Integer.parseInt(mProperties.get(PROPERTY_PRICE_MIN));
        }

        public void setFloorAreaMin(Integer min) {
            if (min == null) {
                mProperties.remove(PROPERTY_FLOOR_AREA_MIN);
            } else {
                mProperties.put(PROPERTY_FLOOR_AREA_MIN, Integer.toString(min));
            }
        }

        public Integer getFloorAreaMin() {
            return !mProperties.containsKey(PROPERTY_FLOOR_AREA_MIN) ?
                    null : Integer.parseInt(mProperties.get(PROPERTY_FLOOR_AREA_MIN));
        }

        public void setFloorAreaMax(Integer max) {
            if (max == null) {
                mProperties.remove(PROPERTY_FLOOR_AREA_MAX);
            } else {
                mProperties.put(PROPERTY_FLOOR_AREA_MAX, Integer.toString(max));
            }
        }

        public Integer getFloorAreaMax() {
            return !mProperties.containsKey(PROPERTY_FLOOR_AREA_MAX) ?
                    null : Integer.parseInt(mProperties.get(PROPERTY_FLOOR_AREA_MAX));
        }

        /**
         * The int day count times the long constant gives a long, with no int overflow. For
         * example, 7 gives 604,800,000 ms before now, and that instant is printed as a yyyy-MM-dd
         * date in the default time zone. The date is fixed when set, not when the request is sent.
         */
        public void setListedAfterDays(Integer listedAfterDays) {
            mListedAfterDays = listedAfterDays;
            long listedAfterOffsetMillis = listedAfterDays != null ?
                    listedAfterDays * DURATION_DAY_MILLIS : 0;
            if (listedAfterDays != null) {
                Date date = new Date(new Date().getTime() - listedAfterOffsetMillis);
                DateTime time = new DateTime(date.getTime());
                DateTimeFormatter formatter = ISODateTimeFormat.date();
                mProperties.put(PROPERTY_LISTED_AFTER, formatter.print(time));
            } else {
                mProperties.remove(PROPERTY_LISTED_AFTER);
            }
        }

        public Integer getListedAfterDays() {
            return mListedAfterDays;
        }

        public void setPriceMax(Integer max) {
            if (max == null) {
                mProperties.remove(PROPERTY_PRICE_MAX);
            } else {
                mProperties.put(PROPERTY_PRICE_MAX, Integer.toString(max));
            }
        }

        public Integer getPriceMax() {
            return !mProperties.containsKey(PROPERTY_PRICE_MAX) ?
                    null : Integer.parseInt(mProperties.get(PROPERTY_PRICE_MAX));
        }

        /**
         * False removes the key instead of sending "false", which is why getOpenHome only checks
         * whether the key is present.
         */
        public void setOpenHome(boolean openHome) {
            if (!openHome) {
                mProperties.remove(PROPERTY_OPEN_HOME);
            } else {
                mProperties.put(PROPERTY_OPEN_HOME, "true");
            }
        }

        public boolean getOpenHome() {
            return mProperties.containsKey(PROPERTY_OPEN_HOME);
        }

        public Integer getZoomLevel() {
            String zoom = mProperties.get(PROPERTY_ZOOM);
            return zoom != null ? Integer.parseInt(zoom) : null;
        }

        /**
         * Null when no bounds were set; otherwise the stored server string is parsed back into
         * bounds.
         */
        public JSAGeoBounds getBounds() {
            String bounds = mProperties.get(PROPERTY_BOUNDS);
            return bounds != null ? RESMapUtil.getBoundsFromServer(bounds) : null;
        }

        /**
         * True when any filter other than bounds, zoom and listing type is set. Sub-types count
         * only through their first id, so an empty sub-type list does not make the request
         * refined.
         */
        public boolean isRefined() {
            return getBedroomsMin() != null || getPriceMin() != null || getPriceMax() != null
                    || getFloorAreaMin() != null || getFloorAreaMax() != null
                    || getListingSubTypeId() != null
                    || mProperties.containsKey(PROPERTY_OPEN_HOME)
                    || mListedAfterDays != null;
        }

        /**
         * Stores the caller's list reference itself, so later changes to that list show up in this
         * request and its equality.
         */
        public void setListingSubTypeIds(List<Integer> listingSubTypeIds) {
            mListingSubTypeIds = listingSubTypeIds;
        }

        public List<Integer> getListingSubTypeIds() {
            return mListingSubTypeIds;
        }

        /**
         * Returns null when no list is set and an empty list for an empty one. Otherwise it makes
         * one tuple per id, in list order, all with the same key; for example, [3, 5] gives
         * (listing_subtype_id, "3") and (listing_subtype_id, "5").
         */
        public List<JSATuple<String, String>> getListingSubTypeIdParams() {
            List<JSATuple<String, String>> paramsSubTypeIds = null;
            if (mListingSubTypeIds != null) {
                paramsSubTypeIds = new ArrayList<JSATuple<String, String>>();
                for (Integer subTypeId : mListingSubTypeIds) {
                    paramsSubTypeIds.add(
                            new JSATuple<String, String>(PROPERTY_LISTING_SUBTYPE_ID,
                                    Integer.toString(subTypeId)
                    ));
                }
            }
            return paramsSubTypeIds;
        }
    }
}
