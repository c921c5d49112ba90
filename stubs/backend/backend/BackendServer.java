// Replacement for the app's backend (not the real one, which cannot be had): a small server on the
// JDK's com.sun.net.httpserver that keeps everything in memory and answers the app's requests under
// /api/ (as its apis and models packages send and read them) from what the app has sent. It also
// serves the photos and the stand-in for Twitter's OAuth sign-in (TwitterOAuthStandIn). Tests and the
// start command run it in-process through start().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
	/** The one timestamp format of every answer: ISO-8601 UTC with seconds, e.g. 2024-05-01T12:30:00Z. */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final long RECENT_MS = 14L * 24 * 60 * 60 * 1000;
	/** Map box queries put the spots of one cell of a GRID x GRID grid over the box into one group. */
	private static final int GRID = 8;
	private static final byte[] PICTURE = placeholderPng();

	private static BackendServer running;

	private final HttpServer server;
	private final String baseUrl;
	private final TwitterOAuthStandIn twitter = new TwitterOAuthStandIn();

	private final Map<String, User> usersByAccessToken = new HashMap<>();
	private final Map<String, User> usersByAuthToken = new HashMap<>();
	private final Map<String, Spot> spots = new LinkedHashMap<>();
	private final Map<String, Photo> photos = new HashMap<>();
	/** Oldest first; answered newest first. */
	private final List<Event> events = new ArrayList<>();
	private final List<Report> reports = new ArrayList<>();
	/** How often each "METHOD /path" came in since the last reset. */
	private final Map<String, Integer> requestCounts = new HashMap<>();
	/** The next request whose "METHOD /path" starts with failPrefix is answered with failStatus. */
	private String failPrefix;
	private int failStatus;
	private long nextId = 1;

	/**
	 * Starts the server once per class loader on the loopback address with a free port and points
	 * the app's backend setting and twitter4j's OAuth URLs at it (twitter4j reads them when it first
	 * builds its configuration, so call this before the app touches twitter4j).
	 */
	public static synchronized BackendServer start() {
		if (running == null) {
			try {
				running = new BackendServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("spotdigger.backend", running.baseUrl);
			System.setProperty("twitter4j.oauth.requestTokenURL", running.baseUrl + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authenticationURL", running.baseUrl + "/oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", running.baseUrl + "/oauth/access_token");
		}
		return running;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start().baseUrl());
		Thread.currentThread().join();
	}

	private BackendServer() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		String host = loopback.getHostAddress();
		baseUrl = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "backend-replacement");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		// The server's dispatcher thread takes its daemon flag from the thread that starts it, so it
		// is started from a daemon thread: a test run or the start command can then end.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public String baseUrl() {
		return baseUrl;
	}

	/** Forgets every user, spot, photo, check-in, event and report (tests call it between tests). */
	public synchronized void reset() {
		usersByAccessToken.clear();
		usersByAuthToken.clear();
		spots.clear();
		photos.clear();
		events.clear();
		reports.clear();
		requestCounts.clear();
		failPrefix = null;
		twitter.reset();
	}

	/** How many requests came in for this method and path (e.g. "POST /api/me/favorites/3/") since the last reset. */
	public synchronized int requests(String methodAndPath) {
		return requestCounts.getOrDefault(methodAndPath, 0);
	}

	/** Answers the next request whose method and path start with this (e.g. "GET /api/spots/") with the status. */
	public synchronized void failNext(String methodAndPathPrefix, int status) {
		failPrefix = methodAndPathPrefix;
		failStatus = status;
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange);
			synchronized (this) {
				String methodAndPath = request.method + " " + exchange.getRequestURI().getPath();
				requestCounts.merge(methodAndPath, 1, Integer::sum);
				if (failPrefix != null && methodAndPath.startsWith(failPrefix)) {
					failPrefix = null;
					throw new Fail(failStatus, "failure asked for");
				}
				reply = route(request);
			}
		} catch (Fail e) {
			reply = Reply.error(e.status, e.getMessage());
		} catch (NumberFormatException | JSONException e) {
			reply = Reply.error(422, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.error(500, String.valueOf(e));
		}
		reply.send(exchange);
	}

	private Reply route(Request r) throws Exception {
		String[] id;
		if (r.path.length > 0 && r.path[0].equals("oauth"))
			return twitter.handle(r);
		if ((id = r.match("GET", "placeholder.png")) != null)
			return new Reply(200, "image/png", PICTURE);
		if ((id = r.match("GET", "attachments/{}/{}")) != null)
			return new Reply(200, "image/jpeg", photo(id[0]).data);
		if ((id = r.match("POST", "api/login")) != null)
			return login(r);
		if ((id = r.match("POST", "api/spots/create")) != null)
			return createSpot(r);
		if ((id = r.match("GET", "api/spots")) != null)
			return listSpots(r, optionalCaller(r), null);
		if ((id = r.match("GET", "api/me/spots")) != null)
			return listSpots(r, caller(r), "mine");
		if ((id = r.match("GET", "api/me/favorites")) != null)
			return listSpots(r, caller(r), "favorites");
		if ((id = r.match("GET", "api/spots/{}")) != null)
			return Reply.json(spotJson(spot(id[0]), optionalCaller(r), r.number("latitude"), r.number("longitude")));
		if ((id = r.match("POST", "api/spots/{}")) != null)
			return updateSpot(r, id[0]);
		if ((id = r.match("DELETE", "api/spots/{}")) != null)
			return deleteSpot(r, id[0]);
		if ((id = r.match("POST", "api/spots/{}/photos")) != null)
			return addPhotos(r, id[0]);
		if ((id = r.match("DELETE", "api/spots/{}/photos/{}")) != null)
			return deletePhoto(r, id[0], id[1]);
		if ((id = r.match("POST", "api/spots/{}/ratings")) != null)
			return rate(r, id[0]);
		if ((id = r.match("POST", "api/me/favorites/{}")) != null)
			return favorite(r, id[0]);
		if ((id = r.match("POST", "api/spots/{}/checkins")) != null)
			return checkIn(r, id[0]);
		if ((id = r.match("POST", "api/spots/{}/comment")) != null)
			return comment(r, spot(id[0]).comments);
		if ((id = r.match("POST", "api/spots/{}/photos/{}/comment")) != null)
			return comment(r, photoOf(spot(id[0]), id[1]).comments);
		if ((id = r.match("POST", "api/spots/{}/photos/{}/like_photo")) != null)
			return like(r, photoOf(spot(id[0]), id[1]).likes);
		if ((id = r.match("POST", "api/reports/create")) != null)
			return report(r);
		if ((id = r.match("GET", "api/events")) != null)
			return listEvents(r);
		throw new Fail(404, "no such resource");
	}

	// ---- users ----

	/** The same access token (Facebook's or Twitter's) always logs in the same user. */
	private Reply login(Request r) throws Exception {
		String accessToken = r.param("access_token");
		if (accessToken == null || accessToken.isEmpty())
			throw new Fail(401, "access_token missing");
		User user = usersByAccessToken.get(accessToken);
		if (user == null) {
			user = new User();
			user.id = newId();
			String screenName = twitter.screenNameOf(accessToken);
			user.name = screenName != null ? screenName : "User " + user.id;
			user.picture = baseUrl + "/placeholder.png";
			user.authToken = UUID.randomUUID().toString().replace("-", "");
			usersByAccessToken.put(accessToken, user);
			usersByAuthToken.put(user.authToken, user);
		}
		return Reply.json(new JSONObject().put("auth_token", user.authToken).put("id", user.id));
	}

	private User optionalCaller(Request r) {
		String token = r.param("auth_token");
		return token == null ? null : usersByAuthToken.get(token);
	}

	private User caller(Request r) throws Fail {
		User user = optionalCaller(r);
		if (user == null)
			throw new Fail(401, "login needed");
		return user;
	}

	// ---- spots ----

	private Reply createSpot(Request r) throws Exception {
		User user = caller(r);
		String spotText = r.param("spot");
		if (spotText == null)
			throw new Fail(422, "spot missing");
		Spot spot = new Spot();
		spot.id = newId();
		spot.creator = user;
		spot.created = System.currentTimeMillis();
		apply(spot, new JSONObject(spotText), user);
		spots.put(spot.id, spot);
		events.add(new Event("spot", "create", spot, null, user));
		for (byte[] data : uploadedPhotos(r))
			addPhoto(spot, user, data);
		return Reply.json(new JSONObject().put("id", spot.id));
	}

	private Reply updateSpot(Request r, String id) throws Exception {
		User user = caller(r);
		Spot spot = spot(id);
		if (spot.creator != user)
			throw new Fail(403, "not the spot's creator");
		JSONObject sent = r.json == null ? null : r.json.optJSONObject("spot");
		if (sent == null)
			throw new Fail(422, "spot missing");
		apply(spot, sent, user);
		events.add(new Event("spot", "update", spot, null, user));
		return Reply.json(new JSONObject());
	}

	/** Takes the app's spot JSON (create part or update body); checks all of it before changing anything. */
	private void apply(Spot spot, JSONObject sent, User user) throws Exception {
		String category = sent.optString("spot_category").toLowerCase(Locale.ROOT);
		String kind = sent.optString("spot_kind").toLowerCase(Locale.ROOT);
		String[] kindKeys = kindKeys(category, kind);
		if (kindKeys == null)
			throw new Fail(422, "unknown spot kind " + category + "/" + kind);
		JSONObject location = sent.optJSONObject("location");
		if (location == null)
			throw new Fail(422, "location missing");
		double latitude = location.getDouble("latitude");
		double longitude = location.getDouble("longitude");
		double rating = sent.has("rating") ? sent.getDouble("rating") : 0;

		spot.category = category;
		spot.kind = kind;
		spot.name = sent.optString("name");
		spot.latitude = latitude;
		spot.longitude = longitude;
		spot.otherInfo = sent.isNull("other_info") ? null : sent.optString("other_info");
		if (!sent.isNull("locality"))
			spot.locality = sent.optString("locality");
		spot.details.clear();
		for (String key : kindKeys)
			if (!sent.isNull(key))
				spot.details.put(key, sent.get(key));
		// The rating sent with the spot is that user's own rating.
		if (rating >= 1 && rating <= 5)
			spot.ratings.put(user, rating);
	}

	/** The keys each kind sends and reads back as they were sent; null for a kind the app does not know. */
	private static String[] kindKeys(String category, String kind) {
		switch (category + "/" + kind) {
		case "skate/park":
			return new String[] {"spot_type", "materials", "obstacles", "lights", "entrance_fee", "protection"};
		case "skate/shop":
		case "snow/shop":
			return new String[] {"spot_type", "spot_open", "website"};
		case "skate/street":
			return new String[] {"spot_type", "best_time", "lights", "bust_factor", "flat", "run_up", "run_out"};
		case "snow/resort":
			return new String[] {"spot_type", "spot_open", "website", "snowpark", "pipe", "pipe_rating"};
		case "snow/street":
			return new String[] {"spot_type", "materials", "speed", "best_time", "lights", "bust_factor"};
		default:
			return null;
		}
	}

	private Reply deleteSpot(Request r, String id) throws Exception {
		User user = caller(r);
		Spot spot = spot(id);
		if (spot.creator != user)
			throw new Fail(403, "not the spot's creator");
		spots.remove(id);
		for (Photo photo : spot.photos)
			photos.remove(photo.id);
		events.removeIf(event -> event.spot == spot);
		return Reply.json(new JSONObject());
	}

	private Reply listSpots(Request r, User caller, String scope) throws Exception {
		double latitude = r.number("latitude");
		double longitude = r.number("longitude");
		String kinds = r.param("spot_kind");
		Set<String> kindSet = kinds == null ? null : new HashSet<>(Arrays.asList(kinds.toLowerCase(Locale.ROOT).split(",")));
		String category = category(r);
		String name = r.param("name") == null ? null : r.param("name").toLowerCase(Locale.ROOT);
		long since = "true".equals(r.param("recent")) ? System.currentTimeMillis() - RECENT_MS : Long.MIN_VALUE;
		boolean box = r.param("top") != null && r.param("left") != null && r.param("bottom") != null && r.param("right") != null;
		double minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;
		if (box) {
			minLat = Math.min(r.number("top"), r.number("bottom"));
			maxLat = Math.max(r.number("top"), r.number("bottom"));
			minLon = Math.min(r.number("left"), r.number("right"));
			maxLon = Math.max(r.number("left"), r.number("right"));
		}

		List<Spot> found = new ArrayList<>();
		for (Spot spot : spots.values()) {
			if ("mine".equals(scope) && spot.creator != caller)
				continue;
			if ("favorites".equals(scope) && !spot.favorites.containsKey(caller))
				continue;
			if (kindSet != null && !kindSet.contains(spot.kind))
				continue;
			if (category != null && !category.equals(spot.category))
				continue;
			if (name != null && !spot.name.toLowerCase(Locale.ROOT).contains(name))
				continue;
			if (spot.created < since)
				continue;
			if (box && (spot.latitude < minLat || spot.latitude > maxLat || spot.longitude < minLon || spot.longitude > maxLon))
				continue;
			found.add(spot);
		}
		Comparator<Spot> byDistance = Comparator.comparingDouble(spot -> distance(latitude, longitude, spot));
		found.sort(byDistance);

		List<JSONObject> answer = new ArrayList<>();
		if (box && !"true".equals(r.param("nocluster"))) {
			Map<Integer, List<Spot>> cells = new LinkedHashMap<>();
			for (Spot spot : found) {
				int row = cell(spot.latitude, minLat, maxLat);
				int column = cell(spot.longitude, minLon, maxLon);
				cells.computeIfAbsent(row * GRID + column, key -> new ArrayList<>()).add(spot);
			}
			for (List<Spot> cell : cells.values())
				answer.add(cell.size() == 1 ? spotJson(cell.get(0), caller, latitude, longitude) : groupJson(cell));
		} else {
			for (Spot spot : found)
				answer.add(spotJson(spot, caller, latitude, longitude));
		}
		return Reply.json(new JSONObject().put("spots", page(answer, r)));
	}

	private static int cell(double value, double min, double max) {
		return max > min ? Math.min(GRID - 1, (int) ((value - min) / (max - min) * GRID)) : 0;
	}

	/** skate or snow; anything else (the app may send "null") filters nothing. */
	private static String category(Request r) {
		String category = r.param("spot_category");
		return "skate".equalsIgnoreCase(category) || "snow".equalsIgnoreCase(category) ? category.toLowerCase(Locale.ROOT) : null;
	}

	private static JSONArray page(List<JSONObject> items, Request r) {
		int skip = r.integer("skip", 0);
		int limit = r.integer("limit", items.size());
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, skip); i < items.size() && i < skip + limit; i++)
			page.put(items.get(i));
		return page;
	}

	/** Same formula as the app's HelperFunctions.getDistanceFromLatLonInKm; NaN without a position. */
	private static double distance(double latitude, double longitude, Spot spot) {
		double dLat = Math.toRadians(spot.latitude - latitude);
		double dLon = Math.toRadians(spot.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(spot.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private Spot spot(String id) throws Fail {
		Spot spot = spots.get(id);
		if (spot == null)
			throw new Fail(404, "no spot " + id);
		return spot;
	}

	// ---- photos ----

	private Reply addPhotos(Request r, String id) throws Exception {
		User user = caller(r);
		Spot spot = spot(id);
		List<byte[]> uploaded = uploadedPhotos(r);
		if (uploaded.isEmpty())
			throw new Fail(422, "no photos");
		for (byte[] data : uploaded)
			events.add(new Event("photo", null, spot, addPhoto(spot, user, data), user));
		return Reply.json(new JSONObject());
	}

	/** The parts photos[p1][data], photos[p2][data], ... in their number order. */
	private static List<byte[]> uploadedPhotos(Request r) {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, Object> field : r.fields.entrySet())
			if (field.getKey().startsWith("photos[") && field.getValue() instanceof byte[])
				names.add(field.getKey());
		names.sort(Comparator.comparingLong(name -> Long.parseLong("0" + name.replaceAll("\\D", ""))));
		List<byte[]> data = new ArrayList<>();
		for (String name : names)
			data.add((byte[]) r.fields.get(name));
		return data;
	}

	private Photo addPhoto(Spot spot, User user, byte[] data) {
		Photo photo = new Photo();
		photo.id = newId();
		photo.spot = spot;
		photo.user = user;
		photo.data = data;
		photo.created = System.currentTimeMillis();
		spot.photos.add(photo);
		photos.put(photo.id, photo);
		return photo;
	}

	private Reply deletePhoto(Request r, String spotId, String photoId) throws Exception {
		User user = caller(r);
		Photo photo = photoOf(spot(spotId), photoId);
		if (photo.user != user && photo.spot.creator != user)
			throw new Fail(403, "not the photo's uploader or the spot's creator");
		photo.spot.photos.remove(photo);
		photos.remove(photoId);
		events.removeIf(event -> event.photo == photo);
		return Reply.json(new JSONObject());
	}

	private Photo photo(String id) throws Fail {
		Photo photo = photos.get(id);
		if (photo == null)
			throw new Fail(404, "no photo " + id);
		return photo;
	}

	private Photo photoOf(Spot spot, String id) throws Fail {
		Photo photo = photo(id);
		if (photo.spot != spot)
			throw new Fail(404, "no photo " + id + " at spot " + spot.id);
		return photo;
	}

	/** Every size of a photo is the uploaded JPEG; FeedActivity cuts the id out of attachments/<id>/. */
	private String photoUrl(Photo photo, String size) {
		return baseUrl + "/attachments/" + photo.id + "/" + size + ".jpg";
	}

	// ---- ratings, favourites, check-ins, comments, likes, reports ----

	private Reply rate(Request r, String id) throws Exception {
		User user = caller(r);
		Spot spot = spot(id);
		double rating = r.number("rating");
		if (!(rating >= 1 && rating <= 5))
			throw new Fail(422, "rating must be 1..5");
		spot.ratings.put(user, rating);
		return Reply.json(new JSONObject());
	}

	private Reply favorite(Request r, String id) throws Exception {
		User user = caller(r);
		Spot spot = spot(id);
		if ("1".equals(r.param("remove")))
			spot.favorites.remove(user);
		else
			spot.favorites.putIfAbsent(user, System.currentTimeMillis());
		return Reply.json(new JSONObject());
	}

	private Reply checkIn(Request r, String id) throws Exception {
		User user = caller(r);
		Spot spot = spot(id);
		if (checkedIn(spot, user))
			throw new Fail(422, "checkin_duplicate");
		CheckIn checkIn = new CheckIn();
		checkIn.user = user;
		checkIn.created = System.currentTimeMillis();
		spot.checkIns.add(checkIn);
		return Reply.json(new JSONObject());
	}

	private static boolean checkedIn(Spot spot, User user) {
		for (CheckIn checkIn : spot.checkIns)
			if (checkIn.user == user)
				return true;
		return false;
	}

	private Reply comment(Request r, List<Note> comments) throws Exception {
		User user = caller(r);
		String text = r.param("comment");
		if (text == null || text.trim().isEmpty())
			throw new Fail(422, "empty comment");
		Note note = new Note();
		note.user = user;
		note.text = text;
		note.created = System.currentTimeMillis();
		comments.add(note);
		return Reply.json(new JSONObject());
	}

	private Reply like(Request r, Map<User, Long> likes) throws Exception {
		likes.putIfAbsent(caller(r), System.currentTimeMillis());
		return Reply.json(new JSONObject());
	}

	private Reply report(Request r) throws Exception {
		Report report = new Report();
		report.user = caller(r);
		report.spot = spot(String.valueOf(r.param("spot_id")));
		report.reason = r.param("reason");
		if (report.reason == null || report.reason.trim().isEmpty())
			throw new Fail(422, "empty reason");
		report.created = System.currentTimeMillis();
		reports.add(report);
		return Reply.json(new JSONObject());
	}

	// ---- feed ----

	private Reply listEvents(Request r) throws Exception {
		User caller = optionalCaller(r);
		String category = category(r);
		List<JSONObject> answer = new ArrayList<>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event event = events.get(i);
			if (category == null || category.equals(event.spot.category))
				answer.add(eventJson(event, caller));
		}
		return Reply.json(new JSONObject().put("events", page(answer, r)));
	}

	// ---- answers ----

	private JSONObject spotJson(Spot spot, User caller, double latitude, double longitude) throws JSONException {
		JSONObject json = new JSONObject()
				.put("id", spot.id)
				.put("spot_category", spot.category)
				.put("spot_kind", spot.kind)
				.put("name", spot.name)
				.put("latitude", spot.latitude)
				.put("longitude", spot.longitude)
				.put("rating", spot.rating())
				.put("created_at", time(spot.created))
				.put("user_id", spot.creator.id)
				.put("user_name", spot.creator.name)
				.put("is_favorite", caller != null && spot.favorites.containsKey(caller))
				.put("favorite_by_count", spot.favorites.size())
				.put("editable", caller != null && caller == spot.creator)
				.put("deletable", caller != null && caller == spot.creator)
				.put("can_checkin", caller != null && !checkedIn(spot, caller))
				.put("checkin_count", spot.checkIns.size());
		double distance = distance(latitude, longitude, spot);
		if (!Double.isNaN(distance))
			json.put("distance", distance);
		if (spot.otherInfo != null)
			json.put("other_info", spot.otherInfo);
		if (spot.locality != null)
			json.put("locality", spot.locality);
		if (caller != null && checkedIn(spot, caller))
			json.put("checkin_fail", "checkin_duplicate");

		// Up to three recent others: the app puts "You" first itself when is_favorite.
		JSONArray recentUsers = new JSONArray();
		List<User> favoriteUsers = new ArrayList<>(spot.favorites.keySet());
		Collections.reverse(favoriteUsers);
		for (User user : favoriteUsers)
			if (user != caller && recentUsers.length() < 3)
				recentUsers.put(new JSONObject().put("user_name", user.name));
		json.put("favorite_recent_users", recentUsers);

		JSONArray photoList = new JSONArray();
		for (Photo photo : spot.photos)
			photoList.put(photoJson(photo, caller));
		json.put("photos", photoList);
		json.put("latest_comments", notes(spot.comments, 10));
		json.put("likes", likes(spot.favorites));

		JSONArray recentCheckIns = new JSONArray();
		for (int i = spot.checkIns.size() - 1; i >= 0 && recentCheckIns.length() < 10; i--) {
			CheckIn checkIn = spot.checkIns.get(i);
			recentCheckIns.put(new JSONObject().put("user_id", checkIn.user.id).put("user_name", checkIn.user.name)
					.put("facebook_picture_url", checkIn.user.picture).put("created_at", time(checkIn.created)));
		}
		json.put("recent_checkins", recentCheckIns);

		for (Map.Entry<String, Object> detail : spot.details.entrySet())
			json.put(detail.getKey(), detail.getValue());
		return json;
	}

	/** Count, centre (the members' mean) and the members' min/max corner. */
	private static JSONObject groupJson(List<Spot> members) throws JSONException {
		double latSum = 0, lonSum = 0;
		double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (Spot spot : members) {
			latSum += spot.latitude;
			lonSum += spot.longitude;
			minLat = Math.min(minLat, spot.latitude);
			maxLat = Math.max(maxLat, spot.latitude);
			minLon = Math.min(minLon, spot.longitude);
			maxLon = Math.max(maxLon, spot.longitude);
		}
		return new JSONObject().put("group", true).put("count", members.size())
				.put("latitude", latSum / members.size()).put("longitude", lonSum / members.size())
				.put("min_latitude", minLat).put("min_longitude", minLon).put("max_latitude", maxLat).put("max_longitude", maxLon);
	}

	private JSONObject photoJson(Photo photo, User caller) throws JSONException {
		return new JSONObject()
				.put("id", photo.id)
				.put("mobile_url", photoUrl(photo, "mobile"))
				.put("mobile_hq_url", photoUrl(photo, "mobile_hq"))
				.put("photo_url", photoUrl(photo, "photo"))
				.put("user_id", photo.user.id)
				.put("user_name", photo.user.name)
				.put("created_at", time(photo.created))
				.put("deletable", caller != null && (caller == photo.user || caller == photo.spot.creator))
				.put("is_favorite", caller != null && photo.likes.containsKey(caller))
				.put("likes_count", photo.likes.size())
				.put("comments_count", photo.comments.size())
				.put("likes", likes(photo.likes))
				.put("comments", notes(photo.comments, Integer.MAX_VALUE));
	}

	/** A photo event is about its photo; a spot event about the spot (showing the spot's first photo). */
	private JSONObject eventJson(Event event, User caller) throws JSONException {
		Spot spot = event.spot;
		JSONObject json = new JSONObject()
				.put("target", event.target)
				.put("spot_id", spot.id)
				.put("spot_name", spot.name)
				.put("spot_category", spot.category)
				.put("spot_kind", spot.kind)
				.put("user_id", event.user.id)
				.put("user_name", event.user.name)
				.put("facebook_picture_url", event.user.picture)
				.put("latitude", spot.latitude)
				.put("longitude", spot.longitude)
				.put("time", time(event.created))
				.put("rating", spot.rating());
		if (event.change != null)
			json.put("change", event.change);
		if (spot.details.get("spot_type") != null)
			json.put("spot_type", String.valueOf(spot.details.get("spot_type")));
		if (spot.locality != null)
			json.put("locality", spot.locality);
		Photo shown = event.photo != null ? event.photo : spot.photos.isEmpty() ? null : spot.photos.get(0);
		if (shown != null)
			json.put("photo_id", shown.id).put("photo_url", photoUrl(shown, "photo"));
		if (event.photo != null)
			json.put("is_favorite", caller != null && event.photo.likes.containsKey(caller))
					.put("likes", likes(event.photo.likes)).put("comments", notes(event.photo.comments, Integer.MAX_VALUE));
		else
			json.put("is_favorite", caller != null && spot.favorites.containsKey(caller))
					.put("likes", likes(spot.favorites)).put("comments", notes(spot.comments, Integer.MAX_VALUE));
		return json;
	}

	private static JSONObject person(User user) throws JSONException {
		return new JSONObject().put("name", user.name).put("facebook_picture", user.picture);
	}

	/** The last count notes, oldest first. */
	private static JSONArray notes(List<Note> notes, int count) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, notes.size() - count); i < notes.size(); i++) {
			Note note = notes.get(i);
			list.put(new JSONObject().put("user", person(note.user)).put("text", note.text).put("created_at", time(note.created)));
		}
		return list;
	}

	private static JSONArray likes(Map<User, Long> likes) throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<User, Long> like : likes.entrySet())
			list.put(new JSONObject().put("user", person(like.getKey())).put("created_at", time(like.getValue())));
		return list;
	}

	private static String time(long millis) {
		return TIME.format(Instant.ofEpochMilli(millis));
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	/** A plain grey square, the picture of every user. */
	private static byte[] placeholderPng() {
		try {
			int size = 48;
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			for (int y = 0; y < size; y++) {
				pixels.write(0);
				for (int x = 0; x < size; x++)
					pixels.write(new byte[] {(byte) 0x9e, (byte) 0xa7, (byte) 0xad});
			}
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
				pixels.writeTo(deflater);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			pngChunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
			pngChunk(png, "IDAT", compressed.toByteArray());
			pngChunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		DataOutputStream out = new DataOutputStream(png);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ---- stored data ----

	private static final class User {
		String id;
		String name;
		String picture;
		String authToken;
	}

	private static final class Spot {
		String id;
		String category;
		String kind;
		String name;
		String otherInfo;
		String locality;
		double latitude;
		double longitude;
		User creator;
		long created;
		final Map<String, Object> details = new LinkedHashMap<>();
		final Map<User, Double> ratings = new HashMap<>();
		final Map<User, Long> favorites = new LinkedHashMap<>();
		final List<Photo> photos = new ArrayList<>();
		final List<Note> comments = new ArrayList<>();
		final List<CheckIn> checkIns = new ArrayList<>();

		/** The mean of the users' ratings, 0 before the first. */
		double rating() {
			double sum = 0;
			for (double rating : ratings.values())
				sum += rating;
			return ratings.isEmpty() ? 0 : sum / ratings.size();
		}
	}

	private static final class Photo {
		String id;
		Spot spot;
		User user;
		byte[] data;
		long created;
		final Map<User, Long> likes = new LinkedHashMap<>();
		final List<Note> comments = new ArrayList<>();
	}

	private static final class CheckIn {
		User user;
		long created;
	}

	/** A comment. */
	private static final class Note {
		User user;
		String text;
		long created;
	}

	private static final class Event {
		final String target;
		final String change;
		final Spot spot;
		final Photo photo;
		final User user;
		final long created = System.currentTimeMillis();

		Event(String target, String change, Spot spot, Photo photo, User user) {
			this.target = target;
			this.change = change;
			this.spot = spot;
			this.photo = photo;
			this.user = user;
		}
	}

	private static final class Report {
		User user;
		Spot spot;
		String reason;
		long created;
	}

	// ---- requests and replies ----

	/** An answer with the status code the app reads (200, 401, 404, 422, ...). */
	static final class Fail extends Exception {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request: method, path segments, query and body fields (urlencoded or multipart), JSON body. */
	static final class Request {
		final String method;
		final String[] path;
		final Map<String, String> query;
		/** Multipart parts (text as String, file parts as byte[]) or urlencoded fields. */
		final Map<String, Object> fields = new HashMap<>();
		final String authorization;
		JSONObject json;

		Request(HttpExchange exchange) throws IOException, JSONException {
			method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			path = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
			query = form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String lowerType = type.toLowerCase(Locale.ROOT);
			if (lowerType.startsWith("multipart/form-data"))
				fields.putAll(multipart(body, headerParameter(type, "boundary")));
			else if (lowerType.startsWith("application/x-www-form-urlencoded"))
				fields.putAll(form(new String(body, StandardCharsets.ISO_8859_1), charset(type, StandardCharsets.ISO_8859_1)));
			else if (lowerType.startsWith("application/json") && body.length > 0)
				json = new JSONObject(new String(body, charset(type, StandardCharsets.UTF_8)));
		}

		/** The path's ids where the pattern has {}, or null when method or path differ. */
		String[] match(String method, String pattern) {
			String[] parts = pattern.split("/");
			if (!this.method.equals(method) || parts.length != path.length)
				return null;
			List<String> ids = new ArrayList<>();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equals("{}"))
					ids.add(path[i]);
				else if (!parts[i].equals(path[i]))
					return null;
			}
			return ids.toArray(new String[0]);
		}

		/** From the query, else the body's fields, else the JSON body's top level. */
		String param(String name) {
			if (query.containsKey(name))
				return query.get(name);
			if (fields.get(name) instanceof String)
				return (String) fields.get(name);
			if (json != null && !json.isNull(name))
				return json.optString(name);
			return null;
		}

		double number(String name) {
			String value = param(name);
			return value == null ? Double.NaN : Double.parseDouble(value.trim());
		}

		int integer(String name, int fallback) {
			String value = param(name);
			return value == null ? fallback : Integer.parseInt(value.trim());
		}
	}

	static Map<String, String> form(String encoded, Charset charset) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded == null)
			return fields;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			fields.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return fields;
	}

	/** A parameter of a header value such as multipart/form-data; boundary=x or form-data; name="spot". */
	static String headerParameter(String header, String name) {
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
				String value = part.substring(name.length() + 1).trim();
				return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
			}
		}
		return null;
	}

	private static Charset charset(String contentType, Charset fallback) {
		String name = contentType == null ? null : headerParameter(contentType, "charset");
		return name == null ? fallback : Charset.forName(name);
	}

	/** multipart/form-data as httpmime writes it: parts with a filename as byte[], the others as text. */
	private static Map<String, Object> multipart(byte[] body, String boundary) {
		Map<String, Object> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // the CRLF after the delimiter, or "--" after the last one
			int next = indexOf(body, delimiter, start);
			int contentStart = indexOf(body, headerEnd, start);
			if (next < 0 || contentStart < 0 || contentStart > next)
				break;
			String disposition = null;
			String type = null;
			for (String line : new String(body, start, contentStart - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
				int colon = line.indexOf(':');
				String header = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				if (header.equals("content-disposition"))
					disposition = line.substring(colon + 1);
				else if (header.equals("content-type"))
					type = line.substring(colon + 1);
			}
			byte[] content = Arrays.copyOfRange(body, contentStart + headerEnd.length, next - 2); // less the CRLF before the delimiter
			String name = disposition == null ? null : headerParameter(disposition, "name");
			if (name != null)
				parts.put(name, headerParameter(disposition, "filename") != null ? content : new String(content, charset(type, StandardCharsets.UTF_8)));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(JSONObject json) {
			return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply error(int status, String message) {
			String body;
			try {
				body = new JSONObject().put("error", String.valueOf(message)).toString();
			} catch (JSONException e) {
				body = "{}";
			}
			return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(String text) {
			return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		void send(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			if (location != null)
				exchange.getResponseHeaders().set("Location", location);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		}
	}
}
