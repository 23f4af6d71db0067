package nz.co.meldavia.android.util;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Distance, bearing and offset points between GeoPoints, as the search map and the marker bag use
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class JSALocationUtilTest {

	@Test
	public void distanceBearingAndOffsetPoint() {
		GeoPoint origin = new GeoPoint(0, 0);
		GeoPoint east = new GeoPoint(0, 1000000);

		// One degree of longitude along the equator of the WGS84 ellipsoid, in metres.
		assertEquals(111319.49, JSALocationUtil.distance(origin, east), 1.0);

		assertEquals(90.0, JSALocationUtil.bearing(origin, east), 1e-9);
		assertEquals(0.0, JSALocationUtil.bearing(origin, new GeoPoint(1000000, 0)), 1e-9);
		assertEquals(-90.0, JSALocationUtil.bearing(origin, new GeoPoint(0, -1000000)), 1e-9);

		// 111.195 km north on the 6371 km sphere is one degree of latitude.
		GeoPoint north = (GeoPoint) JSALocationUtil.distanceBearingOffsetPoint(origin, 111.195, 0);
		assertEquals(1000000, north.getLatitudeE6(), 10);
		assertEquals(0, north.getLongitudeE6());
	}
}
