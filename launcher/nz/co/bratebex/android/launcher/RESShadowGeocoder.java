package nz.co.bratebex.android.launcher;

import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service, for the bounded name search the app calls, which
 * Robolectric's own ShadowGeocoder leaves to the (absent) location service. It knows the places of
 * the stand-in server's data file (stubs/server/data.json: suburbs, districts and regions, in that
 * order): a name whose first part (before the first comma) is one of them gives the centre of its
 * bounds; any other name gives no address.
 */
@Implements(Geocoder.class)
public class RESShadowGeocoder {

	private static final String[] PLACES = { "suburbs", "districts", "regions" };

	@Implementation
	protected void getFromLocationName(String name, int maxResults, double south, double west, double north, double east,
			Geocoder.GeocodeListener listener) throws IOException {
		String place = name.split(",")[0].trim(); 
		JsonNode data = new ObjectMapper().readTree(new File("stubs/server/data.json"));
		List<Address> addresses = new ArrayList<Address>();
		for (String kind : PLACES) {
			for (JsonNode node : data.get(kind)) {
				if (addresses.size() < maxResults && node.get("name").asText().equalsIgnoreCase(place)) {
					JsonNode bounds = node.get("bounds");
					Address address = new Address(Locale.getDefault());
					address.setFeatureName(node.get("name").asText());
					address.setLongitude((bounds.get(0).asDouble() + bounds.get(2).asDouble()) / 2);
					address.setLatitude((bounds.get(1).asDouble() + bounds.get(3).asDouble()) / 2);
					addresses.add(address);
				}
			}
		}
		listener.onGeocode(addresses);
	}
}
