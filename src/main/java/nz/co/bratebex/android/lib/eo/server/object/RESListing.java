package nz.co.bratebex.android.lib.eo.server.object;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.bratebex.android.lib.util.RESListingUtil;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Describes a listing and provides access to several of its properties including address, price, listing status, etc
 */
public final class RESListing  {

    /**
     * Listing details are refreshed once a day
     */
    public static final long LISTING_REFRESH_FREQUENCY = 1000 * 60 * 60 * 24;

    /**
     * Listings created within the last 7 days are considered recent
     */
    public static final long RECENT_LISTING_DURATION = 1000 * 60 * 60 * 24 * 7;

    /**
     * Listing statuses
     */
    public static final int LISTING_STATUS_UNKNOWN = -1;
    /**
     * Statuses are compared as plain ints. Any value outside these constants makes isActive,
     * isSold and isWithdrawn all false.
     */
    public static final int LISTING_STATUS_ACTIVE = 1;
    public static final int LISTING_STATUS_SOLD = 2;
    public static final int LISTING_STATUS_WITHDRAWN = 3;
    /**
     * No predicate in this class checks for HIDDEN.
     */
    public static final int LISTING_STATUS_HIDDEN = 4;

    /**
     * Contains information about an agent associated to a Listing
     */
    public static class Agent implements Serializable {

        /**
         * Changing a serialVersionUID makes instances serialized under the old value fail to
         * deserialize. This applies to every nested class here.
         */
        private static final long serialVersionUID = 8431122349034147973L;

        /**
         * The RES ID for the agent
         */
        public int id;

        /**
         * The URL to the agent's logo (optional)
         */
        public String logo;

        /**
         * The MD5 hash for the logo, allows us to check if its been changed without downloading the image
         */
        public String logo_md5;

        /**
         * The agent name
         */
        public String name;

        /**
         * The agent's office (optional)
         */
        public String office;

        /**
         * The ID of the office this agent belongs to
         */
        public String office_id;

        /**
         * The phone number for the agent's office
         */
        public String office_phone;

        /**
         * The phone number for the agent (optional)
         */
        public String phone;

        /**
         * The URL to the agent's photo (optional)
         */
        public String photo;

        /**
         * The MD5 hash for the photo, allows us to check if its been changed without downloading the image
         */
        public String photo_md5;

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof Agent) {
                Agent a = (Agent) o;
                // Identity is the agent id alone. Name, office and image hashes take no part in
                // equals.
                result = a.id == id;
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Returning id keeps hashCode consistent with equals.
            return id;
        }

    }

    /**
     * Presents the price for a Listing
     */
    public static class Price implements Serializable {

        private static final long serialVersionUID = -2917404950637009305L;

        /**
         * The listing price (or null)
         */
        public Integer price;

        /**
         * The description of the price if one is set (or null)
         */
        public String description;
    }

    /**
     * Describes the Address
     */
    public static class Address implements Serializable {

        private static final long serialVersionUID = 5689266478598521029L;

        /**
         * The ID of the region the Listing is in
         */
        public int region_id;

        /**
         * The ID of the district the Listing is in.
         */
        public int district_id;

        /**
         * The ID of the suburb the Listing is in (optional)
         */
        public int suburb_id;

        /**
         * Each item making up the address, stored in the correct order with the most specific first
         */
        public List<String> text;

        /**
         * Specifies the level of accuracy
         */
        public int accuracy;
    }

    /**
     * Contains information that is always included in a Listing response from the server
     */
    public static class BasicListing implements Serializable {

        private static final long serialVersionUID = 4744604810754871497L;

        /**
         * The ID for this Listing
         */
        public int id;

        /**
         * The image associated to this Listing (optional)
         */
        public String image;

        /**
         * The MD5 hash of the image, allows us to check if the image was changed without downloading it
         */
        public String image_md5;

        /**
         * The URL associated to this listing
         */
        public String url;

        /**
         * The number of bathrooms (optional)
         */
        public int bathrooms;

        /**
         * The number of bedrooms (optional)
         */
        public int bedrooms;

        /**
         * The number of car spaces (covered parking spaces)
         */
        public int car_spaces;

        /**
         * The floor area in square metres (optional)
         */
        public double floor_area;

        /**
         * The teaser copy for this Listing (optional)
         */
        public String teaser;

        /**
         * Whether or not the property has an open home or not
         */
        public boolean open_home;

        /**
         * Whether or not the property is flagged as a featured property
         */
        public boolean is_featured;

        /**
         * The Listing date in ISO 8601 format, optional (eg. 2012-07-25T17:40:00)
         */
        public String listing_date;

        /**
         * The Address for this Listing
         */
        public Address address;

        /**
         * The Listing price (optional)
         */
        public Price price;

        /**
         * The Listing type associated to this Listing
         */
        public int listing_type_id;

        /**
         * The Listing sub type (if set)
         */
        public int listing_subtype_id;

        /**
         * The listing office reference number
         */
        public String listing_no;

        /**
         * The status for this Listing - determines what to display to the user
         */
        public int listing_status;

        /**
         * The lat/lng array for this Listing - optional - two doubles, first is longitude, second is latitude
         */
        public List<Double> location;

        /**
         * The details surrounding the successful sale of the Listing (optional)
         */
        public SoldDetails sold_details;

        /**
         * The date the Listing status last changed in ISO 8601 format, optional
         * (eg. 2012-07-25T17:40:00)
         */
        public String status_change_date;

        /**
         * Gets the latitude from the location coordinates, or null
         *
         * @return
         *      The latitude, or null
         */
        public Double getLatitude() {
            // location is ordered [longitude, latitude], so latitude is index 1. Any list whose
            // size is not exactly 2 yields null.
            return location != null && location.size() == 2 ? location.get(1) : null;
        }

        /**
         * Gets the longitude from the location coordinates, or null
         *
         * @return
         *      The longitude, or null
         */
        public Double getLongitude() {
            // Longitude is index 0 of location, and the same size-2 rule applies.
            return location != null && location.size() == 2 ? location.get(0) : null;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            // Identity is the id alone. A FullListing and a BasicListing with the same id compare
            // equal.
            if (o != null && o instanceof BasicListing) {
                BasicListing listing = (BasicListing) o;
                result = listing.id == id;
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Returning the id keeps hashCode consistent with equals, which compares only id.
            return id;
        }

        /**
         * Determines if the listing is considered to be recent (set by RECENT_LISTING_DURATION)
         *
         * @return
         *      TRUE if the Listing is recent, FALSE otherwise
         */
        public boolean isRecent() {
            boolean result = false;

            // Each call parses listing_date again; nothing is cached.
            try {
                if (listing_date != null) {
                    DateTimeFormatter parser = ISODateTimeFormat.dateOptionalTimeParser();
                    Date listingDate = new Date(parser.parseMillis(listing_date));
                    // The window is 604,800,000 ms, so a listing dated exactly seven days before
                    // now is not recent. A missing or unparsable listing_date gives false, because
                    // every exception is swallowed.
                    result = listingDate.getTime() > (new Date().getTime() - RECENT_LISTING_DURATION);
                }
            }
            catch (Exception e) {
                // Nothing to do here
            }
            return result;
        }

        /**
         * Determines if the Listing is currently available
         *
         * @return
         *      TRUE if the Listing is available for viewing and sale, FALSE otherwise
         */
        public boolean isActive() {
            // LISTING_STATUS_UNKNOWN also counts as active, so a listing whose status is -1 is
            // treated as available.
            return listing_status == LISTING_STATUS_ACTIVE || listing_status == LISTING_STATUS_UNKNOWN;
        }

        /**
         * Determines if the Listing has been sold
         *
         * @return
         *      TRUE if the Listing has been sold, FALSE otherwise
         */
        public boolean isSold() {
            return listing_status == LISTING_STATUS_SOLD;
        }

        /**
         * Determines if the listing has been withdrawn
         *
         * @return
         *      TRUE if the listing has been withdrawn, FALSE otherwise
         */
        public boolean isWithdrawn() {
            return listing_status == LISTING_STATUS_WITHDRAWN;
        }

        /**
         * Determines if this Listing is "on promotion" based on the display rules, ie. is it showing the ON PROMOTION status
         *
         * @return
         *      TRUE if the listing is on promotion, FALSE otherwise
         */
        public boolean isOnPromotion() {
            return RESListingUtil.isListingOnPromotion(this);
        }

        /**
         * Returns the Listing date as a parsed Date object if a date has been set
         *
         * @return
         *      The date the Listing was created or null if it wasn't set
         */
        public Date getListingDate() {
            Date result = null;

            try {
                // A null or unparsable listing_date gives null, never an exception.
                if (listing_date != null) {
                    DateTimeFormatter parser = ISODateTimeFormat.dateOptionalTimeParser();
                    result = new Date(parser.parseMillis(listing_date));
                }
            }
            catch (Exception e) {
                // No action required here
            }

            return result;
        }

        /**
         * Returns the Listing address by joining the address elements according to the specified depth
         *
         * @param depth
         *      The number of address elements to return
         * @param join
         *      The string used to join the address elements
         * @return
         *      The address joined by the specified string or null it was not found
         */
        public String getAddress(int depth, String join) {
            // depth must be at least 1 and join must not be null, even when there is no address to
            // join.
            if (depth < 1 || join == null) {
                throw new IllegalArgumentException();
            }
            // depth is capped at the number of elements, taking the most specific ones first. With
            // text ["12 Main St", "Suburb", "City"], depth 2 and join ", " the result is "12 Main
            // St, Suburb". A depth of 5 gives all three. The result is null when address or text
            // is null or text is empty.
            return address != null && address.text != null && address.text.size() != 0 ? JSAArrayUtil.join(JSAArrayUtil.subList(address.text, 0,
                    Math.min(depth, address.text.size())), join) : null;
        }

        /**
         * Returns a parsed Date object of the Date the Listings status last changed, or null if it is not available
         *
         * @return
         *      The date the Listings status last changed, or null
         */
        public Date getListingStatusChangeDate() {
            Date result = null;

            try {
                // Like getListingDate, a null or unparsable status_change_date gives null.
                if (status_change_date != null) {
                    DateTimeFormatter parser = ISODateTimeFormat.dateOptionalTimeParser();
                    result = new Date(parser.parseMillis(status_change_date));
                }
            }
            catch (Exception e) {
                // No action required here
            }

            return result;
        }
    }

    /**
     * Describes in detail the sale of a Listing
     */
    public static class SoldDetails implements Serializable {

        private static final long serialVersionUID = 7107565516025891203L;

        /**
         * The date the agreement was signed
         */
        public String agreement_date;

        /**
         * The date the property went unconditional
         */
        public String unconditional_date;

        /**
         * The price the property sold for
         */
        public int selling_price;

        /**
         * Whether GST was included in the selling price
         */
        public boolean gst_included;

        /**
         * Returns the agreement_date field parsed as a Date
         *
         * @return
         *      The parsed date, or null
         */
        public Date getAgreementDate() {
            Date result = null;

            try {
                if (agreement_date != null) {
                    // A new SimpleDateFormat is built on each call because the class holds mutable
                    // parse state. MMM month names follow the default locale.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy");
                    // Only ParseException is caught. A string that does not fit the pattern yields
                    // null.
                    result = df.parse(agreement_date);
                }
            }
            catch (ParseException e) {
                // Do nothing
            }

            return result;
        }

        /**
         * Returns the unconditional_date field parsed as a Date
         *
         * @return
         *      The parsed date, or null
         */
        public Date getUnconditionalDate() {
            Date result = null;

            try {
                if (unconditional_date != null) {
                    // Same pattern and same locale dependence as getAgreementDate. A string that
                    // does not fit it yields null.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy");
                    result = df.parse(unconditional_date);
                }
            }
            catch (ParseException e) {
                // Do nothing
            }

            return result;
        }
    }

    /**
     * Describes an open home
     */
    public static class OpenHome implements Serializable, Comparable<OpenHome> {

        private static final long serialVersionUID = -7135340109482605052L;

        /**
         * The server ID
         */
        public int id;

        /**
         * The start time of the open home in ISO 8601 format
         */
        public String time_start;

        /**
         * The end time of the open home in ISO 8601 format
         */
        public String time_end;

        /**
         * The timestamp this resource was last updated
         */
        public String updated_at;

        /**
         * Gets the start time, or null
         *
         * @return
         *      The time, or null
         */
        public Date getStartTime() {
            return RESListingUtil.decodeDate(time_start, null);
        }

        /**
         * Gets the end time, or null
         *
         * @return
         *      The time, or null
         */
        public Date getEndTime() {
            return RESListingUtil.decodeDate(time_end, null);
        }

        /**
         * Gets the update time, or null
         *
         * @return
         *      The time, or null
         */
        public Date getUpdateTime() {
            return RESListingUtil.decodeDate(updated_at, null);
        }

        /**
         * Sets the update time
         *
         * @param date
         *      The date, or null
         */
        public void setUpdateTime(Date date) {
            // Passing null clears updated_at, and getUpdateTime then returns null.
            updated_at = date != null ? RESListingUtil.encodeDate(date) : null;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null) {
                if (object instanceof OpenHome) {
                    OpenHome o = (OpenHome) object;
                    // Identity is the server id alone. Two open homes at different times but with
                    // the same id compare equal.
                    result = o.id == id;
                }
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Returning id keeps hashCode consistent with equals.
            return id;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(OpenHome reference) {
            // A null reference gives 0. An open home whose start time is missing or cannot be
            // decoded sorts before one that has a start time. Otherwise the order is by start
            // instant, earliest first.
            int result = 0;
            if (reference != null) {
                Date d1 = getStartTime();
                if (d1 == null) {
                    result = reference.getStartTime() == null ? 0 : -1;
                }
                else {
                    Date d2 = reference.getStartTime();
                    if (d2 == null) {
                        result = 1;
                    }
                    else {
                        long t1 = d1.getTime();
                        long t2 = d2.getTime();
                        // Equal start times give 0 even when the ids differ, while equals compares
                        // only id.
                        if (t1 != t2) {
                            result = t1 < t2 ? -1 : 1;
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * An open home which is associated to a Listing
     */
    public static class ListedOpenHome extends OpenHome {

        private static final long serialVersionUID = 5662150020539841018L;

        /**
         * The open home Listing
         */
        public FullListing listing;

        public ListedOpenHome() {
            // Nothing to do here.
        }

        /**
         * Constructor builder
         *
         * @param open
         *      An open home
         * @param listing
         *      The associated open home listing
         * @param updateTimestamp
         *      The time this resource was last updated
         */
        public ListedOpenHome(OpenHome open, FullListing listing, String updateTimestamp) {
            // open must not be null. Every field except updated_at is copied from it, and the
            // update time comes from updateTimestamp instead of open.updated_at.
            this.id = open.id;
            this.time_start = open.time_start;
            this.time_end = open.time_end;
            this.updated_at = updateTimestamp;
            // The listing is stored as passed in, not copied.
            this.listing = listing;
        }
    }

    /**
     * Contains additional information about a Listing
     */
    public static class FullListing extends BasicListing implements Serializable {

        private static final long serialVersionUID = 5125835519848357455L;

        /**
         * The description of the property (optional)
         */
        public String description;

        /**
         * Whether this listing is flagged as featured
         */
        public boolean is_featured;

        /**
         * Whether the listing has expired
         */
        public boolean expired;

        /**
         * The land area in square metres (optional)
         */
        public int land_area;

        /**
         * A list of images associated to the Listing
         */
        public List<String> images;

        /**
         * The MD5 value for each image, allows us to determine if the image was changed without downloading them
         */
        public List<String> images_md5;

        /**
         * List of agents associated to this listing
         */
        public List<Agent> agents;

        /**
         * The date this data was last refreshed
         */
        public Date update_timestamp;

        /**
         * The Open homes scheduled for this property
         */
        public List<OpenHome> open_homes;

        /**
         * Determines whether listing data should be refreshed or not
         * <p>
         * If the last update timestamp is within the defined refresh frequency, we omit refreshing the data
         * </p>
         *
         * @return
         *      TRUE if the listing data should be refreshed, FALSE otherwise
         */
        public boolean isDataRefreshRequired() {
            // A null timestamp always needs a refresh. Otherwise the data must be older than
            // 86,400,000 ms; at exactly one day it still counts as fresh.
            return update_timestamp == null || (new Date().getTime() - update_timestamp.getTime()) > LISTING_REFRESH_FREQUENCY;
        }
    }

    /**
     * The various ratings users can set against a listing
     */
    public static final int RATING_NOT_RATED = 0;
    /**
     * Ratings are stored as plain ints, and setRating accepts any value without checking it
     * against these constants.
     */
    public static final int RATING_THUMBS_UP = 1;
    public static final int RATING_NEUTRAL = 2;
    public static final int RATING_THUMBS_DOWN = 3;

    /**
     * Defines the contributions associated to a favourite listing
     */
    public static class MyPropertyListing implements Serializable {

        private static final long serialVersionUID = -225439111659282206L;

        /**
         * The ID of the Listing
         */
        public int listing_id;

        /**
         * The listing associated to the contributions (if cached)
         */
        public FullListing listing;

        /**
         * The photos submitted for the property
         */
        public List<MyPropertyPhoto> photos;

        /**
         * The comments submitted for the property
         */
        public List<MyPropertyComment> comments;

        /**
         * The rating submitted for the property
         */
        public List<MyPropertyRating> ratings;

        /**
         * The last time one of the contribution lists was updated
         */
        public String updated_at;

        public MyPropertyListing() {
            // Nothing to do here.
        }

        /**
         * Constructor builder
         *
         * @param listingId
         *      The ID of the listing this is for
         */
        public MyPropertyListing(int listingId) {
            // Only listing_id is set. The listing and the contribution lists start as null and are
            // created when first added to.
            listing_id = listingId;
        }

        /**
         * Returns the date this contribution was last updated or null if it has not been updated
         *
         * @return
         *      The date this contribution was updated or null
         */
        public Date getUpdateTime() {
            // Decoding goes through RESListingUtil.decodeDate with a null fallback.
            return RESListingUtil.decodeDate(updated_at, null);
        }

        /**
         * Sets the update date of this contribution
         *
         * @param date
         *      The date to set, or null to delete
         */
        public void setUpdateTime(Date date) {
            // Passing null clears updated_at, so getUpdateTime returns null afterwards.
            updated_at = date != null ? RESListingUtil.encodeDate(date) : null;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof MyPropertyListing) {
                MyPropertyListing p = (MyPropertyListing) o;
                // Identity is listing_id alone. The cached listing and the contribution lists take
                // no part in equals.
                result = p.listing_id == this.listing_id;
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Returning listing_id keeps hashCode consistent with equals.
            return listing_id;
        }

        /**
         * Gets the rating for the given category, or null if no rating for the category currently exists
         *
         * @param categoryId
         *      The category of the rating to get
         * @return
         *      The rating value, or null
         */
        public Integer getRating(int categoryId) {
            // Returns the first rating found for the category, and null when ratings is null or
            // has no entry for it.
            Integer result = null;
            if (ratings != null) {
                for (MyPropertyRating rating : ratings) {
                    if (rating.category == categoryId) {
                        result = rating.rating;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Gets a list of the comments for the given category if any
         *
         * @param categoryId
         *      The ID of the category
         * @return
         *      A list of comments for the given category
         */
        public List<MyPropertyComment> getComments(int categoryId) {
            // Always returns a new list, never null; it is empty when comments is null or nothing
            // matches. Adding to or removing from it leaves comments untouched.
            List<MyPropertyComment> result;
            if (comments == null) {
                result = new ArrayList<>();
            }
            else {
                result = new ArrayList<>();
                for (MyPropertyComment comment : comments) {
                    if (comment.category == categoryId) {
                        result.add(comment);
                    }
                }
            }
            return result;
        }

        /**
         * Gets a list of the photos for the given category if any
         *
         * @param categoryId
         *      The ID of the category
         * @return
         *      A list of photos for the given category
         */
        public List<MyPropertyPhoto> getPhotos(int categoryId) {
            // Always returns a new list, never null; it is empty when photos is null or nothing
            // matches. Adding to it does not add a photo.
            List<MyPropertyPhoto> result;
            if (photos == null) {
                result = new ArrayList<>();
            }
            else {
                result = new ArrayList<>();
                for (MyPropertyPhoto photo : photos) {
                    if (photo.category == categoryId) {
                        result.add(photo);
                    }
                }
            }
            return result;
        }

        /**
         * Sets the rating for the given category
         *
         * @param rating
         *      The rating to set
         * @param categoryId
         *      The rating category ID
         */
        public void setRating(int rating, int categoryId) {
            // This works as an upsert: an existing rating for the category is overwritten,
            // otherwise one is appended. When all ratings go through here, a category holds at
            // most one entry.
            if (ratings == null) {
                ratings = new ArrayList<>();
            }

            boolean updated = false;
            for (MyPropertyRating r : ratings) {
                if (r.category == categoryId) {
                    r.rating = rating;
                    updated = true;
                    break;
                }
            }

            if (!updated) {
                // A new rating has null id and internal_id, and null updated_at.
                MyPropertyRating r = new MyPropertyRating();
                r.category = categoryId;
                r.rating = rating;
                ratings.add(r);
            }
        }

        /**
         * Adds a new comment in the specified category
         *
         * @param comment
         *      The comment to add
         * @param categoryId
         *      The ID of the category to add the comment to
         */
        public void addComment(String comment, int categoryId) {
            // The list is created on first use, so comments may be null until a comment is added.
            if (this.comments == null) {
                this.comments = new ArrayList<>();
            }
            // The new comment has null id, so under equals it matches any other comment with null
            // id.
            MyPropertyComment c = new MyPropertyComment();
            c.category = categoryId;
            c.comment = comment;
            this.comments.add(c);
        }

        /**
         * Updates an existing comment in a category
         *
         * @param index
         *      The index of the comment to update
         * @param comment
         *      The new comment value
         * @param categoryId
         *      The categoryId to update the comment in
         */
        public void updateComment(int index, String comment, int categoryId) {
            // The index is relative to the comments of this category. getComments returns the
            // stored objects, so setting c.comment changes the entry held in comments.
            List<MyPropertyComment> commentCategory = getComments(categoryId);
            if (index < 0 || index >= commentCategory.size()) {
                throw new IllegalArgumentException();
            }
            else {

                // Update the comment
                MyPropertyComment c = commentCategory.get(index);
                // Only the text changes; id, internal_id and updated_at are left as they were.
                c.comment = comment;
            }
        }

        /**
         * Deletes an existing comment in a category
         *
         * @param index
         *      The index of the comment to delete
         * @param categoryId
         *      The categoryId to delete the comment from
         */
        public void deleteComment(int index, int categoryId) {
            // The index counts within this category only, not within the whole comments list. For
            // example, index 1 is the second comment whose category equals categoryId.
            List<MyPropertyComment> commentCategory = getComments(categoryId);
            if (index < 0 || index >= commentCategory.size()) {
                throw new IllegalArgumentException();
            }
            else {

                // Remove the comment
                removeInstance(this.comments, commentCategory.get(index));
            }
        }

        /**
         * Adds a new photo in the specified category
         *
         * @param photo
         *      The photo to add
         * @param categoryId
         *      The ID of the category to add the photo to
         */
        public void addPhoto(String photo, int categoryId) {
            if (this.photos == null) {
                this.photos = new ArrayList<>();
            }
            MyPropertyPhoto p = new MyPropertyPhoto();
            p.category = categoryId;
            p.file_url = photo;
            this.photos.add(p);
        }

        /**
         * Updates an existing photo in a category
         *
         * @param index
         *      The index of the photo to update
         * @param photo
         *      The new photo value
         * @param categoryId
         *      The categoryId to update the photo in
         */
        public void updatePhoto(int index, String photo, int categoryId) {
            // The index is relative to the photos of this category. The returned list holds the
            // stored objects, so setting file_url changes the entry held in photos.
            List<MyPropertyPhoto> photoCategory = getPhotos(categoryId);
            if (index < 0 || index >= photoCategory.size()) {
                throw new IllegalArgumentException();
            }
            else {

                // Update the photo
                MyPropertyPhoto c = photoCategory.get(index);
                c.file_url = photo;
            }
        }

        /**
         * Deletes an existing photo in a category
         *
         * @param index
         *      The index of the photo to delete
         * @param categoryId
         *      The categoryId to delete the photo from
         */
        public void deletePhoto(int index, int categoryId) {
            // As with comments, the index counts within the photos of this category, not within
            // the whole photos list.
            List<MyPropertyPhoto> photoCategory = getPhotos(categoryId);
            if (index < 0 || index >= photoCategory.size()) {
                throw new IllegalArgumentException();
            }
            else {

                // Remove the photo
                removeInstance(this.photos, photoCategory.get(index));
            }
        }

        private static <T> void removeInstance(List<T> list, T item) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == item) {
                    list.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Describes a rating associated to a favourite listing
     */
    public static class MyPropertyRating implements Serializable {

        private static final long serialVersionUID = -1965753140467007775L;

        /**
         * The ID of the reference (saved in backend)
         */
        public Integer id;

        /**
         * The internal ID of the rating
         */
        public Integer internal_id;

        /**
         * The category this reference is associated to
         */
        public int category;

        /**
         * The rating value
         */
        public int rating;

        /**
         * The last time this record was updated
         */
        public String updated_at;

        /**
         * Gets the update time, or null
         *
         * @return
         *      The update time, or null
         */
        public Date getUpdateTime() {
            return RESListingUtil.decodeDate(updated_at, null);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof MyPropertyRating) {
                MyPropertyRating p = (MyPropertyRating) o;
                // The comparison is null-safe: two ratings that both have a null id compare equal.
                result = p.id == null ? this.id == null : p.id.equals(this.id);
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The hash is taken from id only, matching equals.
            return JSAHashUtil.safeHashCode(id);
        }
    }

    /**
     * Describes a photo associated to a favourite listing
     */
    public static class MyPropertyPhoto implements Serializable {

        private static final long serialVersionUID = 5067681825460339175L;

        /**
         * The internal ID of the photo
         */
        public Integer internal_id;

        /**
         * The category this reference is associated to
         */
        public int category;

        /**
         * The server location of the photo
         */
        public String file_url;

        /**
         * The last time this record was updated
         */
        public String updated_at;

        /**
         * Returns the date this photo was last updated
         *
         * @return
         *      The update time, or null
         */
        public Date getUpdateTime() {
            return RESListingUtil.decodeDate(updated_at, null);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof MyPropertyPhoto) {
                MyPropertyPhoto p = (MyPropertyPhoto) o;
                // Identity is internal_id alone. Two photos that both have a null internal_id
                // compare equal, whatever their file_url or category.
                result = p.internal_id == null ? this.internal_id == null : p.internal_id.equals(this.internal_id);
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The hash is taken from internal_id only, matching equals.
            return JSAHashUtil.safeHashCode(internal_id);
        }
    }

    /**
     * Describes a comment associated to a favourite listing
     */
    public static class MyPropertyComment implements Serializable {

        private static final long serialVersionUID = 3185719578797656970L;

        /**
         * The server unique ID of the comment, null if it is pending an upload
         */
        public Integer id;

        /**
         * The internal ID of the comment
         */
        public Integer internal_id;

        /**
         * The category this reference is associated to
         */
        public int category;

        /**
         * The comment text
         */
        public String comment;

        /**
         * The last time this record was updated
         */
        public String updated_at;

        /**
         * Returns the date this contribution was last updated or null if it has not been updated
         *
         * @return
         *      The date this comment was updated or null
         */
        public Date getUpdateTime() {
            return RESListingUtil.decodeDate(updated_at, null);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof MyPropertyComment) {
                MyPropertyComment p = (MyPropertyComment) o;
                // Identity is the id alone. Two comments that both have a null id compare equal,
                // whatever their text.
                result = p.id == null ? this.id == null : p.id.equals(this.id);
            }
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The hash is taken from id only, matching equals.
            return JSAHashUtil.safeHashCode(id);
        }
    }
}
