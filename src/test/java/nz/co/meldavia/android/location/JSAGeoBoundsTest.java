/*
 * Plain JUnit tests of JSAGeoBounds. They build boxes from a centre and spans, from four edges, or
 * from a list of points, then check the edges, centre, spans, scaling, equality and wrapping
 * across the 180° meridian. The centre comes back as the type the box was built from, LatLng or
 * GeoPoint, so the tests cast it.
 */
package nz.co.meldavia.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

import org.junit.Test;

import java.util.Arrays;

/**
 * The box, its centre (whose type the map screens cast to), spans, scale and the anti-meridian.
 */
public class JSAGeoBoundsTest {

	/**
	 * Tolerance for the floating point comparisons.
	 */
	private static final double DELTA = 1e-9;

	@Test
	public void centerIsOfTheTypeTheBoundsWereMadeFromAndSurvivesScale() {
		// Made from a LatLng centre (RESMapUtil.getDeviceBounds): LatLng, also after scale.
		JSAGeoBounds device = new JSAGeoBounds(new LatLng(-36.85, 174.76), 0.2, 0.4);
		assertEquals(174.56, device.getWest(), DELTA);
		assertEquals(-36.75, device.getNorth(), DELTA);
		assertEquals(174.96, device.getEast(), DELTA);
		assertEquals(-36.95, device.getSouth(), DELTA);
		JSAGeoBounds scaled = device.scale(2);
		LatLng center = (LatLng) scaled.getCenter();
		assertEquals(-36.85, center.latitude, DELTA);
		assertEquals(174.76, center.longitude, DELTA);
		assertEquals(0.4, scaled.getLatitudeSpan(), DELTA);
		assertEquals(0.8, scaled.getLongitudeSpan(), DELTA);

		// Made from edges (server bounds, map requests): GeoPoint.
		GeoPoint corner = (GeoPoint) new JSAGeoBounds(170, -30, 180, -40).getCenter();
		assertEquals(-35000000, corner.getLatitudeE6());
		assertEquals(175000000, corner.getLongitudeE6());

		// Made from a GeoPoint centre (RESSearchMapFragment): GeoPoints at the edge middles.
		JSAGeoBounds map = new JSAGeoBounds(new GeoPoint(-41000000, 174000000), 1, 2);
		assertEquals(175000000, ((GeoPoint) map.getEastCenterPoint()).getLongitudeE6());
		assertEquals(173000000, ((GeoPoint) map.getWestCenterPoint()).getLongitudeE6());
		assertEquals(-41000000, ((GeoPoint) map.getWestCenterPoint()).getLatitudeE6());

		// Made from LatLng points (open homes): their box, with a LatLng centre.
		JSAGeoBounds points = new JSAGeoBounds(Arrays.asList(new LatLng(-36, 174), new LatLng(-37, 175.5)));
		LatLng pointsCenter = (LatLng) points.getCenter();
		assertEquals(-36.5, pointsCenter.latitude, DELTA);
		assertEquals(174.75, pointsCenter.longitude, DELTA);
		assertEquals(1.5, points.getLongitudeSpan(), DELTA);
	}

	@Test
	public void boundsAreEqualByTheirEdges() {
		JSAGeoBounds edges = new JSAGeoBounds(170, -30, 180, -40);
		JSAGeoBounds centred = new JSAGeoBounds(new LatLng(-35, 175), 10, 10);
		assertTrue(edges.equals(centred));
		assertEquals(edges.hashCode(), centred.hashCode());
		assertFalse(edges.equals(new JSAGeoBounds(170, -30, 180, -41)));
	}

	@Test
	public void boundLongitudesCanCrossTheAntimeridian() {
		JSAGeoBounds bounds = new JSAGeoBounds(new LatLng(-40, 175), 10, 20);
		assertFalse(bounds.crossesAntimeridian());

		JSAGeoBounds bounded = bounds.boundLongitudes();
		assertEquals(165, bounded.getWest(), DELTA);
		assertEquals(-175, bounded.getEast(), DELTA);
		assertTrue(bounded.crossesAntimeridian());
		assertEquals(20, bounded.getLongitudeSpan(), DELTA);
		assertEquals(175, ((LatLng) bounded.getCenter()).longitude, DELTA);

		assertTrue(bounded.contains(new LatLng(-40, -178)));
		assertTrue(bounded.contains(new LatLng(-35, 165)));
		assertFalse(bounded.contains(new LatLng(-40, 160)));
		assertFalse(bounded.contains(new LatLng(-46, 170)));
	}
}
