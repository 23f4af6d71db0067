// Stand-in for the app's own server (service.property-listings.example, over http and https) and for the
// outside hosts the app calls: images16.property-site.example (listing photos), images.listings.example
// (agent photos, office logos, Westpac contact images), maps.google.com (the KML route of the driving
// distance) and ads.adhub.co.nz (the ad page and its image). Written from the app's callers (the jobs in
// nz.co.bratebex.android.lib.eo.server); it answers by the request's Host header.
//
// The JVM reaches it through its hosts-file setting (stubs/hosts maps those names to this machine) and
// trusts its certificate through the trust store:
//   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/server/truststore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit
// Its files are read relative to the working directory (the project root): stubs/server/data.json (the
// listings, places, agents, Westpac branches and rates), stubs/server/photo.jpg (the one picture served
// for every image), stubs/server/keystore.p12 (the https certificate). The key and trust stores were made
// with (validity 20 years):
//   keytool -genkeypair -alias service.property-listings.example -keyalg RSA -keysize 2048 -validity 7300
//     -dname "CN=service.property-listings.example" -ext san=dns:service.property-listings.example
//     -storetype PKCS12 -keystore stubs/server/keystore.p12 -storepass changeit -keypass changeit
//   keytool -exportcert -rfc -alias service.property-listings.example -keystore stubs/server/keystore.p12
//     -storepass changeit -file server.crt
//   keytool -importcert -noprompt -alias service.property-listings.example -file server.crt
//     -storetype PKCS12 -keystore stubs/server/truststore.p12 -storepass changeit
package nz.co.bratebex.android.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in server: {@link #start()} listens on port 80 and, with TLS, on 443 of the loopback
 * address; {@link #stop()} closes both. A second start while running does nothing. Every answer is
 * worked out from data.json and from what was posted (accounts, saved listings with comments and
 * ratings, planned open homes), kept in memory until stop.
 */
public final class RESStubServer implements HttpHandler {

	private static final String DIR = "stubs/server/";
	private static final String STORE_PASSWORD = "changeit";
	private static final String API_KEY = "YOUR_API_KEY", API_SECRET = "YOUR_API_SECRET";
	private static final String HOST_SERVICE = "service.property-listings.example",
			HOST_PHOTOS = "images16.property-site.example", HOST_IMAGES = "images.listings.example",
			HOST_MAPS = "maps.google.com", HOST_ADS = "ads.adhub.co.nz";
	private static final ZoneId ZONE = ZoneId.of("Pacific/Auckland");
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern PHOTO = Pattern.compile("/listings/(\\d+)/([0-9a-f]{32})(\\.scale\\.(\\d*)x(\\d*))?\\.jpg");
	private static final Pattern IMAGE = Pattern.compile("/per_orgs/([^/]+)/([0-9a-f]{32})(\\.scale\\.(\\d*)x(\\d*))?\\.jpg");
	private static final Pattern AD_IMAGE = Pattern.compile("/adhub/image/\\d+x\\d+\\.jpg");

	private static HttpServer sHttpServer;
	private static HttpsServer sHttpsServer;

	private final ObjectMapper mMapper = new ObjectMapper();
	private final JsonNode mData;
	private final byte[] mPhoto;
	private final Map<Integer, Listing> mListings = new LinkedHashMap<Integer, Listing>();
	private final Map<Integer, JsonNode> mAgents = new HashMap<Integer, JsonNode>();
	private final Map<Integer, JsonNode> mSuburbs = new HashMap<Integer, JsonNode>();
	private final Map<Integer, JsonNode> mRegions = new HashMap<Integer, JsonNode>();
	/** Image keys the image hosts answer: "listingId/md5" and "agentId, officeId or westpac/md5". */
	private final Set<String> mImageKeys = new HashSet<String>();
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private int mNextId = 1;

	/** A listing of data.json with its dates worked out from today. */
	private static final class Listing {
		JsonNode raw;
		int id, region, district, suburb;
		LocalDate listed;
		List<String> photoKeys = new ArrayList<String>();
		/** Open homes: id, start and end in epoch milliseconds. */
		List<long[]> openHomes = new ArrayList<long[]>();
	}

	/** An account made through /1/accounts/register/, with its My Property data. */
	private static final class User {
		String password;
		/** listing id to {listing_id, comments: {id: comment}, ratings: {category: rating}, updated_at}. */
		Map<Integer, Saved> saved = new LinkedHashMap<Integer, Saved>();
		/** open home id to updated_at. */
		Map<Integer, String> openHomes = new LinkedHashMap<Integer, String>();
	}

	private static final class Saved {
		String updatedAt;
		Map<Integer, ObjectNode> comments = new LinkedHashMap<Integer, ObjectNode>();
		Map<Integer, ObjectNode> ratings = new LinkedHashMap<Integer, ObjectNode>();
	}

	/** Thrown to answer with a status and an empty body, or a JSON body. */
	private static final class Status extends RuntimeException {
		final int code;
		final byte[] json;

		Status(int code) {
			this(code, null);
		}

		Status(int code, byte[] json) {
			super(null, null, false, false);
			this.code = code;
			this.json = json;
		}
	}

	/**
	 * Starts the server on ports 80 and 443 of the address that the hosts file gives the app's own
	 * server (127.0.0.1 in stubs/hosts), unless it is running already.
	 */
	public static synchronized void start() {
		if (sHttpServer != null) {
			return;
		}
		try {
			RESStubServer handler = new RESStubServer();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
				keyStore.load(in, STORE_PASSWORD.toCharArray());
			}
			// The first TLS provider: under Robolectric that is Conscrypt, which it puts first and
			// which then also breaks the JDK's own TLS classes (their EC set-up goes through it).
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			InetAddress loopback = InetAddress.getByName("service.property-listings.example");
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			http.createContext("/", handler);
			https.createContext("/", handler);
			http.start();
			https.start();
			sHttpServer = http;
			sHttpsServer = https;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start", e);
		}
	}

	/** Stops the server; the accounts and what they saved are forgotten. */
	public static synchronized void stop() {
		if (sHttpServer != null) {
			sHttpServer.stop(0);
			sHttpsServer.stop(0);
			sHttpServer = null;
			sHttpsServer = null;
		}
	}

	private RESStubServer() throws Exception {
		mData = mMapper.readTree(new File(DIR + "data.json"));
		mPhoto = Files.readAllBytes(new File(DIR + "photo.jpg").toPath());
		for (JsonNode n : mData.get("regions")) mRegions.put(n.get("id").asInt(), n);
		for (JsonNode n : mData.get("suburbs")) mSuburbs.put(n.get("id").asInt(), n);
		for (JsonNode n : mData.get("agents")) {
			mAgents.put(n.get("id").asInt(), n);
			mImageKeys.add(n.get("id").asInt() + "/" + md5("agent-" + n.get("id").asInt()));
			mImageKeys.add(n.get("office_id").asText() + "/" + md5("office-" + n.get("office_id").asText()));
		}
		for (JsonNode b : mData.get("westpac").get("branches")) {
			for (JsonNode c : b.get("contacts")) mImageKeys.add("westpac/" + md5("contact-" + c.get("name").asText()));
		}
		LocalDate today = LocalDate.now(ZONE);
		for (JsonNode n : mData.get("listings")) {
			Listing l = new Listing();
			l.raw = n;
			l.id = n.get("id").asInt();
			l.suburb = n.get("suburb_id").asInt();
			l.district = mSuburbs.get(l.suburb).get("district_id").asInt();
			l.region = mSuburbs.get(l.suburb).get("region_id").asInt();
			l.listed = today.minusDays(n.get("listed_days_ago").asInt());
			for (JsonNode p : n.get("photos")) {
				String key = md5(l.id + "/" + p.asText());
				l.photoKeys.add(key);
				mImageKeys.add(l.id + "/" + key);
			}
			for (JsonNode o : n.get("open_homes")) {
				ZonedDateTime start = today.plusDays(o.get("day").asInt()).atTime(LocalTime.parse(o.get("start").asText())).atZone(ZONE);
				long startMillis = start.toInstant().toEpochMilli();
				l.openHomes.add(new long[] {o.get("id").asInt(), startMillis, startMillis + o.get("minutes").asLong() * 60000L});
			}
			mListings.put(l.id, l);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			byte[] body = exchange.getRequestBody().readAllBytes();
			Object answer;
			// One request at a time: the http and https servers share this handler and its data.
			synchronized (this) {
				if (host.equals(HOST_SERVICE)) {
					answer = service(exchange, new String(body, StandardCharsets.UTF_8));
				} else if (host.equals(HOST_PHOTOS) || host.equals(HOST_IMAGES)) {
					answer = image(exchange.getRequestURI().getPath(), host.equals(HOST_PHOTOS) ? PHOTO : IMAGE);
				} else if (host.equals(HOST_MAPS)) {
					answer = route(exchange);
				} else if (host.equals(HOST_ADS)) {
					answer = ad(exchange.getRequestURI().getPath());
				} else {
					throw new Status(404);
				}
			}
			if (answer instanceof JsonNode) {
				send(exchange, 200, "application/json; charset=utf-8", mMapper.writeValueAsBytes(answer));
			} else if (answer instanceof byte[]) {
				send(exchange, 200, "image/jpeg", (byte[]) answer);
			} else {
				String[] typed = (String[]) answer;
				send(exchange, 200, typed[0], typed[1].getBytes(StandardCharsets.UTF_8));
			}
		} catch (Status s) {
			send(exchange, s.code, "application/json; charset=utf-8", s.json);
		} catch (NumberFormatException | NullPointerException e) {
			// A missing or unreadable number in a query or body.
			send(exchange, 400, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, null, null);
		} finally {
			exchange.close();
		}
	}

	/** Sends the body, gzipped when the client accepts it; no body (Content-Length 0) when null. */
	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (body == null || body.length == 0 || status == 204) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		if (accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The own server

	/**
	 * Checks api_key and api_sig (md5 of secret + path + [user + password] + the sorted, joined and
	 * form-encoded name+value pairs + body, as RESServerRequestJob signs) and answers the request.
	 */
	private Object service(HttpExchange exchange, String body) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		List<String> pairs = new ArrayList<String>();
		String sig = null, key = null;
		for (String[] pair : query(exchange.getRequestURI().getRawQuery())) {
			if (pair[0].equals("api_sig")) {
				sig = pair[1];
			} else if (pair[0].equals("api_key")) {
				key = pair[1];
			} else {
				pairs.add(pair[0] + pair[1]);
				params.computeIfAbsent(pair[0], k -> new ArrayList<String>()).add(pair[1]);
			}
		}
		Collections.sort(pairs);
		boolean myProperty = path.startsWith("/1/my-property/");
		String[] credentials = myProperty ? credentials(exchange.getRequestHeaders().getFirst("Authorization")) : null;
		String signed = API_SECRET + path + (credentials != null ? credentials[0] + credentials[1] : "")
				+ URLEncoder.encode(String.join("", pairs), "UTF-8") + body;
		if (!API_KEY.equals(key) || !md5(signed).equals(sig)) {
			throw new Status(403);
		}
		if (!path.startsWith("/1/")) {
			throw new Status(404);
		}
		// The route: the method and the path with its numbers replaced by #, e.g. "GET /listings/#/".
		List<Integer> ids = new ArrayList<Integer>();
		Matcher numbers = Pattern.compile("/(\\d+)(?=/|$)").matcher(path.substring(2));
		StringBuffer route = new StringBuffer(method).append(' ');
		while (numbers.find()) {
			ids.add(Integer.parseInt(numbers.group(1)));
			numbers.appendReplacement(route, "/#");
		}
		numbers.appendTail(route);
		if (myProperty) {
			User user = mUsers.get(credentials != null ? credentials[0].toLowerCase(Locale.ROOT) : "");
			if (user == null || !user.password.equals(credentials[1])) {
				ObjectNode refusal = mMapper.createObjectNode();
				refusal.put("success", false);
				refusal.put("message", user == null ? "Unable to find a user with that username" : "Invalid username or password");
				throw new Status(401, mMapper.writeValueAsBytes(refusal));
			}
			return myProperty(route.toString(), ids, params, body, user);
		}
		switch (route.toString()) {
			case "GET /listings/":
				return listings(params);
			case "GET /listings/map/":
				return mapListings(params);
			case "GET /listings/featured":
				return featured(params);
			case "GET /listings/initial":
				return initial(params);
			case "GET /listings/#/":
				return detail(listing(ids.get(0)), first(params, "format", "full"));
			case "POST /listings/#/agent-enquiry":
				return enquiry(listing(ids.get(0)), body);
			case "GET /regions/":
				return mData.get("regions");
			case "GET /districts/":
				return mData.get("districts");
			case "GET /suburbs/":
				return mData.get("suburbs");
			case "GET /listing-types/":
				return mData.get("listing_types");
			case "GET /pricing-methods/":
				return mData.get("pricing_methods");
			case "GET /westpac-locations/":
				return westpacLocations();
			case "GET /westpac-rates/":
				return mData.get("westpac_rates");
			case "GET /servertime/":
				ObjectNode time = mMapper.createObjectNode();
				time.put("time", now());
				return time;
			case "POST /accounts/register/":
				return register(body);
			default:
				throw new Status(404);
		}
	}

	/** The query's name/value pairs, form-decoded; a part without "=" has an empty value. */
	private static List<String[]> query(String raw) throws Exception {
		List<String[]> result = new ArrayList<String[]>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				if (part.length() != 0) {
					int at = part.indexOf('=');
					String name = at < 0 ? part : part.substring(0, at), value = at < 0 ? "" : part.substring(at + 1);
					result.add(new String[] {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
				}
			}
		}
		return result;
	}

	/** User name and password of a Basic Authorization header, or null. */
	private static String[] credentials(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
	}

	private static String first(Map<String, List<String>> params, String name, String otherwise) {
		List<String> values = params.get(name);
		return values != null ? values.get(0) : otherwise;
	}

	private Listing listing(int id) {
		Listing listing = mListings.get(id);
		if (listing == null) {
			throw new Status(404);
		}
		return listing;
	}

	/** GET /1/listings/: the active listings that pass the filters, sorted and paged. */
	private JsonNode listings(Map<String, List<String>> params) {
		List<Listing> found = filter(params);
		String sort = first(params, "sort_order", null);
		if (sort != null) {
			found.sort(sorter(sort));
		}
		int offset = Integer.parseInt(first(params, "offset", "0"));
		int max = Integer.parseInt(first(params, "max_results", "25"));
		boolean full = "full".equals(first(params, "format", "basic"));
		ObjectNode result = mMapper.createObjectNode();
		if ("true".equalsIgnoreCase(first(params, "include_count", "false"))) {
			result.put("count", found.size());
		}
		result.put("more", offset + max < found.size());
		ArrayNode listings = result.putArray("listings");
		for (int i = Math.max(offset, 0); i < Math.min(offset + max, found.size()); i++) {
			listings.add(full ? full(found.get(i)) : basic(found.get(i)));
		}
		return result;
	}

	/** Orders by one of the app's sort options (listing_sort_options): [-]listing_date, [-]price, [-]bedrooms. */
	private static Comparator<Listing> sorter(String sort) {
		boolean descending = sort.startsWith("-");
		String field = descending ? sort.substring(1) : sort;
		Comparator<Listing> order;
		if (field.equals("listing_date")) {
			order = Comparator.comparing((Listing l) -> l.listed);
		} else if (field.equals("price")) {
			// Listings without a price (auctions) come last either way.
			order = Comparator.comparing((Listing l) -> l.raw.get("price").get("price").isNull());
			Comparator<Listing> byPrice = Comparator.comparingInt((Listing l) -> l.raw.get("price").get("price").asInt());
			order = order.thenComparing(descending ? byPrice.reversed() : byPrice);
			return order.thenComparingInt(l -> l.id);
		} else if (field.equals("bedrooms")) {
			order = Comparator.comparingInt((Listing l) -> l.raw.get("bedrooms").asInt());
		} else {
			throw new Status(400);
		}
		return (descending ? order.reversed() : order).thenComparingInt(l -> l.id);
	}

	/**
	 * The active listings passing every filter the app sends to /1/listings/ and /1/listings/map/:
	 * listing_type_id, listing_subtype_id (any of), bedrooms_min/max, price_min/max and
	 * floor_area_min/max (0 as a maximum: no limit; a price bound leaves out listings without a
	 * price), listed_after (yyyy-MM-dd, listed on or after), open_home_before (an open home starting
	 * before then and not over), open_home=true (an open home not over), bounds (w,s,e,n, east may be
	 * past 180), region_id, district_id, suburb_id, listing_no (any of), id (any of).
	 */
	private List<Listing> filter(Map<String, List<String>> params) {
		long now = System.currentTimeMillis();
		String type = first(params, "listing_type_id", null);
		List<String> subTypes = params.get("listing_subtype_id");
		List<String> numbers = params.get("listing_no");
		List<String> ids = params.get("id");
		int bedroomsMin = Integer.parseInt(first(params, "bedrooms_min", "0"));
		int bedroomsMax = Integer.parseInt(first(params, "bedrooms_max", "0"));
		int priceMin = Integer.parseInt(first(params, "price_min", "0"));
		int priceMax = Integer.parseInt(first(params, "price_max", "0"));
		int areaMin = Integer.parseInt(first(params, "floor_area_min", "0"));
		int areaMax = Integer.parseInt(first(params, "floor_area_max", "0"));
		String listedAfter = first(params, "listed_after", null);
		LocalDate after = listedAfter != null ? LocalDate.parse(listedAfter) : null;
		String openBefore = first(params, "open_home_before", null);
		long before = openBefore != null ? ZonedDateTime.parse(openBefore, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli() : 0;
		boolean openHome = "true".equalsIgnoreCase(first(params, "open_home", "false"));
		double[] bounds = null;
		if (params.containsKey("bounds")) {
			String[] parts = first(params, "bounds", "").split(",");
			if (parts.length != 4) {
				throw new Status(400);
			}
			bounds = new double[4];
			for (int i = 0; i < 4; i++) bounds[i] = Double.parseDouble(parts[i]);
		}
		String region = first(params, "region_id", null), district = first(params, "district_id", null),
				suburb = first(params, "suburb_id", null);
		List<Listing> result = new ArrayList<Listing>();
		for (Listing l : mListings.values()) {
			JsonNode n = l.raw;
			JsonNode price = n.get("price").get("price");
			double lng = n.get("location").get(0).asDouble(), lat = n.get("location").get(1).asDouble();
			boolean openBeforeFound = false, openFound = false;
			for (long[] o : l.openHomes) {
				openFound |= o[2] > now;
				openBeforeFound |= o[2] > now && o[1] < before;
			}
			if (n.get("listing_status").asInt() != 1
					|| type != null && n.get("listing_type_id").asInt() != Integer.parseInt(type)
					|| subTypes != null && !subTypes.contains(n.get("listing_subtype_id").asText())
					|| n.get("bedrooms").asInt() < bedroomsMin
					|| bedroomsMax > 0 && n.get("bedrooms").asInt() > bedroomsMax
					|| (priceMin > 0 || priceMax > 0) && price.isNull()
					|| price.asInt() < priceMin || priceMax > 0 && price.asInt() > priceMax
					|| n.get("floor_area").asDouble() < areaMin || areaMax > 0 && n.get("floor_area").asDouble() > areaMax
					|| after != null && l.listed.isBefore(after)
					|| openBefore != null && !openBeforeFound
					|| openHome && !openFound
					|| bounds != null && (lat < bounds[1] || lat > bounds[3]
							|| !(lng >= bounds[0] && lng <= bounds[2] || lng + 360 >= bounds[0] && lng + 360 <= bounds[2]))
					|| region != null && l.region != Integer.parseInt(region)
					|| district != null && l.district != Integer.parseInt(district)
					|| suburb != null && l.suburb != Integer.parseInt(suburb)
					|| numbers != null && !numbers.contains(n.get("listing_no").asText())
					|| ids != null && !ids.contains(Integer.toString(l.id))) {
				continue;
			}
			result.add(l);
		}
		return result;
	}

	/**
	 * GET /1/listings/map/: the filtered listings grouped in a grid whose cells are 360 / 2^(zoom+3)
	 * degrees wide. A cell's cluster has the mean location, the bounds of its listings and the
	 * listings; one listing, or several at one spot, give zero-span bounds (a pin or a collection).
	 */
	private JsonNode mapListings(Map<String, List<String>> params) {
		List<Listing> found = filter(params);
		double cell = 360.0 / Math.pow(2, Integer.parseInt(first(params, "zoom", "0")) + 3);
		Map<String, List<Listing>> cells = new LinkedHashMap<String, List<Listing>>();
		for (Listing l : found) {
			JsonNode location = l.raw.get("location");
			String key = (long) Math.floor(location.get(0).asDouble() / cell) + "," + (long) Math.floor(location.get(1).asDouble() / cell);
			cells.computeIfAbsent(key, k -> new ArrayList<Listing>()).add(l);
		}
		ObjectNode result = mMapper.createObjectNode();
		result.put("count", found.size());
		ArrayNode clusters = result.putArray("clusters");
		for (List<Listing> group : cells.values()) {
			double west = 180, south = 90, east = -180, north = -90, lngSum = 0, latSum = 0;
			ObjectNode cluster = mMapper.createObjectNode();
			ArrayNode listings = mMapper.createArrayNode();
			for (Listing l : group) {
				double lng = l.raw.get("location").get(0).asDouble(), lat = l.raw.get("location").get(1).asDouble();
				west = Math.min(west, lng);
				east = Math.max(east, lng);
				south = Math.min(south, lat);
				north = Math.max(north, lat);
				lngSum += lng;
				latSum += lat;
				listings.add(basic(l));
			}
			numbers(cluster.putArray("location"), lngSum / group.size(), latSum / group.size());
			cluster.put("listing_count", group.size());
			numbers(cluster.putArray("bounds"), west, south, east, north);
			cluster.put("listings", listings);
			clusters.add(cluster);
		}
		return result;
	}

	private static void numbers(ArrayNode array, double... values) {
		for (double value : values) array.add(value);
	}

	/** GET /1/listings/featured: the featured active listings, nearest first when near=lat,lng is given. */
	private JsonNode featured(Map<String, List<String>> params) {
		List<Listing> found = new ArrayList<Listing>();
		for (Listing l : mListings.values()) {
			if (l.raw.get("listing_status").asInt() == 1 && l.raw.get("is_featured").asBoolean()) found.add(l);
		}
		String near = first(params, "near", null);
		if (near != null) {
			String[] latLng = near.split(",");
			found.sort(nearest(Double.parseDouble(latLng[1]), Double.parseDouble(latLng[0])));
		} else {
			found.sort(sorter("-listing_date"));
		}
		boolean full = !"basic".equals(first(params, "format", "full"));
		ArrayNode result = mMapper.createArrayNode();
		for (Listing l : found) result.add(full ? full(l) : basic(l));
		return result;
	}

	/** GET /1/listings/initial: the active listing of listing_type_id nearest near=lng,lat (else the newest). */
	private JsonNode initial(Map<String, List<String>> params) {
		Map<String, List<String>> filters = new HashMap<String, List<String>>();
		filters.put("listing_type_id", Collections.singletonList(first(params, "listing_type_id", null)));
		if (filters.get("listing_type_id").get(0) == null) {
			throw new Status(400);
		}
		List<Listing> found = filter(filters);
		String near = first(params, "near", null);
		if (near != null) {
			String[] lngLat = near.split(",");
			found.sort(nearest(Double.parseDouble(lngLat[0]), Double.parseDouble(lngLat[1])));
		} else {
			found.sort(sorter("-listing_date"));
		}
		if (found.isEmpty()) {
			throw new Status(404);
		}
		return detail(found.get(0), first(params, "format", "full"));
	}

	private static Comparator<Listing> nearest(double lng, double lat) {
		return Comparator.comparingDouble((Listing l) -> {
			double dLng = (l.raw.get("location").get(0).asDouble() - lng) * Math.cos(Math.toRadians(lat));
			double dLat = l.raw.get("location").get(1).asDouble() - lat;
			return dLng * dLng + dLat * dLat;
		}).thenComparingInt(l -> l.id);
	}

	/** A listing as format=full, format=basic, or format=id ({"id": n}). */
	private JsonNode detail(Listing listing, String format) {
		if (format.equals("id")) {
			ObjectNode id = mMapper.createObjectNode();
			id.put("id", listing.id);
			return id;
		}
		return format.equals("basic") ? basic(listing) : full(listing);
	}

	/** POST /1/listings/{id}/agent-enquiry: 202 for a valid e-mail and a text that is not blank, else 400. */
	private Object enquiry(Listing listing, String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String[] pair : query(body)) form.put(pair[0], pair[1]);
		String email = form.get("email"), text = form.get("text");
		if (email == null || !EMAIL.matcher(email).matches() || text == null || text.trim().length() == 0) {
			throw new Status(400);
		}
		throw new Status(202);
	}

	private JsonNode westpacLocations() throws IOException {
		ObjectNode result = (ObjectNode) mMapper.readTree(mMapper.writeValueAsString(mData.get("westpac")));
		for (JsonNode branch : result.get("branches")) {
			for (JsonNode contact : branch.get("contacts")) {
				((ObjectNode) contact).put("image", "http://" + HOST_IMAGES + "/per_orgs/westpac/"
						+ md5("contact-" + contact.get("name").asText()) + ".jpg");
			}
		}
		return result;
	}

	/**
	 * POST /1/accounts/register/ with {"email", "password", "first_name", "last_name",
	 * "subscriptions"}: 201, 409 when the e-mail has an account, 400 for a body that is not such an
	 * object or an e-mail that is not valid.
	 */
	private Object register(String body) throws Exception {
		JsonNode account;
		try {
			account = mMapper.readTree(body);
		} catch (IOException e) {
			throw new Status(400);
		}
		if (account == null || !account.isObject()) {
			throw new Status(400);
		}
		String email = account.path("email").asText().trim(), password = account.path("password").asText();
		if (!EMAIL.matcher(email).matches() || password.length() == 0
				|| account.path("first_name").asText().trim().length() == 0 || account.path("last_name").asText().trim().length() == 0) {
			throw new Status(400);
		}
		if (mUsers.containsKey(email.toLowerCase(Locale.ROOT))) {
			throw new Status(409);
		}
		User user = new User();
		user.password = password;
		mUsers.put(email.toLowerCase(Locale.ROOT), user);
		throw new Status(201);
	}

	// ---------------------------------------------------------------------------------------------
	// My Property (https, Basic auth)

	private Object myProperty(String route, List<Integer> ids, Map<String, List<String>> params, String body, User user) throws Exception {
		Saved saved = ids.isEmpty() || !route.contains("/listings/") ? null : user.saved.get(ids.get(0));
		switch (route) {
			case "GET /my-property/listings/": {
				if (user.saved.isEmpty()) {
					throw new Status(204);
				}
				ObjectNode result = mMapper.createObjectNode();
				ArrayNode list = result.putArray("saved_listings");
				for (Map.Entry<Integer, Saved> entry : user.saved.entrySet()) {
					ObjectNode item = list.addObject();
					item.put("listing_id", entry.getKey());
					item.put("listing", detail(listing(entry.getKey()), first(params, "format", "full")));
					item.putArray("photos");
					ArrayNode comments = item.putArray("comments"), ratings = item.putArray("ratings");
					for (ObjectNode comment : entry.getValue().comments.values()) comments.add(comment);
					for (ObjectNode rating : entry.getValue().ratings.values()) ratings.add(rating);
					item.put("updated_at", entry.getValue().updatedAt);
				}
				return result;
			}
			case "DELETE /my-property/listings/":
				user.saved.clear();
				throw new Status(204);
			case "POST /my-property/listings/#/":
				listing(ids.get(0));
				readObject(body);
				if (saved == null) {
					saved = new Saved();
					user.saved.put(ids.get(0), saved);
				}
				saved.updatedAt = now();
				throw new Status(200);
			case "DELETE /my-property/listings/#/":
				if (user.saved.remove(ids.get(0)) == null) {
					throw new Status(404);
				}
				throw new Status(204);
			case "POST /my-property/listings/#/comments/": {
				JsonNode request = readObject(body);
				ObjectNode comment = mMapper.createObjectNode();
				comment.put("id", mNextId++);
				comment(saved(saved), comment, request);
				saved.comments.put(comment.get("id").asInt(), comment);
				ObjectNode result = mMapper.createObjectNode();
				result.put("comment_id", comment.get("id").asInt());
				return result;
			}
			case "PUT /my-property/listings/#/comments/#/": {
				ObjectNode comment = saved(saved).comments.get(ids.get(1));
				if (comment == null) {
					throw new Status(404);
				}
				comment(saved, comment, readObject(body));
				throw new Status(204);
			}
			case "DELETE /my-property/listings/#/comments/#/":
				if (saved(saved).comments.remove(ids.get(1)) == null) {
					throw new Status(404);
				}
				saved.updatedAt = now();
				throw new Status(204);
			case "POST /my-property/listings/#/ratings/": {
				JsonNode request = readObject(body);
				int category = category(request.get("rating_category_id"));
				ObjectNode rating = saved(saved).ratings.get(category);
				if (rating == null) {
					rating = mMapper.createObjectNode();
					rating.put("id", mNextId++);
					rating.put("category", category);
					saved.ratings.put(category, rating);
				}
				rate(saved, rating, request);
				ObjectNode result = mMapper.createObjectNode();
				result.put("rating_id", rating.get("id").asInt());
				return result;
			}
			case "PUT /my-property/listings/#/ratings/#/": {
				ObjectNode rating = saved(saved).ratings.get(ids.get(1));
				if (rating == null) {
					throw new Status(404);
				}
				rate(saved, rating, readObject(body));
				throw new Status(204);
			}
			case "GET /my-property/open-homes/": {
				if (user.openHomes.isEmpty()) {
					throw new Status(204);
				}
				ObjectNode result = mMapper.createObjectNode();
				ArrayNode list = result.putArray("open_homes");
				for (Map.Entry<Integer, String> entry : user.openHomes.entrySet()) {
					Listing listing = listingOfOpenHome(entry.getKey());
					ObjectNode item = list.addObject();
					for (long[] o : listing.openHomes) {
						if (o[0] == entry.getKey()) openHome(item, o);
					}
					item.put("updated_at", entry.getValue());
					item.put("listing", detail(listing, first(params, "format", "full")));
				}
				return result;
			}
			case "DELETE /my-property/open-homes/":
				user.openHomes.clear();
				throw new Status(204);
			case "POST /my-property/open-homes/#/":
				listingOfOpenHome(ids.get(0));
				user.openHomes.put(ids.get(0), now());
				throw new Status(200);
			case "DELETE /my-property/open-homes/#/":
				if (user.openHomes.remove(ids.get(0)) == null) {
					throw new Status(404);
				}
				throw new Status(204);
			default:
				throw new Status(404);
		}
	}

	/** The saved listing a comment or rating belongs to; 404 when the user has not saved it. */
	private static Saved saved(Saved saved) {
		if (saved == null) {
			throw new Status(404);
		}
		return saved;
	}

	/** Sets a comment's category (comment_category_id, when sent) and text; 400 without a text. */
	private void comment(Saved saved, ObjectNode comment, JsonNode request) {
		if (!request.path("comment").isTextual()) {
			throw new Status(400);
		}
		if (request.has("comment_category_id") || !comment.has("category")) {
			comment.put("category", category(request.get("comment_category_id")));
		}
		comment.put("comment", request.get("comment").asText());
		comment.put("updated_at", saved.updatedAt = now());
	}

	/** Sets a rating's value: 0 not rated, 1 good, 2 average, 3 poor; 400 otherwise. */
	private void rate(Saved saved, ObjectNode rating, JsonNode request) {
		JsonNode value = request.get("rating");
		if (value == null || !value.isInt() || value.asInt() < 0 || value.asInt() > 3) {
			throw new Status(400);
		}
		rating.put("rating", value.asInt());
		rating.put("updated_at", saved.updatedAt = now());
	}

	/** An inspection category id: 1 overall .. 7 outdoors. */
	private static int category(JsonNode value) {
		if (value == null || !value.isInt() || value.asInt() < 1 || value.asInt() > 7) {
			throw new Status(400);
		}
		return value.asInt();
	}

	private JsonNode readObject(String body) {
		try {
			JsonNode node = mMapper.readTree(body);
			if (node != null && node.isObject()) {
				return node;
			}
		} catch (IOException e) {
			// answered below
		}
		throw new Status(400);
	}

	private Listing listingOfOpenHome(int openHomeId) {
		for (Listing l : mListings.values()) {
			for (long[] o : l.openHomes) {
				if (o[0] == openHomeId) return l;
			}
		}
		throw new Status(404);
	}

	// ---------------------------------------------------------------------------------------------
	// Listings as the app reads them (RESListing.BasicListing, FullListing)

	private ObjectNode basic(Listing l) {
		JsonNode n = l.raw;
		long now = System.currentTimeMillis();
		boolean openHome = false;
		for (long[] o : l.openHomes) openHome |= o[2] > now;
		String photoBase = "http://" + HOST_PHOTOS + "/listings/" + l.id + "/";
		ObjectNode b = mMapper.createObjectNode();
		b.put("id", l.id);
		b.put("image", l.photoKeys.isEmpty() ? null : photoBase + l.photoKeys.get(0) + ".jpg");
		b.put("image_md5", l.photoKeys.isEmpty() ? null : l.photoKeys.get(0));
		b.put("url", "http://www.property-listings.example/listing/" + l.id);
		for (String field : new String[] {"bathrooms", "bedrooms", "car_spaces", "floor_area", "teaser", "is_featured"}) {
			b.put(field, n.get(field));
		}
		b.put("open_home", openHome);
		b.put("listing_date", l.listed + "T09:00:00");
		ObjectNode address = b.putObject("address");
		address.put("region_id", l.region);
		address.put("district_id", l.district);
		address.put("suburb_id", l.suburb);
		ArrayNode text = address.putArray("text");
		text.add(n.get("street").asText());
		text.add(mSuburbs.get(l.suburb).get("name").asText());
		text.add(mRegions.get(l.region).get("name").asText());
		address.put("accuracy", n.get("accuracy").asInt());
		b.put("price", n.get("price"));
		for (String field : new String[] {"listing_type_id", "listing_subtype_id", "listing_no", "listing_status", "location"}) {
			b.put(field, n.get(field));
		}
		JsonNode sold = n.get("sold");
		if (sold != null) {
			String date = LocalDate.now(ZONE).minusDays(sold.get("days_ago").asInt()).format(DateTimeFormatter.ofPattern("dd/MMM/yyyy", Locale.ENGLISH));
			ObjectNode details = b.putObject("sold_details");
			details.put("agreement_date", date);
			details.put("unconditional_date", date);
			details.put("selling_price", sold.get("selling_price").asInt());
			details.put("gst_included", sold.get("gst_included").asBoolean());
			b.put("status_change_date", LocalDate.now(ZONE).minusDays(sold.get("days_ago").asInt()) + "T09:00:00");
		} else {
			b.put("status_change_date", l.listed + "T09:00:00");
		}
		return b;
	}

	private ObjectNode full(Listing l) {
		JsonNode n = l.raw;
		ObjectNode f = basic(l);
		f.put("description", n.get("description").asText());
		f.put("expired", n.get("listing_status").asInt() == 3 || n.get("listing_status").asInt() == 4);
		f.put("land_area", n.get("land_area").asInt());
		ArrayNode images = f.putArray("images"), keys = f.putArray("images_md5");
		for (String key : l.photoKeys) {
			images.add("http://" + HOST_PHOTOS + "/listings/" + l.id + "/" + key + ".jpg");
			keys.add(key);
		}
		ArrayNode agents = f.putArray("agents");
		for (JsonNode id : n.get("agents")) {
			JsonNode a = mAgents.get(id.asInt());
			ObjectNode agent = agents.addObject();
			String photoMd5 = md5("agent-" + id.asInt()), logoMd5 = md5("office-" + a.get("office_id").asText());
			agent.put("id", id.asInt());
			agent.put("logo", "http://" + HOST_IMAGES + "/per_orgs/" + a.get("office_id").asText() + "/" + logoMd5 + ".jpg");
			agent.put("logo_md5", logoMd5);
			for (String field : new String[] {"name", "office", "office_id", "office_phone", "phone"}) {
				agent.put(field, a.get(field));
			}
			agent.put("photo", "http://" + HOST_IMAGES + "/per_orgs/" + id.asInt() + "/" + photoMd5 + ".jpg");
			agent.put("photo_md5", photoMd5);
		}
		ArrayNode openHomes = f.putArray("open_homes");
		for (long[] o : l.openHomes) openHome(openHomes.addObject(), o);
		return f;
	}

	private static void openHome(ObjectNode target, long[] openHome) {
		target.put("id", (int) openHome[0]);
		target.put("time_start", format(openHome[1]));
		target.put("time_end", format(openHome[2]));
	}

	private static String format(long millis) {
		return ISO.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZONE));
	}

	/** The server clock, as every updated_at and /1/servertime/ give it. */
	private static String now() {
		return format(System.currentTimeMillis());
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The outside hosts

	/**
	 * The placeholder photo for a known image key (listing photos: /listings/{id}/{md5}[.scale.WxH].jpg;
	 * agent photos, office logos, Westpac contacts: /per_orgs/{owner}/{md5}[.scale.WxH].jpg); 404 for
	 * an unknown key, 400 for a scale with neither width nor height.
	 */
	private byte[] image(String path, Pattern pattern) {
		Matcher m = pattern.matcher(path);
		if (!m.matches() || !mImageKeys.contains(m.group(1) + "/" + m.group(2))) {
			throw new Status(404);
		}
		if (m.group(3) != null && m.group(4).isEmpty() && m.group(5).isEmpty()) {
			throw new Status(400);
		}
		return mPhoto;
	}

	/**
	 * maps.google.com/maps?...&saddr=lat,lng&daddr=lat,lng&output=kml: a KML route from saddr to daddr
	 * (first along the latitude, then along the longitude), on one line with single spaces between
	 * the points, as RESDrivingDistanceJob reads it.
	 */
	private String[] route(HttpExchange exchange) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String[] pair : query(exchange.getRequestURI().getRawQuery())) params.put(pair[0], pair[1]);
		if (!exchange.getRequestURI().getPath().equals("/maps") || !"kml".equals(params.get("output"))) {
			throw new Status(404);
		}
		String[] from = params.get("saddr").split(","), to = params.get("daddr").split(",");
		double fromLat = Double.parseDouble(from[0]), fromLng = Double.parseDouble(from[1]);
		double toLat = Double.parseDouble(to[0]), toLng = Double.parseDouble(to[1]);
		String points = String.format(Locale.ROOT, "%.6f,%.6f,0 %.6f,%.6f,0 %.6f,%.6f,0", fromLng, fromLat, fromLng, toLat, toLng, toLat);
		return new String[] {"application/vnd.google-earth.kml+xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Route</name>"
						+ "<Placemark><name>Route</name><LineString><coordinates>" + points
						+ "</coordinates></LineString></Placemark></Document></kml>"};
	}

	/**
	 * ads.adhub.co.nz: the ad page of /adhub/hserver/SITE=REALESTATE/AREA=../SIZE=WxH/..., whose link
	 * and picture point back here (one tag a line, a space after each quoted URL, as
	 * RESDownloadAdImageJob's patterns read it); the picture; and the page the link opens.
	 */
	private Object ad(String path) {
		if (AD_IMAGE.matcher(path).matches()) {
			// A plain banner of the size asked for.
			String[] size = path.substring(path.lastIndexOf('/') + 1, path.length() - 4).split("x");
			BufferedImage banner = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
			Graphics2D paint = banner.createGraphics();
			paint.setColor(new Color(0xC8102E));
			paint.fillRect(0, 0, banner.getWidth(), banner.getHeight());
			paint.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			try {
				ImageIO.write(banner, "jpg", jpeg);
			} catch (IOException e) {
				throw new Status(500);
			}
			return jpeg.toByteArray();
		}
		if (path.startsWith("/adhub/click/")) {
			return new String[] {"text/html; charset=utf-8", "<html><body><p>Stand-in advertiser page.</p></body></html>"};
		}
		Map<String, String> parts = new HashMap<String, String>();
		for (String part : path.split("/")) {
			int at = part.indexOf('=');
			if (at > 0) parts.put(part.substring(0, at), part.substring(at + 1));
		}
		if (!path.startsWith("/adhub/hserver/") || !"REALESTATE".equals(parts.get("SITE")) || parts.get("AREA") == null
				|| parts.get("SIZE") == null || !parts.get("SIZE").matches("\\d+x\\d+")) {
			throw new Status(404);
		}
		String[] size = parts.get("SIZE").split("x");
		String base = "http://" + HOST_ADS + "/adhub/";
		return new String[] {"text/html; charset=utf-8", "<html><body>\n"
				+ "<a href=\"" + base + "click/AREA=" + parts.get("AREA") + "\" target=\"_blank\">\n"
				+ "<img src=\"" + base + "image/" + parts.get("SIZE") + ".jpg\" width=\"" + size[0] + "\" height=\"" + size[1] + "\" alt=\"Advertisement\">\n"
				+ "</a>\n</body></html>\n"};
	}
}
