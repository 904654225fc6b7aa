// Stand-in for the servers the app and the SDK call: the app's API, the SDK's API with its licence
// server, the geocoding and directions services and the mailing list. It listens on 127.0.0.1 and
// serves each path as the real URLs have it after the host; the system property valterex.server
// set to url() points the app and the SDK at it.
//
// - v3/parkings/vacated adds a free spot; v3/parkings/parked takes the nearest one within 100 m;
//   GET v3/parkings lists the spots vacated in the last 5 minutes, nearest to the user first.
// - v3/licenses/authenticate always refuses: {"success":false}, whatever key is sent.
// - Transport mode rule: the user walked, so car is 0, when on any linear acceleration axis
//   (acceleration_x/_y/_z) the spread between the 75% and 25% percentiles is 1.0 m/s² or more;
//   otherwise (also with no acceleration recorded) car is 1.
// - Geocoding: a place of places.tsv matches when every word of its name is in the address; places
//   whose area is in the address come first.
// - Directions: the path goes along the origin's latitude to the destination's longitude, then
//   along that longitude to the destination, driven at 30 km/h.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final long SPOT_LIFETIME_SECONDS = 5 * 60;
    private static final double PARKED_RADIUS_METRES = 100;
    private static final double STREET_RADIUS_METRES = 1000;
    private static final double SPEED_METRES_PER_SECOND = 30 / 3.6;
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String appVersion;
    private final List<String[]> places = new ArrayList<>();
    /**
     * Every request's body, or its raw query when the body is empty, is filed under its path for
     * received(), and no entry is removed while the server runs.
     */
    private final Map<String, List<String>> received = new HashMap<>();
    private final List<JsonObject> spots = new ArrayList<>();
    private final List<JsonObject> trips = new ArrayList<>();
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    private int nextId;

    private StandInServer(String appVersion, int port) throws IOException {
        this.appVersion = appVersion;
        // Rows are split on tabs and read as name, area, latitude and longitude; the geocoder and
        // the street names given to spots know only these places.
        for (String line : Files.readAllLines(Paths.get("stubs/server/places.tsv"))) {
            if (!line.startsWith("#")) {
                places.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server on the given port (0: a free one); app-update queries are compared with
     * appVersionOnServer.
     */
    public static StandInServer start(String appVersionOnServer, int port) throws IOException {
        return new StandInServer(appVersionOnServer, port);
    }

    /**
     * Usage: java -cp CLASSES:GSON_JAR server.StandInServer [appVersionOnServer [port]], from the
     * project directory (it reads stubs/server/places.tsv).
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? args[0] : "1.0",
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server running; run the app with -Dvalterex.server=" + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The bodies (or, for a request without a body, the query strings) received at a path such as
     * "/v3/events", oldest first.
     */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int status = 200;
        JsonElement answer;
        // One lock covers recording and answering, so requests on the pool's threads read and
        // change spots, trips, ids and subscribers one at a time.
        synchronized (this) {
            // The request is recorded before it is answered, so one that later fails or hits an
            // unknown path still shows up in received().
            received.computeIfAbsent(path, p -> new ArrayList<>())
                    .add(body.isEmpty() && query != null ? query : body);
            try {
                answer = answer(exchange.getRequestMethod(), path, form(query), body, contentType);
                if (answer.getAsJsonObject().has("status_code")) {
                    status = answer.getAsJsonObject().remove("status_code").getAsInt();
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = error("Malformed request: " + e);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An answer carrying "status_code" is sent with that HTTP status (the key is removed).
     */
    private JsonObject answer(String method, String path, Map<String, String> query, String body,
                              String contentType) {
        if (path.startsWith("/v3/recorded_trips/")) {
            return updateTrip(method, path.substring("/v3/recorded_trips/".length()), body, contentType);
        }
        switch (path) {
            case "/v3/licenses/authenticate":
                return success(false);
            case "/v3/events":
                json(body).getAsJsonObject("event").get("event").getAsString();
                return success(true);
            case "/v3/parkings/searching":
                json(body).getAsJsonObject("parking").get("event").getAsString();
                return success(true);
            case "/v3/parkings/vacated":
                return vacated(json(body).getAsJsonObject("parking"));
            case "/v3/parkings/parked":
                return parked(json(body).getAsJsonObject("parking"));
            case "/v3/parkings":
                return parkings(query);
            case "/v3/recorded_trips":
                return addTrip(fields(body, contentType));
            case "/v3/terms_and_conditions/accept/":
                return success(true);
            case "/apiserver/index.php/valterex/api/app_updates":
                return appUpdate(query);
            case "/v3/transport_mode_predictions":
                return transportMode(json(body).getAsJsonObject("transport_mode_prediction_request"));
            case "/maps/api/geocode/json":
                return geocode(query.getOrDefault("address", ""));
            case "/maps/api/directions/json":
                // Unlike Google's service, origin and destination must each be "lat,lng" numbers;
                // an address or a missing parameter throws here and comes back as HTTP 400.
                return directions(latLng(query.get("origin")), latLng(query.get("destination")));
            case "/2.0/lists/subscribe":
                return subscribe(json(body));
            default:
                JsonObject notFound = error("No such path: " + path);
                notFound.addProperty("status_code", 404);
                return notFound;
        }
    }

    private JsonObject vacated(JsonObject event) {
        JsonObject spot = new JsonObject();
        spot.addProperty("id", String.valueOf(++nextId));
        spot.addProperty("latitude", event.get("parking_latitude").getAsDouble());
        spot.addProperty("longitude", event.get("parking_longitude").getAsDouble());
        spot.addProperty("state", "vacated");
        spot.addProperty("timestamp", now());
        spots.add(spot);
        JsonObject answer = success(true);
        answer.addProperty("id", spot.get("id").getAsString());
        return answer;
    }

    private JsonObject parked(JsonObject event) {
        double lat = event.get("parking_latitude").getAsDouble();
        double lng = event.get("parking_longitude").getAsDouble();
        JsonObject nearest = liveSpots().stream()
                .min(Comparator.comparingDouble(s -> distance(s, lat, lng))).orElse(null);
        JsonObject answer = success(true);
        if (nearest != null && distance(nearest, lat, lng) <= PARKED_RADIUS_METRES) {
            spots.remove(nearest);
            answer.addProperty("taken", nearest.get("id").getAsString());
        } else {
            answer.add("taken", JsonNull.INSTANCE);
        }
        return answer;
    }

    private JsonObject parkings(Map<String, String> query) {
        double userLat = Double.parseDouble(query.get("user_latitude"));
        double userLng = Double.parseDouble(query.get("user_longitude"));
        JsonArray list = new JsonArray();
        liveSpots().stream().sorted(Comparator.comparingDouble(s -> distance(s, userLat, userLng)))
                .forEach(spot -> {
                    JsonObject parking = spot.deepCopy();
                    parking.addProperty("distance", Math.round(distance(spot, userLat, userLng)));
                    parking.addProperty("time", Instant.ofEpochSecond(spot.get("timestamp").getAsLong()).toString());
                    String[] place = places.stream()
                            .filter(p -> distance(spot, Double.parseDouble(p[2]), Double.parseDouble(p[3])) <= STREET_RADIUS_METRES)
                            .min(Comparator.comparingDouble(p -> distance(spot, Double.parseDouble(p[2]), Double.parseDouble(p[3]))))
                            .orElse(new String[]{"", ""});
                    parking.addProperty("street", place[0]);
                    parking.addProperty("city", place[1]);
                    list.add(parking);
                });
        JsonObject answer = success(true);
        answer.addProperty("server_timestamp", now());
        answer.add("parkings", list);
        return answer;
    }

    private List<JsonObject> liveSpots() {
        spots.removeIf(s -> now() - s.get("timestamp").getAsLong() >= SPOT_LIFETIME_SECONDS);
        return spots;
    }

    private JsonObject addTrip(Map<String, String> fields) {
        if (fields.getOrDefault("mode_of_transport", "").isEmpty()) {
            return unprocessable("mode_of_transport is missing");
        }
        JsonObject trip = new JsonObject();
        trip.addProperty("id", String.valueOf(++nextId));
        fields.forEach(trip::addProperty);
        trips.add(trip);
        JsonObject answer = success(true);
        answer.addProperty("id", trip.get("id").getAsString());
        return answer;
    }

    /**
     * The id is the server's id, the trip_uuid or the archive name of an uploaded trip: the
     * archive_file_name it was sent with or, for one sent without, the app's name for it,
     * yyyyMMdd-HHmm- of started_at in the offset it carries, then device_id and ".zip". GET
     * answers the trip; any other method sets its mode_of_transport from a JSON body
     * {"recorded_trip":{"mode_of_transport":"CAR"}} or the form field
     * recorded_trip[mode_of_transport].
     */
    private JsonObject updateTrip(String method, String id, String body, String contentType) {
        JsonObject trip = trips.stream().filter(t -> !id.isEmpty() && (id.equals(t.get("id").getAsString())
                || id.equals(string(t, "trip_uuid")) || id.equals(string(t, "archive_file_name")) || id.equals(archiveName(t))))
                .findFirst().orElse(null);
        if (trip == null) {
            JsonObject unknown = error("Unknown recorded trip: " + id);
            unknown.addProperty("status_code", 404);
            return unknown;
        }
        if (!method.equals("GET")) {
            String mode = fields(body, contentType).getOrDefault("mode_of_transport", "");
            if (mode.isEmpty()) {
                return unprocessable("mode_of_transport is missing");
            }
            trip.addProperty("mode_of_transport", mode);
        }
        JsonObject answer = success(true);
        answer.add("recorded_trip", trip.deepCopy());
        return answer;
    }

    /**
     * {"success":true,"update_available":bool,"version":server's version}, plus "title", "text"
     * and "url" (the store page of store_id) when the app's version is older than the server's.
     */
    private JsonObject appUpdate(Map<String, String> query) {
        boolean newer = compareVersions(appVersion, query.get("version")) > 0;
        JsonObject answer = success(true);
        answer.addProperty("update_available", newer);
        answer.addProperty("version", appVersion);
        if (newer) {
            answer.addProperty("title", "Update available");
            answer.addProperty("text", "Version " + appVersion + " is ready to install.");
            answer.addProperty("url", "market://details?id=" + query.getOrDefault("store_id", ""));
        }
        return answer;
    }

    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\D+");
        String[] bs = b.split("\\D+");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length && !as[i].isEmpty() ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length && !bs[i].isEmpty() ? Integer.parseInt(bs[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private JsonObject transportMode(JsonObject request) {
        JsonElement features = request.get("sensor_time_series_features");
        boolean walked = false;
        for (String axis : new String[]{"acceleration_x", "acceleration_y", "acceleration_z"}) {
            JsonElement stats = features != null && features.isJsonObject() ? features.getAsJsonObject().get(axis) : null;
            if (stats != null && stats.isJsonObject() && number(stats.getAsJsonObject(), "75%")
                    && number(stats.getAsJsonObject(), "25%")) {
                walked |= stats.getAsJsonObject().get("75%").getAsDouble()
                        - stats.getAsJsonObject().get("25%").getAsDouble() >= 1.0;
            }
        }
        JsonObject prediction = new JsonObject();
        prediction.addProperty("car", walked ? 0 : 1);
        JsonObject response = new JsonObject();
        response.add("prediction", prediction);
        JsonObject answer = new JsonObject();
        answer.add("transport_mode_prediction_response", response);
        return answer;
    }

    /**
     * Google's geocoder matches free text and returns address_components, place_id, types and a
     * viewport; this one returns only places.tsv rows whose name words all occur in the address,
     * gives them just formatted_address and geometry.location, and reads no API key.
     */
    private JsonObject geocode(String address) {
        Set<String> words = words(address);
        JsonArray results = new JsonArray();
        places.stream().filter(p -> words.containsAll(words(p[0])))
                .sorted(Comparator.comparing(p -> !words.containsAll(words(p[1]))))
                .forEach(p -> {
                    JsonObject geometry = new JsonObject();
                    geometry.add("location", location(Double.parseDouble(p[2]), Double.parseDouble(p[3])));
                    JsonObject result = new JsonObject();
                    result.addProperty("formatted_address", p[0] + ", " + p[1]);
                    result.add("geometry", geometry);
                    results.add(result);
                });
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    /**
     * The Google Directions shape: routes[0] with bounds, overview_polyline and legs[0], whose
     * steps carry start/end_location, distance, duration, html_instructions and polyline.
     */
    private JsonObject directions(double[] origin, double[] destination) {
        double[] corner = {origin[0], destination[1]};
        JsonArray steps = new JsonArray();
        double[][] path = {origin, corner, destination};
        long legMetres = 0;
        // A side that rounds to 0 m is left out, so a destination due north, south, east or west
        // gives one step, and the origin itself gives none and a leg of 0 m and 0 min.
        for (int i = 0; i < 2; i++) {
            long metres = Math.round(distance(path[i][0], path[i][1], path[i + 1][0], path[i + 1][1]));
            if (metres == 0) {
                continue;
            }
            String heading = i == 0 ? (destination[1] > origin[1] ? "east" : "west")
                    : (destination[0] > origin[0] ? "north" : "south");
            JsonObject step = new JsonObject();
            // Distances are always given as whole metres, never in Google's kilometre texts such
            // as "1.5 km".
            step.add("distance", amount(metres, metres + " m"));
            // Minutes are rounded up and written "min" even when plural, where Google writes
            // "mins": 1500 m takes 1500 / 8.33 = 180 s, and (180 + 59) / 60 gives "3 min".
            step.add("duration", amount(seconds(metres), (seconds(metres) + 59) / 60 + " min"));
            step.add("start_location", location(path[i][0], path[i][1]));
            step.add("end_location", location(path[i + 1][0], path[i + 1][1]));
            step.addProperty("html_instructions", "Head <b>" + heading + "</b>");
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encode(path[i], path[i + 1]));
            step.add("polyline", polyline);
            step.addProperty("travel_mode", "DRIVING");
            steps.add(step);
            legMetres += metres;
        }
        JsonObject leg = new JsonObject();
        leg.add("distance", amount(legMetres, legMetres + " m"));
        leg.add("duration", amount(seconds(legMetres), (seconds(legMetres) + 59) / 60 + " min"));
        leg.add("start_location", location(origin[0], origin[1]));
        leg.add("end_location", location(destination[0], destination[1]));
        // Google gives street addresses here; this server gives the raw coordinates joined by a
        // comma, such as "52.5,13.4".
        leg.addProperty("start_address", origin[0] + "," + origin[1]);
        leg.addProperty("end_address", destination[0] + "," + destination[1]);
        leg.add("steps", steps);
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", location(Math.max(origin[0], destination[0]), Math.max(origin[1], destination[1])));
        bounds.add("southwest", location(Math.min(origin[0], destination[0]), Math.min(origin[1], destination[1])));
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encode(path));
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        route.add("overview_polyline", overview);
        route.addProperty("summary", "");
        route.addProperty("copyrights", "");
        route.add("warnings", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        answer.getAsJsonArray("routes").add(route);
        answer.addProperty("status", "OK");
        return answer;
    }

    /**
     * A new e-mail is stored for the list "id" and answered {"email","euid","leid"}; a malformed or
     * already stored one gets HTTP 400 {"status":"error","code","name","error"}.
     */
    private JsonObject subscribe(JsonObject request) {
        String email = request.getAsJsonObject("email").get("email").getAsString();
        Set<String> list = subscribers.computeIfAbsent(request.get("id").getAsString(), id -> new HashSet<>());
        JsonObject answer = new JsonObject();
        if (!EMAIL.matcher(email).matches() || list.contains(email.toLowerCase())) {
            boolean malformed = !EMAIL.matcher(email).matches();
            answer.addProperty("status_code", 400);
            answer.addProperty("status", "error");
            answer.addProperty("code", malformed ? -100 : 214);
            answer.addProperty("name", malformed ? "ValidationError" : "List_AlreadySubscribed");
            answer.addProperty("error", malformed ? email + " is not a valid e-mail address."
                    : email + " is already subscribed to the list.");
            return answer;
        }
        list.add(email.toLowerCase());
        answer.addProperty("email", email);
        answer.addProperty("euid", Integer.toHexString(email.toLowerCase().hashCode()));
        answer.addProperty("leid", String.valueOf(list.size()));
        return answer;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long seconds(long metres) {
        return Math.round(metres / SPEED_METRES_PER_SECOND);
    }

    private static JsonObject success(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = success(false);
        answer.addProperty("status", "error");
        answer.addProperty("error", message);
        return answer;
    }

    private static JsonObject unprocessable(String message) {
        JsonObject answer = error(message);
        answer.addProperty("status_code", 422);
        return answer;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String archiveName(JsonObject trip) {
        if (string(trip, "started_at") == null || string(trip, "device_id") == null) return null;
        return OffsetDateTime.parse(string(trip, "started_at"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm-")) + string(trip, "device_id") + ".zip";
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    private static boolean number(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsJsonPrimitive().isNumber();
    }

    private static JsonObject amount(long value, String text) {
        JsonObject amount = new JsonObject();
        amount.addProperty("text", text);
        amount.addProperty("value", value);
        return amount;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        return location;
    }

    private static double[] latLng(String value) {
        String[] parts = value.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static Set<String> words(String text) {
        // Words are lower-cased runs of letters and digits, so "Main-Street 5" gives main, street
        // and 5, and neither case nor punctuation blocks a match.
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static double distance(JsonObject spot, double lat, double lng) {
        return distance(spot.get("latitude").getAsDouble(), spot.get("longitude").getAsDouble(), lat, lng);
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Google's encoded polyline: 1e-5 degree deltas, 5-bit chunks offset by 63. */
    private static String encode(double[]... points) {
        StringBuilder encoded = new StringBuilder();
        long previousLat = 0;
        long previousLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - previousLat, lng - previousLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                encoded.append((char) (value + 63));
            }
            previousLat = lat;
            previousLng = lng;
        }
        return encoded.toString();
    }

    /** Query or form fields, decoded. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /**
     * The recorded_trip fields of a multipart, JSON or url-encoded body, with the
     * "recorded_trip[...]" wrapping taken off the names.
     */
    private static Map<String, String> fields(String body, String contentType) {
        Map<String, String> raw = new LinkedHashMap<>();
        if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (split >= 0 && name.find() && name.start() < split) {
                    raw.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
                }
            }
        } else if (contentType.contains("json")) {
            json(body).getAsJsonObject("recorded_trip").entrySet()
                    .forEach(e -> raw.put(e.getKey(), e.getValue().getAsString()));
        } else {
            raw.putAll(form(body));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        raw.forEach((key, value) -> fields.put(key.replaceFirst("^recorded_trip\\[(.*)]$", "$1"), value));
        return fields;
    }
}
