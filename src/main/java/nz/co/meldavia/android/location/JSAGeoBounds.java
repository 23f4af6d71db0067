package nz.co.meldavia.android.location;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.util.JSALocationUtil;

/**
 * A latitude and longitude box given by its west, north, east and south edges in degrees. A box
 * whose west edge lies east of its east edge crosses the anti-meridian.
 * <p>
 * Positions are plain objects, read and made as {@link JSALocationUtil} does: a
 * google.android.maps.GeoPoint (Maps API v1), a google.android.gms.maps.model.LatLng (Maps API v2)
 * or a server coordinate list [longitude, latitude]. The points this box returns
 * ({@link #getCenter()}, {@link #getEastCenterPoint()}, {@link #getWestCenterPoint()}) are of the
 * type the box was made from: the type of the centre or of the points given to the constructor.
 * A box made from its four edges has no such type, and returns GeoPoints, the position type that
 * JSALocationUtil reads by default (distance, bearing, offset points). The boxes made from a box
 * ({@link #scale(double)}, {@link #boundLongitudes()}) keep its type. Only the type is kept, not
 * the object, so the box stays serializable.
 */
public class JSAGeoBounds implements Serializable {

	private static final long serialVersionUID = 6281937465034411257L;

	// The position types
	private static final int GEOPOINT = 0;
	private static final int LATLNG = 1;
	private static final int COORDINATE_LIST = 2;

	// The class name of the Maps API v2 position, as JSALocationUtil loads it
	private static final String LATLNG_CLASS_NAME = "com.google.android.gms.maps.model.LatLng";

	private final double mWest;
	private final double mNorth;
	private final double mEast;
	private final double mSouth;

	// The position type of the points this box returns
	private final int mPositionType;

	/**
	 * Creates the box from its edges. Its points are GeoPoints.
	 * 
	 * @param west The west edge, the longitude in degrees.
	 * @param north The north edge, the latitude in degrees.
	 * @param east The east edge, the longitude in degrees (below west when crossing the
	 * anti-meridian).
	 * @param south The south edge, the latitude in degrees.
	 */
	public JSAGeoBounds(double west, double north, double east, double south) {
		this(west, north, east, south, GEOPOINT);
	}

	/**
	 * Creates the box around a centre. Its points are of the centre's type. The edges are not
	 * bounded, see {@link #boundLongitudes()}.
	 * 
	 * @param center The centre: a GeoPoint, a LatLng or a [longitude, latitude] list.
	 * @param latitudeSpan The height of the box in degrees of latitude.
	 * @param longitudeSpan The width of the box in degrees of longitude.
	 */
	public JSAGeoBounds(Object center, double latitudeSpan, double longitudeSpan) {
		this(getLongitude(center) - longitudeSpan / 2.0, getLatitude(center) + latitudeSpan / 2.0,
				getLongitude(center) + longitudeSpan / 2.0, getLatitude(center) - latitudeSpan / 2.0, getPositionType(center));
	}

	/**
	 * Creates the box that holds all the points, which are all GeoPoints or all LatLngs (at least
	 * two of them). Its points are of that type.
	 * 
	 * @param points The points to hold.
	 */
	public JSAGeoBounds(List<? extends Object> points) {
		this(getPositionType(points.get(0)) == LATLNG ? JSALocationUtil.getLatLngBounds(points) : JSALocationUtil.getGeoPointBounds(points),
				getPositionType(points.get(0)));
	}

	private JSAGeoBounds(JSAGeoBounds bounds, int positionType) {
		this(bounds.mWest, bounds.mNorth, bounds.mEast, bounds.mSouth, positionType);
	}

	private JSAGeoBounds(double west, double north, double east, double south, int positionType) {
		mWest = west;
		mNorth = north;
		mEast = east;
		mSouth = south;
		mPositionType = positionType;
	}

	public double getWest() {
		return mWest;
	}

	public double getNorth() {
		return mNorth;
	}

	public double getEast() {
		return mEast;
	}

	public double getSouth() {
		return mSouth;
	}

	/**
	 * @return True if the box crosses the anti-meridian, that is its west edge lies east of its
	 * east edge.
	 */
	public boolean crossesAntimeridian() {
		return mWest > mEast;
	}

	/**
	 * @return The height of the box in degrees of latitude.
	 */
	public double getLatitudeSpan() {
		return mNorth - mSouth;
	}

	/**
	 * @return The width of the box in degrees of longitude, measured eastwards from the west edge.
	 */
	public double getLongitudeSpan() {
		return crossesAntimeridian() ? mEast + 360.0 - mWest : mEast - mWest;
	}

	/**
	 * @return The centre of the box, of the type the box was made from (see the class comment).
	 */
	public Object getCenter() {
		return newPosition(getCenterLatitude(), getCenterLongitude());
	}

	/**
	 * @return The middle of the east edge, of the type the box was made from.
	 */
	public Object getEastCenterPoint() {
		return newPosition(getCenterLatitude(), mEast);
	}

	/**
	 * @return The middle of the west edge, of the type the box was made from.
	 */
	public Object getWestCenterPoint() {
		return newPosition(getCenterLatitude(), mWest);
	}

	/**
	 * Returns a box with the same centre whose spans are multiplied by the factor.
	 * 
	 * @param factor The factor, for example 1.2 for a box 20% higher and wider.
	 * @return The scaled box, of the same type.
	 */
	public JSAGeoBounds scale(double factor) {
		double latitude = getCenterLatitude();
		double longitude = getCenterLongitude();
		double latitudeSpan = getLatitudeSpan() * factor;
		double longitudeSpan = getLongitudeSpan() * factor;
		return new JSAGeoBounds(longitude - longitudeSpan / 2.0, latitude + latitudeSpan / 2.0,
				longitude + longitudeSpan / 2.0, latitude - latitudeSpan / 2.0, mPositionType);
	}

	/**
	 * Returns the box with its west and east edges brought into the longitude range (-180, 180]
	 * by {@link JSALocationUtil#boundLongitude(double)}. An edge beyond 180 thereby moves below
	 * the other one, and the box then crosses the anti-meridian.
	 * 
	 * @return The bounded box, of the same type.
	 */
	public JSAGeoBounds boundLongitudes() {
		return new JSAGeoBounds(JSALocationUtil.boundLongitude(mWest), mNorth,
				JSALocationUtil.boundLongitude(mEast), mSouth, mPositionType);
	}

	/**
	 * Returns whether the position lies within the box, edges included.
	 * 
	 * @param position A GeoPoint, a LatLng or a [longitude, latitude] list.
	 * @return True if the position is within the box.
	 */
	public boolean contains(Object position) {
		double latitude = getLatitude(position);
		double longitude = getLongitude(position);
		boolean containsLongitude = crossesAntimeridian()
				? longitude >= mWest || longitude <= mEast
				: longitude >= mWest && longitude <= mEast;
		return latitude >= mSouth && latitude <= mNorth && containsLongitude;
	}

	/**
	 * Two boxes are equal when their four edges are. The position type is not compared.
	 */
	@Override
	public boolean equals(Object object) {
		boolean equals = false;
		if (object instanceof JSAGeoBounds) {
			JSAGeoBounds bounds = (JSAGeoBounds) object;
			equals = Double.compare(mWest, bounds.mWest) == 0
					&& Double.compare(mNorth, bounds.mNorth) == 0
					&& Double.compare(mEast, bounds.mEast) == 0
					&& Double.compare(mSouth, bounds.mSouth) == 0;
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new double[] { mWest, mNorth, mEast, mSouth });
	}

	private double getCenterLatitude() {
		return (mNorth + mSouth) / 2.0;
	}

	private double getCenterLongitude() {
		return JSALocationUtil.boundLongitude(mWest + getLongitudeSpan() / 2.0);
	}

	/**
	 * Makes a position of this box's type; the longitude is bounded to (-180, 180].
	 */
	private Object newPosition(double latitude, double longitude) {
		longitude = JSALocationUtil.boundLongitude(longitude);
		Object position;
		if (mPositionType == LATLNG) {
			position = JSALocationUtil.newLatLng(latitude, longitude);
		} else if (mPositionType == COORDINATE_LIST) {
			position = Arrays.asList(longitude, latitude);
		} else {
			position = JSALocationUtil.newGeoPoint(latitude, longitude);
		}
		return position;
	}

	private static int getPositionType(Object position) {
		int positionType;
		if (position instanceof List) {
			positionType = COORDINATE_LIST;
		} else if (position != null && LATLNG_CLASS_NAME.equals(position.getClass().getName())) {
			positionType = LATLNG;
		} else {
			positionType = GEOPOINT;
		}
		return positionType;
	}

	private static double getLatitude(Object position) {
		int positionType = getPositionType(position);
		return positionType == COORDINATE_LIST ? ((Number) ((List<?>) position).get(1)).doubleValue()
				: positionType == LATLNG ? JSALocationUtil.getLatLngLatitude(position)
				: JSALocationUtil.getGeoPointLatitude(position);
	}

	private static double getLongitude(Object position) {
		int positionType = getPositionType(position);
		return positionType == COORDINATE_LIST ? ((Number) ((List<?>) position).get(0)).doubleValue()
				: positionType == LATLNG ? JSALocationUtil.getLatLngLongitude(position)
				: JSALocationUtil.getGeoPointLongitude(position);
	}
}
