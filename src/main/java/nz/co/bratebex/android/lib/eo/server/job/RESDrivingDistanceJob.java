/*
 * Works out the driving distance in metres from a source to a listing's destination, caching the
 * result per listing id in the application model. On a cache miss it requests directions from the
 * Google Maps service as KML and parses the XML. It reads the coordinate text of the first
 * LineString into waypoints and sums the straight-line distances between consecutive points. The
 * sum is truncated to an int and cached. The buildBundle overloads differ only in whether a source
 * is given and whether the destination is text or a LatLng. A missing source falls back to the
 * user's current location when execute runs.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class RESDrivingDistanceJob extends RESServerRequestJob<Integer> {
	private static final String LISTING_ID = "listingId";
	private static final String SOURCE = "source";
	private static final String DESTINATION = "destination";

	public static Bundle buildBundle(int listingId, String source, String destination) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listingId);
		bundle.putString(SOURCE, source);
		bundle.putString(DESTINATION, destination);
		return bundle;
	}

	/**
	 * No source is stored, so execute later uses the user's current location.
	 */
	public static Bundle buildBundle(int listingId, String destination) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listingId);
		bundle.putString(DESTINATION, destination);
		return bundle;
	}

	public static Bundle buildBundle(int listingId, LatLng destination) {
		final Bundle bundle = new Bundle();
		bundle.putInt(LISTING_ID, listingId);
		// Formatted by formatLocation: (-36.8485, 174.7633) becomes "-36.848500,174.763300".
		bundle.putString(DESTINATION, formatLocation(destination.latitude, destination.longitude));
		return bundle;
	}

	@Override
	public Integer execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
		final int listingId = bundle.getInt(LISTING_ID);
		String source = bundle.getString(SOURCE);
		String destination = bundle.getString(DESTINATION);

		final Integer distance;
		// A cached distance is returned without any request or parsing.
		if (RESApplicationBase.getApplicationModelBase().getCachedListingDistance(listingId) != null) {
			distance = RESApplicationBase.getApplicationModelBase().getCachedListingDistance(listingId);
		}
		else {
			final Location currentLocation = RESApplicationBase.getApplicationModelBase().getCurrentUserLocation();
			if (source == null)
				source = formatLocation(currentLocation.getLatitude(), currentLocation.getLongitude());

			// Both ends are URL-encoded, so the comma in "lat,lng" becomes %2C and spaces in an
			// address become "+".
			source = URLEncoder.encode(source, "UTF-8");
			destination = URLEncoder.encode(destination, "UTF-8");

			final String url = "http://maps.google.com/maps?f=d&hl=en&saddr=" + source + "&daddr=" + destination + "&ie=UTF8&0&om=0&output=kml";

			final HttpResponse response = get(url, true);

			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references in the response are left unexpanded.
			factory.setExpandEntityReferences(false);
			final DocumentBuilder db = factory.newDocumentBuilder();
			final InputSource inputSource = new InputSource();
			// The response is unzipped into a string, then parsed from a reader wrapped in an
			// InputSource.
			final String content = unzip(response);
			inputSource.setCharacterStream(new StringReader(content));

			final Document doc = db.parse(inputSource);

			final List<LatLng> waypoints = getWaypoints(doc);
			// No waypoints throws, so handleException returns null and nothing is cached.
			if (waypoints == null || waypoints.size() == 0)
				throw new Exception("invalid waypoints");

			// Sums n-1 segments: for points A, B and C with legs of 100 m and 250.9 m the total is
			// 350.9, and a single point gives 0.
			double result = 0;
			for (int i = 0; i < waypoints.size() - 1; i++) {
				result += JSALocationUtil.newLocation(waypoints.get(i)).distanceTo(JSALocationUtil.newLocation(waypoints.get(i + 1)));
			}

			// The cast truncates, so 350.9 is cached and returned as 350.
			RESApplicationBase.getApplicationModelBase().addCachedListingDistance(listingId, (int) result);

			distance = (int) result;
		}

		return distance;
	}

	private List<LatLng> getWaypoints(Document doc) {
		// Takes the first LineString, then its first child, then that child's first child, whose
		// node value is the coordinate text. Any whitespace node in between would shift these
		// positions.
		final Node lineString = doc.getElementsByTagName("LineString").item(0);
		final Node coordinates = lineString.getChildNodes().item(0);
		final Node coordinatesValue = coordinates.getChildNodes().item(0);
		final String points = coordinatesValue.getNodeValue();
		// Points are split on single spaces, and each is read as "longitude,latitude[,...]":
		// "174.76,-36.85,0" becomes LatLng(-36.85, 174.76).
		final String[] pointsArray = points.split(" ");
		List<LatLng> waypoints = new ArrayList<LatLng>();
		for (int i = 0; i < pointsArray.length; i++) {
			final String lalo = pointsArray[i];
			final String[] lalon = lalo.split(",");
			waypoints.add(new LatLng(Double.parseDouble(lalon[1]), Double.parseDouble(lalon[0])));
		}
		return waypoints;
	}

	/**
	 * Uses Locale.US so the decimal separator is always a dot, whatever the device locale.
	 */
	private static String formatLocation(final double latitude, final double longitude) {
		return String.format(Locale.US, "%.6f", latitude) + "," + String.format(Locale.US, "%.6f", longitude);
	}

	@Override
	public Integer handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
		// The toast shows only in debug builds; returning null leaves the cache untouched.
		if (RESApplicationBase.isDebugging()) {
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_retrieving_directions), Toast.LENGTH_LONG));
		}
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}
}
