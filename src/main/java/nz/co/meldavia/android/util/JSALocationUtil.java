package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.location.JSAGeoBounds;

/**
 * Latitude and Longitude calculation support for the three kinds of location object
 * used within regular Android apps: {@link Location}, {@link GeoPoint}, and
 * {@link com.google.android.gms.maps.model.LatLng}. Method names containing
 * "GeoPoint" are dealing with Google Maps API v1, "LatLng" Google Maps API v2, and
 * "Location" with Android location services (google play services support not required). 
 * 
 */
public class JSALocationUtil {

	// Earth Radius Constants
	public static final double EARTH_RADIUS_KM = 6371.0;

	// Approximate distance of one degree of latitude
	public static final double LATITUDE_DISTANCE_KM = 111.132;

	// HTML for StreetView Camera Angle Calculation
	private static final String STREETVIEW_ANGLE_HTML = "<html>" +
			"<head>" +
			"<script src=\"https://maps.google.com/maps?file=api&amp;amp;v=2&amp;amp;sensor=false\" type=\"text/javascript\"></script>" +
			"</head>" +
			"<body>" +
			"<script type=\"text/javascript\">" +
			"var testPoint = new GLatLng(%1$f, %2$f);" +
			"var svClient = new GStreetviewClient();" +
			"svClient.getNearestPanoramaLatLng(testPoint," +
			"function(camera) {" +
			"if (camera == null) Android.setStreetViewCameraAngle(0);" +
			"else Android.setStreetViewCamera(camera.lat(), camera.lng());" +
			"});" +
			"</script>" +
			"</body>" +
			"</html>";

	// HTML for StreetView Panorama Calculation
	private static final String STREETVIEW_PANARAMA_HTML = "<html>" +
			"<head>" +
			"<script src=\"https://maps.google.com/maps/api/js?v=3&amp;sensor=false\" type=\"text/javascript\"></script>" +
			"</head>" +
			"<body>" +
			"<script type=\"text/javascript\">" +
			"var testPoint = new google.maps.LatLng(%1$f, %2$f, true);" +
			"var svClient = new google.maps.StreetViewService();" +
			"svClient.getPanoramaByLocation(testPoint, 50, function (panoramaData, status) {" +
			"if (status == google.maps.StreetViewStatus.OK) Android.setHasPanorama(true);" +
			"else Android.setHasPanorama(false); });" +
			"</script>" +
			"</body>" +
			"</html>";

	/**
	 * Returns the degrees multiplied by 1E6.
	 * 
	 * @param degrees The degrees to multiply by 1E6.
	 * @return The degrees multiplied by 1E6 or <code>degrees * 1000000.0</code>.
	 */
	public static int toE6(double degrees) {
		// The cast truncates toward zero: 12.3456789 gives 12345678. NaN gives 0, and values
		// beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int)(degrees * 1E6);
	}

	/**
	 * Returns the E6 degrees divided by 1E6.
	 * 
	 * @param e6degrees The E6 degrees to divide by 1E6.
	 * @return The E6 degrees divided by 1E6 or <code>e6degrees / 1000000.0</code>.
	 */
	public static double toDegrees(int e6degrees) {
		// For example, 12345678 gives 12.345678.
		return e6degrees / 1E6;
	}

	//---------------------------------------------------------------------------------------------
	// LOCATION OBJECT UTILITIES
	//---------------------------------------------------------------------------------------------

	/**
	 * Creates a new {@link Location} object based on the provided latitude and longitude.
	 *
	 * @param latitude The latitude of the location.
	 * @param longitude The longitude of the location.
	 * @return A new location object for the coordinates provided.
	 */
	public static Location newLocation(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Creates a new {@link Location} object based on the provided LatLng position. This
	 * reads the "latitude" and "longitude" fields of the object (such as a
	 * google.android.gms.maps.model.LatLng) using reflection.
	 *
	 * @param latLng The LatLng position to convert.
	 * @return A new location object for the position provided, or null if an error occurs.
	 */
	public static Location newLocation(Object latLng) {
		Location location = null;
		try {
			// getDeclaredField only finds fields declared on the object's own class, not inherited
			// ones. A null argument, a missing or inaccessible field, or a non-numeric field all
			// end in the catch and return null.
			double latitude = latLng.getClass().getDeclaredField("latitude").getDouble(latLng);
			double longitude = latLng.getClass().getDeclaredField("longitude").getDouble(latLng);
			location = newLocation(latitude, longitude);
		} catch (Exception e) {
			location = null;
		}
		return location;
	}

	//---------------------------------------------------------------------------------------------
	// GEOPOINT OBJECT UTILITIES (GoogleMapsAPI v1)
	//---------------------------------------------------------------------------------------------

	/**
	 * Creates a new {@link GeoPoint} object based on the provided location.
	 * 
	 * @param location The location of the geopoint.
	 * @return A new geopoint object for the coordinates provided.
	 */
	public static Object newGeoPoint(Location location) {
		return newGeoPoint(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Creates a new {@link GeoPoint} object based on the provided latitude and longitude.
	 * 
	 * @param latitude The latitude of the geopoint.
	 * @param longitude The longitude of the geopoint.
	 * @return A new geopoint object for the coordinates provided.
	 */
	public static Object newGeoPoint(double latitude, double longitude) {
		Object geopoint = null;
		try {
			// Loading the class by name keeps the Maps v1 library optional. If it is absent, null
			// is returned.
			Class<?> clazz = Class.forName("com.google.android.maps.GeoPoint");
			Constructor<?> constructor = clazz.getConstructor(Integer.TYPE, Integer.TYPE);
			// The GeoPoint constructor takes microdegrees, so the coordinates are truncated to six
			// decimal places by toE6.
			geopoint = constructor.newInstance(toE6(latitude), toE6(longitude));
		} catch (Exception e) {
			geopoint = null;
		}
		return geopoint;
	}

	//---------------------------------------------------------------------------------------------
	// LATLNG OBJECT UTILITIES (GoogleMapsAPI v2)
	//---------------------------------------------------------------------------------------------

	/**
	 * Creates a new {@link LatLng} object based on the provided latitude and longitude.
	 * 
	 * @param latitude The latitude of the latlng object.
	 * @param longitude The longitude of the latlng object.
	 * @return A new latlng object for the coordinates provided.
	 */
	public static Object newLatLng(double latitude, double longitude) {
		Object latLng = null;
		try {
			// Loading the class by name keeps the Play services maps library optional. If it is
			// absent, null is returned.
			Class<?> clazz = Class.forName("com.google.android.gms.maps.model.LatLng");
			Constructor<?> constructor = clazz.getConstructor(Double.TYPE, Double.TYPE);
			latLng = constructor.newInstance(latitude, longitude);
		} catch (Exception e) {
			latLng = null;
		}
		return latLng;
	}

	//---------------------------------------------------------------------------------------------
	// POSITION OBJECT UTILITIES (GoogleMapsAPI v1 or v2)
	//---------------------------------------------------------------------------------------------

	/**
	 * <p>Returns the latitude of a google.android.maps.GeoPoint (APIv1) in degrees.
	 * Support for google play services is not required as this method uses reflection.</p>
	 * 
	 * <p>Objects without a getLatitudeE6 method (such as the APIv2 LatLng) always
	 * return 0.0.</p>
	 * 
	 * @param position The geopoint object to obtain the latitude from.
	 * @return The latitude in degrees, or 0.0 if the object is not a supported object type.
	 */
	public static double getGeoPointLatitude(Object position) {
		double latitude = 0.0;
		try {
			// getDeclaredMethod only finds methods declared on the object's own class. A null
			// position also ends in the catch. A result of 0.0 cannot be told apart from a real
			// latitude of 0.
			int latitudeE6 = (Integer)position.getClass().getDeclaredMethod("getLatitudeE6").invoke(position);
			latitude = toDegrees(latitudeE6);
		} catch (Exception e) {
			latitude = 0.0;
		}
		return latitude;
	}

	/**
	 * <p>Returns the longitude of a google.android.maps.GeoPoint (APIv1) in degrees.
	 * Support for google play services is not required as this method uses reflection.</p>
	 * 
	 * <p>Objects without a getLongitudeE6 method (such as the APIv2 LatLng) always
	 * return 0.0.</p>
	 * 
	 * @param position The geopoint object to obtain the longitude from.
	 * @return The longitude in degrees, or 0.0 if the object is not a supported object type.
	 */
	public static double getGeoPointLongitude(Object position) {
		double longitude = 0.0;
		try {
			// A null position or a missing method ends in the catch. A result of 0.0 cannot be
			// told apart from a real longitude of 0.
			int longitudeE6 = (Integer)position.getClass().getDeclaredMethod("getLongitudeE6").invoke(position);
			longitude = toDegrees(longitudeE6);
		} catch (Exception e) {
			longitude = 0.0;
		}
		return longitude;
	}

	/**
	 * <p>Returns the latitude of a google.android.gms.maps.model.LatLng (APIv2) in degrees.
	 * Support for google play services is not required as this method uses reflection.</p>
	 * 
	 * <p>Objects without a latitude field (such as the APIv1 GeoPoint) always
	 * return 0.0.</p>
	 * 
	 * @param position The latlng object to obtain the latitude from.
	 * @return The latitude in degrees, or 0.0 if the object is not a supported object type.
	 */
	public static double getLatLngLatitude(Object position) {
		double latitude = 0.0;
		try {
			// The cast needs the field value to be a Double. Any other type, a null position or a
			// missing field gives 0.0, the same as a real latitude of 0.
			latitude = (Double)position.getClass().getDeclaredField("latitude").get(position);
		} catch (Exception e) {
			latitude = 0.0;
		}
		return latitude;
	}

	/**
	 * <p>Returns the longitude of a google.android.gms.maps.model.LatLng (APIv2) in degrees.
	 * Support for google play services is not required as this method uses reflection.</p>
	 * 
	 * <p>Objects without a longitude field (such as the APIv1 GeoPoint) always
	 * return 0.0.</p>
	 * 
	 * @param position The latlng object to obtain the longitude from.
	 * @return The longitude in degrees, or 0.0 if the object is not a supported object type.
	 */
	public static double getLatLngLongitude(Object position) {
		double longitude = 0.0;
		try {
			// A non-Double field, a null position or a missing field gives 0.0, the same as a real
			// longitude of 0.
			longitude = (Double)position.getClass().getDeclaredField("longitude").get(position);
		} catch (Exception e) {
			longitude = 0.0;
		}
		return longitude;
	}

	//---------------------------------------------------------------------------------------------
	// POSITION CALCULATION UTILITIES (GoogleMapsAPI v1 or v2)
	//---------------------------------------------------------------------------------------------

	/**
	 * Converts the degrees of latitude into the approximate kilometre distance that the
	 * provided latitude represents, using a fixed distance per degree of latitude.
	 * 
	 * @param latitude The latitude to convert to a kilometre distance value.
	 * @return The latitude in approximate kilometre distance.
	 */
	public static double degreeToDistanceLatitude(double latitude) {
		// For example, 0.5 degrees of latitude is 55.566 km, whatever the latitude.
		return latitude * LATITUDE_DISTANCE_KM;
	}

	/**
	 * Converts the degrees of longitude into the approximate kilometre distance that the
	 * provided longitude represents at the given latitude.
	 * 
	 * @param longitude The longitude to convert to a kilometre distance value.
	 * @param latitude The approximate latitude at which the longitude is measured.
	 * @return The longitude in approximate kilometre distance.
	 */
	public static double degreeToDistanceLongitude(double longitude, double latitude) {
		// One degree of longitude at latitude 60 is 6371 * 0.5 * PI / 180, or about 55.6 km. At
		// the equator it is about 111.19 km.
		return ((EARTH_RADIUS_KM * longitude) * Math.cos((Math.PI * latitude) / 180.0)) * Math.PI / 180.0;
	}

	/**
	 * Returns the offset geopoint calculated from the initial geopoint provided, moving
	 * the distance kilometres away on the bearing provided (where 0 is north).
	 * 
	 * @param center Where to start the calculation from.
	 * @param distance The distance to offset from the center.
	 * @param bearing The bearing of the offset.
	 * @return A new point offset distance kilometres away on bearing from center.
	 */
	public static Object distanceBearingOffsetPoint(Object center, double distance, double bearing) {
		Object offsetPoint = null;
		double latitude = JSAMathUtil.toRadians(getGeoPointLatitude(center));
		double longitude = JSAMathUtil.toRadians(getGeoPointLongitude(center));

		// The start position is read as a GeoPoint; other types give (0, 0). The angular distance
		// is distance / EARTH_RADIUS_KM, so 100 km is about 0.0157 radians.
		double offsetLatitude = Math.asin(Math.sin(latitude) * Math.cos(distance / EARTH_RADIUS_KM)
				+ Math.cos(latitude) * Math.sin(distance / EARTH_RADIUS_KM) * Math.cos(bearing));

		double offsetLongitude = longitude
				+ Math.atan2(Math.sin(bearing) * Math.sin(distance / EARTH_RADIUS_KM) * Math.cos(latitude),
						Math.cos(distance / EARTH_RADIUS_KM) - (Math.sin(latitude) * Math.sin(offsetLatitude)) );

		// This returns null when the GeoPoint class cannot be loaded.
		offsetPoint = newGeoPoint(JSAMathUtil.toDegrees(offsetLatitude), JSAMathUtil.toDegrees(offsetLongitude));
		return offsetPoint;
	}

	/**
	 * Gets the bearing (angle in degrees, north == 0, east == 90, etc.) in degrees, from the
	 * first position to the second in the range (-180, 180]. The arguments are google
	 * maps API v1 GeoPoints; other object types are read as 0.0.
	 * 
	 * @param startPosition The position to start measuring the bearing from
	 * @param endPosition The position to end at, and determine the bearing to
	 * @return The angle to the end position from the start position in degrees (-180, 180].
	 */
	public static double bearing(Object startPosition, Object endPosition) {
		double startLatitude = getGeoPointLatitude(startPosition);
		double startLongitude = getGeoPointLongitude(startPosition);
		double endLatitude = getGeoPointLatitude(endPosition);
		double endLongitude = getGeoPointLongitude(endPosition);
		return bearing(startLatitude, startLongitude, endLatitude, endLongitude);
	}

	/**
	 * Gets the bearing (angle in degrees, north == 0, east == 90, etc.) in degrees, from the
	 * first position to the second in the range (-180, 180].
	 * 
	 * @param startLatitude The latitude to start measuring the bearing from
	 * @param startLongitude The longitude to start measuring the bearing from
	 * @param endLatitude The latitude to end measuring the bearing at
	 * @param endLongitude The longitude to end measuring the bearing at
	 * @return The angle to the end position from the start position in degrees (-180, 180].
	 */
	public static double bearing(double startLatitude, double startLongitude,
			double endLatitude, double endLongitude) {
		double startLat = JSAMathUtil.toRadians(startLatitude);
		double endLat = JSAMathUtil.toRadians(endLatitude);
		double dLon = JSAMathUtil.toRadians(endLongitude - startLongitude);
		double y = Math.sin(dLon) * Math.cos(endLat);
		double x = Math.cos(startLat) * Math.sin(endLat) -
				Math.sin(startLat) * Math.cos(endLat) * Math.cos(dLon);
		// atan2 gives (-PI, PI], so the result lies in (-180, 180]. Due east along the equator
		// gives y = 1, x = 0, so 90. Two identical points give atan2(0, 0), which is 0.
		return JSAMathUtil.toDegrees(Math.atan2(y, x));
	}

	/**
	 * <p>Uses {@link Location#distanceBetween(double, double, double, double, float[])}
	 * to calculate the distance in metres between two geopoints.</p>
	 * 
	 * @param startPosition The starting geopoint.
	 * @param endPosition The ending geopoint.
	 * @return The distance represented between these two points in metres.
	 */
	public static double distance(Object startPosition, Object endPosition) {
		// A single-element array receives only the distance; distanceBetween fills the bearings
		// only into longer arrays.
		float[] results = new float[1];
		// Objects that are not GeoPoints are read as (0, 0), so the result is then measured from
		// or to that point.
		Location.distanceBetween(getGeoPointLatitude(startPosition),
				getGeoPointLongitude(startPosition),
				getGeoPointLatitude(endPosition),
				getGeoPointLongitude(endPosition),
				results);
		// The distance is in metres. It is computed as a float and widened here.
		return results[0];
	}

	/**
	 * Bounds a latitude to the maximum latitude range of -90 to +90 inclusive.
	 * 
	 * @param latitude The latitude to bound.
	 * @return The latitude bounded to -90..90, inclusive.
	 */
	public static double boundLatitude(double latitude) {
		// Out-of-range values are clamped, not wrapped: 95 becomes 90. NaN passes through
		// unchanged because both comparisons are false.
		if (latitude < -90) latitude = -90;
		else if (latitude > 90) latitude = 90;
		return latitude;
	}

	/**
	 * Bounds a longitude to the longitude range of -180 (exclusive) to +180 (inclusive).
	 * 
	 * @param longitude The longitude to bound.
	 * @return The longitude bounded to -180..180.
	 */
	public static double boundLongitude(double longitude) {
		// Values already in (-180, 180] are returned unchanged. Examples: 725 becomes 5, 540
		// becomes 180, 270 becomes -90, -400 becomes -40, exactly -180 becomes 180 and 360 becomes
		// 0.
		if (!(longitude <= 180.0 && longitude > -180.0)) {
			if (longitude > 360.0) longitude = longitude % 360.0;
			if (longitude < -360.0) longitude = -(-longitude % 360.0);
			// After the modulo, the value is within one turn of the range, so a single shift of
			// 360 brings it into (-180, 180].
			if (!(longitude <= 180.0 && longitude > -180.0)) {
				if (longitude > 180) longitude -= 360.0;
				else longitude += 360.0;
			}
		}
		return longitude;
	}

	/**
	 * Returns the JSAGeoBounds object that gives the outer bounds of a set of geopoint
	 * positions. For this object to be non-null, positions must be non-null and contain
	 * at least 2 objects (google maps api v1 GeoPoints).
	 * 
	 * @param positions The geopoint positions to get the geo bounds for.
	 * @return The bounds of the geopoints in the collection.
	 */
	public static JSAGeoBounds getGeoPointBounds(List<? extends Object> positions) {
		JSAGeoBounds bounds = null;

		// The size check counts every entry, including unreadable or null ones that are read as
		// 0.0.
		if (positions != null && positions.size() >= 2) {
			// The starting values are inverted extremes, so the first position read replaces all
			// four. Positions that cannot be read count as (0, 0) and widen the bounds toward it.
			double maximumLatitude = -90.0;
			double minimumLatitude = 90.0;
			double maximumLongitude = -180.0;
			double minimumLongitude = 180.0;

			for (Object position : positions) {
				double latitude = getGeoPointLatitude(position);
				double longitude = getGeoPointLongitude(position);

				if (latitude < minimumLatitude) minimumLatitude = latitude;
				if (latitude > maximumLatitude) maximumLatitude = latitude;
				if (longitude < minimumLongitude) minimumLongitude = longitude;
				if (longitude > maximumLongitude) maximumLongitude = longitude;
			}

			// A spread of 180 degrees or more is treated as a set that crosses the anti-meridian,
			// and the longitude arguments are swapped. For example, points at 170 and -170 have a
			// spread of 340, so 170 is passed first and -170 third.
			if (Math.abs(maximumLongitude - minimumLongitude) < 180.0) {
				// This is a normal bounds where going from minimum to maximum works
				bounds = new JSAGeoBounds(minimumLongitude, maximumLatitude, maximumLongitude, minimumLatitude);
			} else {
				// This bounds encompasses the anti-meridian
				bounds = new JSAGeoBounds(maximumLongitude, maximumLatitude, minimumLongitude, minimumLatitude);
			}
		}

		return bounds;
	}

	/**
	 * Returns the JSAGeoBounds object that gives the outer bounds of a set of LatLng
	 * positions. For this object to be non-null, positions must be non-null and contain
	 * at least 2 objects (google maps api v2 LatLngs).
	 * 
	 * @param positions The LatLng positions to get the latlng bounds for.
	 * @return The bounds of the LatLong positions in the collection.
	 */
	public static JSAGeoBounds getLatLngBounds(List<? extends Object> positions) {
		JSAGeoBounds bounds = null;

		if (positions != null && positions.size() >= 2) {
			// The starting values are inverted extremes, so the first position replaces all four.
			// Unreadable positions count as (0, 0).
			double maximumLatitude = -90.0;
			double minimumLatitude = 90.0;
			double maximumLongitude = -180.0;
			double minimumLongitude = 180.0;

			for (Object position : positions) {
				double latitude = getLatLngLatitude(position);
				double longitude = getLatLngLongitude(position);

				if (latitude < minimumLatitude) minimumLatitude = latitude;
				if (latitude > maximumLatitude) maximumLatitude = latitude;
				if (longitude < minimumLongitude) minimumLongitude = longitude;
				if (longitude > maximumLongitude) maximumLongitude = longitude;
			}

			// A spread of 180 degrees or more is treated as crossing the anti-meridian, so the
			// longitude arguments are swapped. For example, 170 and -170 give 170 first and -170
			// third.
			if (Math.abs(maximumLongitude - minimumLongitude) < 180.0) {
				// This is a normal bounds where going from minimum to maximum works
				bounds = new JSAGeoBounds(minimumLongitude, maximumLatitude, maximumLongitude, minimumLatitude);
			} else {
				// This bounds encompasses the anti-meridian
				bounds = new JSAGeoBounds(maximumLongitude, maximumLatitude, minimumLongitude, minimumLatitude);
			}
		}

		return bounds;
	}

	/**
	 * Determines which location to use (the current known last location, or the new
	 * inbound location) depending on the relative accuracy, provider match,
	 * and time since the last location update.
	 * 
	 * @param currentLocation The last known location.
	 * @param inboundLocation The newly recorded location.
	 * @return The better of the two locations provided.
	 */
	public static Location betterLocation(Location currentLocation, Location inboundLocation) {
		Location finalLocation;

		// Logical pathway 1 - No previous location, use the new one
		if ((currentLocation == null)) {
			// When both locations are null, null is returned.
			finalLocation = inboundLocation;
		} else if (inboundLocation == null) {
			finalLocation = currentLocation;
		} else {

			int TWO_MINUTES = 1000 * 60 * 2;

			// Check whether the new location fix is newer or older
			long timeDelta = inboundLocation.getTime() - currentLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// Logical pathway 2 - It has been more than 2 minutes, use the new one.
			if (isSignificantlyNewer) {
				finalLocation = inboundLocation;
			// Logical pathway 3 - The new one is more than 2 minutes older, use the old one.
			} else if (isSignificantlyOlder) {
				finalLocation = currentLocation;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (inboundLocation.getAccuracy() - currentLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = JSAObjectUtil.equals(inboundLocation.getProvider(), currentLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy.
				if (isMoreAccurate) {
					finalLocation = inboundLocation;
				} else if (isNewer && !isLessAccurate) {
					finalLocation = inboundLocation;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					finalLocation = inboundLocation;
				} else {
					finalLocation = currentLocation;
				}
			}
		}
		return finalLocation;
	}

	//---------------------------------------------------------------------------------------------
	// STREETVIEW CAMERA ANGLE METHODS
	//---------------------------------------------------------------------------------------------

	/**
	 * Listener used for asynchronous StreetView camera angle computation.
	 */
	public static interface OnStreetViewCameraAngleListener {
		public void onStreetViewCameraAngleComplete(double latitude, double longitude, double cameraAngle);
		public void onStreetViewCameraAngleError(double latitude, double longitude, int errorCode);
	}

	/**
	 * Javascript interface that is used to receive the camera angle calculation.
	 */
	private static final class StreetViewCameraAngleJavascriptInterface {
		private final double mLatitude;
		private final double mLongitude;
		private final OnStreetViewCameraAngleListener mListener;
		private final Handler mHandler;

		public StreetViewCameraAngleJavascriptInterface(double latitude, double longitude, Handler handler, OnStreetViewCameraAngleListener listener) {
			mLatitude = latitude;
			mLongitude = longitude;
			mListener = listener;
			mHandler = handler;
		}

		@JavascriptInterface
		public void setStreetViewCameraAngle(final double cameraAngle) {
			// Called from the page script, off the Handler's thread; posting moves the listener
			// call onto the caller's thread. The script passes 0 here when no panorama camera is
			// found.
			mHandler.post(new Runnable() { public void run() { mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, cameraAngle); } });
		}

		@JavascriptInterface
		public void setStreetViewCamera(final double cameraLatitude, final double cameraLongitude) {
			// The bearing runs from the panorama camera to the requested point, so the angle faces
			// the camera toward that point. It is then passed through boundCircularValue with 0.0
			// and 360.0 as the range.
			final double boundCameraAngle = JSAMathUtil.boundCircularValue(
					JSALocationUtil.bearing(cameraLatitude, cameraLongitude, mLatitude, mLongitude), 0.0, 360.0);
			mHandler.post(new Runnable() { public void run() { mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, boundCameraAngle); } });
		}
	}

	/**
	 * Returns the bearing of the StreetView camera nearest to the location given. <br>
	 * That is to say, if a StreetView panorama is present at the coordinates given, the
	 * camera angle to that StreetView panorama view would be returned. This is asynchronous.
	 * and StreetView must be available from Google at the location in order for the result
	 * to be returned.
	 * 
	 * @param context The context used to create the WebView performing the calculation.
	 * @param latitude The latitude of the location to get the StreetView camera angle for.
	 * @param longitude The longitude of the location to get the StreetView camera angle for.
	 * @param listener The listener to be notified of the result or an error.
	 */
	public static void getStreetViewCameraAngle(Context context, double latitude, double longitude, OnStreetViewCameraAngleListener listener) {
		if (context == null || listener == null) {
			throw new IllegalArgumentException();
		}

		// The application context is used so the WebView does not keep the caller's context alive
		// while the asynchronous load runs.
		getStreetViewCameraAngle(new WebView(context.getApplicationContext()), latitude, longitude, listener);
	}

	/**
	 * Returns the bearing of the StreetView camera nearest to the location given. <br>
	 * That is to say, if a StreetView panorama is present at the coordinates given, the
	 * camera angle to that StreetView panorama view would be returned. This is asynchronous.
	 * and StreetView must be available from Google at the location in order for the result
	 * to be returned.
	 * 
	 * @param webView The WebView to perform the calculation with. The WebView will load
	 * HTML in order to determine whether Streetview is available, and if so the bearing of
	 * the camera relative to the coordinates provided.
	 * @param latitude The latitude of the location to get the StreetView camera angle for.
	 * @param longitude The longitude of the location to get the StreetView camera angle for.
	 * @param listener The listener to be notified of the result, or when an error occurs
	 * attempting to determine the camera angle. The result is returned asynchronously.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void getStreetViewCameraAngle(WebView webView, final double latitude, final double longitude, final OnStreetViewCameraAngleListener listener) {
		if (webView == null || listener == null) {
			throw new IllegalArgumentException();
		}

		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one. The JavaScript callbacks and load errors are posted back to that thread
		// before the listener runs.
		final Handler handler = new Handler();

		webView.getSettings().setJavaScriptEnabled(true);
		// The name "Android" must match the object the page script calls. Scripting is enabled on
		// the line above before the page is loaded.
		webView.addJavascriptInterface(new StreetViewCameraAngleJavascriptInterface(latitude, longitude, handler, listener), "Android");
		// This replaces any WebViewClient already set on the supplied WebView. Only page load
		// errors reach the listener's error method.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, final int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);
				handler.post(new Runnable() { public void run() { listener.onStreetViewCameraAngleError(latitude, longitude, errorCode); } });
			}
		});

		// Locale.US keeps %f writing '.' as the decimal point; a locale that uses ',' would split
		// each coordinate into two JavaScript arguments. %f also keeps only six decimal places.
		webView.loadDataWithBaseURL(null, String.format(Locale.US, STREETVIEW_ANGLE_HTML, latitude, longitude), "text/html", "UTF-8", null);
	}



	//---------------------------------------------------------------------------------------------
	// STREETVIEW PANORAMA CAMERA METHODS
	//---------------------------------------------------------------------------------------------

	/**
	 * Listener used for asynchronous StreetView panorama availability calculation.
	 */
	public static interface OnStreetViewPanoramaListener {
		public void onStreetViewPanoramaComplete(double latitude, double longitude, boolean hasPanorama);
		public void onStreetViewPanoramaError(double latitude, double longitude, int errorCode);
	}

	/**
	 * Javascript interface that is used to receive the panorama availability calculation.
	 */
	private static final class StreetViewPanoramaJavascriptInterface {
		private final double mLatitude;
		private final double mLongitude;
		private final OnStreetViewPanoramaListener mListener;
		private final Handler mHandler;

		public StreetViewPanoramaJavascriptInterface(double latitude, double longitude, Handler handler, OnStreetViewPanoramaListener listener) {
			mLatitude = latitude;
			mLongitude = longitude;
			mListener = listener;
			mHandler = handler;
		}

		/**
		 * Called from the page script, off the Handler's thread; posting moves the listener call
		 * onto the caller's thread.
		 */
		@JavascriptInterface
		public void setHasPanorama(final boolean value) {
			mHandler.post(new Runnable() { public void run() { mListener.onStreetViewPanoramaComplete(mLatitude, mLongitude, value); } });
		}
	}

	/**
	 * Returns whether there is a StreetView image available at the given latitude and
	 * longitude combination. This does not return the location of that image, merely
	 * if it the image is available at that location. This is asynchronous, and uses
	 * a WebView created from {@link Context#getApplicationContext()}.
	 * 
	 * @param context The context requesting the StreetView panorama information.
	 * @param latitude The latitude of the location to check for a StreetView panorama.
	 * @param longitude The longitude of the location to check for a StreetView panorama.
	 * @param listener The listener that will receive this panorama availability result.
	 */
	public static void hasStreetViewPanorama(Context context, double latitude, double longitude, OnStreetViewPanoramaListener listener) {
		if (context == null || listener == null) {
			throw new IllegalArgumentException();
		}

		// The application context is used so the WebView does not keep the caller's context alive
		// while the asynchronous load runs.
		hasStreetViewPanorama(new WebView(context.getApplicationContext()), latitude, longitude, listener);
	}

	/**
	 * Returns whether there is a StreetView image available at the given latitude and
	 * longitude combination. This does not return the location of that image, merely
	 * if it the image is available at that location. This is asynchronous. and uses HTML
	 * and Javascript to perform these calculations.
	 * 
	 * @param webView The WebView used to request the StreetView panorama information.
	 * @param latitude The latitude of the location to check for a StreetView panorama.
	 * @param longitude The longitude of the location to check for a StreetView panorama.
	 * @param listener The listener that will receive this panorama availability result.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void hasStreetViewPanorama(WebView webView, final double latitude, final double longitude, final OnStreetViewPanoramaListener listener) {
		if (webView == null || listener == null) {
			throw new IllegalArgumentException();
		}

		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one. Listener calls are posted back to that thread.
		final Handler handler = new Handler();

		webView.getSettings().setJavaScriptEnabled(true);
		// The name "Android" must match the object the page script calls for setHasPanorama.
		webView.addJavascriptInterface(new StreetViewPanoramaJavascriptInterface(latitude, longitude, handler, listener), "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, final int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);
				handler.post(new Runnable() { public void run() { listener.onStreetViewPanoramaError(latitude, longitude, errorCode); } });
			}
		});

		// Locale.US keeps %f writing '.' as the decimal point so the coordinates stay valid
		// JavaScript numbers, with six decimal places each.
		webView.loadDataWithBaseURL(null, String.format(Locale.US, STREETVIEW_PANARAMA_HTML, latitude, longitude), "text/html", "UTF-8", null);
	}

	/**
	 * Returns the quadrant/cardinal direction that a given bearing/angle points to.
	 * Works as follows:
	 * <pre>
	 * - Bearing   0 to  45 is north
	 * - Bearing  46 to 135 is east
	 * - Bearing 136 to 225 is south
	 * - Bearing 226 to 315 is west
	 * - Bearing 316 to 360 is north
	 * </pre>
	 * Negative bearings from -45 to 0 are north, -135 to -45 west and -225 to -135 south.
	 * 
	 * @param bearing The bearing/angle to be converted to a human readable quadrant such
	 * as north, south, east, or west.
	 * @return The bearing readable as north, south, east, or west, or null if out of range.
	 */
	public static String getQuadrant(float bearing) {
		String quadrant = null;
		// Both 0 and exactly 45 give North, while 45.5 gives East. The ranges are float ranges,
		// not whole degrees.
		if ((bearing >= 0 && bearing <= 45) || (bearing >= -45 && bearing <= 0)) {
			quadrant = "North";
		} else if (bearing > 45 && bearing <= 135) {
			quadrant = "East";
		} else if ((bearing > 135 && bearing <= 225) || (bearing > -225 && bearing <= -135)) {
			quadrant = "South";
		} else if ((bearing > 225 && bearing <= 315) || (bearing > -135 && bearing <= -45)) {
			quadrant = "West";
		} else if (bearing > 315 && bearing <= 360) {
			quadrant = "North";
		}
		// Bearings below or at -225, above 360, or NaN match no branch and give null.
		return quadrant;
	}
}
