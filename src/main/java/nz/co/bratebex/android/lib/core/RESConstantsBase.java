package nz.co.bratebex.android.lib.core;

import com.google.android.gms.maps.model.LatLng;

/**
 * Constants shared by the whole app: map starting points, ad and thumbnail sizes, promoted
 * listings and the analytics page names.
 */
public class RESConstantsBase
{
	//////////////////////////////
	// map
	//////////////////////////////
	/**
	 * Zoom that shows the whole of New Zealand around getNewZealandMapCenter.
	 */
	public static final int NZ_MAP_ZOOM = 5;
	/**
	 * Zoom that shows the Auckland urban area around getAucklandMapCenter.
	 */
	public static final int AUCKLAND_MAP_ZOOM = 11;

	public static LatLng getNewZealandMapCenter ()
	{
		return new LatLng (-41.0, 173.0);
	}

	public static LatLng getAucklandMapCenter ()
	{
		return new LatLng (-36.8485, 174.7633);
	}

	//////////////////////////////
	// images
	//////////////////////////////
	/**
	 * Ad sizes offered by the ad server as {width, height}, in ascending width.
	 */
	public static final Integer[][] ADHUB_SIZES = { { 320, 50 }, { 468, 60 }, { 728, 90 } };

	public static final int THUMBNAIL_IMAGE_WIDTH = 120;
	public static final int THUMBNAIL_IMAGE_HEIGHT = 90;

	//////////////////////////////
	// promoted listings
	//////////////////////////////
	/**
	 * Ids of the listings on promotion, which get the golden pin. Debug builds use their own list.
	 */
	public static final int[] GOLDEN_PIN_IDS_DEBUG = { 1001, 1002 };
	public static final int[] GOLDEN_PIN_IDS_LIVE = { 1001 };

	//////////////////////////////
	// analytics page names
	//////////////////////////////
	public static final String PAGE_SEARCH = "/search";
	public static final String PAGE_LISTINGS_MAP = "/listings/map";
	public static final String PAGE_LISTINGS_LIST = "/listings/list";
	public static final String PAGE_CLUSTER_LIST = "/listings/cluster";
	public static final String PAGE_LISTINGS_MAP_SEARCH = "/listings/map/search";
	public static final String PAGE_LISTINGS_MAP_REFINE = "/listings/map/refine";
	/** Format: the listing id */
	public static final String PAGE_HOME_FEATURED = "/home/featured/%d";
	/** Format: the listing id */
	public static final String PAGE_LISTING_ID = "/listing/%d";
	public static final String PAGE_LISTING_DETAILS = "/listing/details";
	public static final String PAGE_LISTING_DETAILS_ENQUIRE = "/listing/details/enquire";
	public static final String PAGE_LISTING_DETAILS_IMAGES = "/listing/details/images";
	public static final String PAGE_LISTING_DETAILS_OPEN_HOMES = "/listing/details/openhomes";
	public static final String PAGE_LISTING_AFFORDABILITY = "/listing/affordability";
	public static final String PAGE_LISTING_MAP = "/listing/map";
	public static final String PAGE_LISTING_INSPECTION = "/listing/inspection";
	public static final String PAGE_LISTING_INSPECTION_NOTE = "/listing/inspection/note";
	public static final String PAGE_LISTING_INSPECTION_PHOTOS = "/listing/inspection/photos";
	public static final String PAGE_LISTING_INSPECTION_ADD_PHOTO = "/listing/inspection/photos/add";
	public static final String PAGE_MY_PROPERTY = "/myproperty";
	public static final String PAGE_MY_PROPERTY_PROPERTIES = "/myproperty/properties";
	public static final String PAGE_MY_PROPERTY_OPEN_HOMES = "/myproperty/openhomes";
	public static final String PAGE_MY_PROPERTY_OPEN_HOMES_MAP = "/myproperty/openhomes/map";
	public static final String PAGE_MY_PROPERTY_RECENT = "/myproperty/recent";
	/** Format: the branch name */
	public static final String PAGE_WESTPAC_BRANCH = "/westpac/branch/%s";
}
