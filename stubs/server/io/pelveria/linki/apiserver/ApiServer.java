// Replaces the Linki API server, which can't be had here: a small working server (JDK HttpServer,
// Gson, libphonenumber, state in memory) that serves the paths under /api/v1/ that the app calls.
// The SMS gateway is not rebuilt: the passcode SMS is printed. See README.
package io.pelveria.linki.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ApiServer {

    /** The app's date format (Helpers.getIso8601Formatter). */
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final List<String> STATES = Arrays.asList(
            "Invited", "Accepted", "Rejected", "Ignored", "Tracking", "Arrived", "Canceled", "Missed");
    static final int PASSCODE_MINUTES = 10;
    /** The app's TrackingService.MIN_HOURS_FOR_MISSED_MEETING: after it a meeting is over. */
    static final int MISSED_AFTER_HOURS = 1;

    public static final class User {
        public int id;
        public String cell;
        public String countryCode;
        public String firstName;
        public String lastName;
        public String email;
        public String androidDeviceToken;
        public String token;
        public String passcode;
        public OffsetDateTime passcodeExpiration;
    }

    public static final class Meeting {
        public int id;
        public String state = "Invited";
        public User owner;
        public User invitee;
        public String address;
        public BigDecimal latitude;
        public BigDecimal longitude;
        public String message;
        public OffsetDateTime dateTime;
        public String timeZone;
        public OffsetDateTime reminderDateTime;
    }

    public static final class Location {
        public int id;
        public Meeting meeting;
        public BigDecimal latitude;
        public BigDecimal longitude;
        public OffsetDateTime dateTime;
    }

    /** An answer with its status code; thrown to end a request early. */
    static final class Answer extends Exception {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Meeting> meetings = new LinkedHashMap<>();
    public final List<Location> locations = new ArrayList<>();

    private final PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private HttpServer http;

    /** Starts on 127.0.0.1 at the given port (0 for any free one). */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/api/v1/", server::handle);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            synchronized (this) {
                body = route(exchange);
            }
            status = exchange.getRequestMethod().equals("POST") ? 201 : 200;
        } catch (Answer answer) {
            status = answer.status;
            body = answer.body;
        } catch (RuntimeException e) {
            status = 400;
            body = error("bad request: " + e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws Answer, IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String route = String.join("/", path).replaceAll("(^|/)\\d+(?=/|$)", "$1{id}");
        int id = path.length > 1 && path[1].matches("\\d+") ? Integer.parseInt(path[1]) : 0;

        // Paths open to anyone.
        switch (method + " " + route) {
            case "GET users/helpers/validateCell":
                return validateCell(query.get("cell"), query.get("defaultRegion"));
            case "POST users":
                return createUser(body(exchange));
            case "GET users/search/findOneByCell":
                return userJson(userByCell(query.get("cell")));
            case "GET users/helpers/generateOneTimePassword":
                return generatePasscode(query.get("cell"));
            case "GET users/helpers/swapOneTimePasswordForToken":
                return swapPasscode(query.get("cell"), query.get("oneTimePassword"));
            default:
                break;
        }

        User caller = authenticate(exchange);
        switch (method + " " + route) {
            case "GET users/{id}":
                return userJson(find(users, id));
            case "PATCH users/{id}":
                return patchUser(caller, find(users, id), body(exchange));
            case "GET users/{id}/meetings":
            case "GET users/{id}/invitations":
                return meetingsOf(caller, find(users, id), path[2].equals("meetings"));
            case "POST meetings":
                return meetingJson(createMeeting(caller, body(exchange)));
            case "GET meetings/{id}":
                return meetingJson(participant(caller, find(meetings, id)));
            case "PATCH meetings/{id}":
                return patchMeeting(participant(caller, find(meetings, id)), body(exchange));
            case "DELETE meetings/{id}":
                return deleteMeeting(caller, find(meetings, id));
            case "GET meetings/{id}/locations":
                return locationsOf(participant(caller, find(meetings, id)));
            case "POST locations":
                return createLocation(caller, body(exchange));
            case "GET locations/search/latest":
                return latest(caller, query.get("meetingId"));
            case "GET locations/search/latestMultiple":
                return latestMultiple(caller, query.get("meetingIds"));
            default:
                throw new Answer(knownPath(route) ? 405 : 404, error("no such path"));
        }
    }

    private static boolean knownPath(String route) {
        return route.matches("users|users/\\{id}|meetings|meetings/\\{id}|locations");
    }

    // region Users

    private JsonElement validateCell(String cell, String defaultRegion) throws Answer {
        Phonenumber.PhoneNumber number;
        try {
            number = phoneNumbers.parse(cell, defaultRegion);
        } catch (NumberParseException e) {
            boolean noCountry = e.getErrorType() == NumberParseException.ErrorType.INVALID_COUNTRY_CODE;
            throw new Answer(400, field("cell", noCountry ? "missing country code" : "unparsable"));
        }
        if (!phoneNumbers.isValidNumber(number)) {
            throw new Answer(400, field("cell", "invalid"));
        }
        PhoneNumberUtil.PhoneNumberType type = phoneNumbers.getNumberType(number);
        if (type != PhoneNumberUtil.PhoneNumberType.MOBILE && type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
            throw new Answer(400, field("cell", "wrong type"));
        }
        return field("cell", normalCell(phoneNumbers.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)));
    }

    /** Cells are kept as international digits without "+", the form validateCell answers. */
    static String normalCell(String cell) {
        return cell == null ? "" : cell.replaceAll("[^0-9]", "");
    }

    private JsonElement createUser(JsonObject body) throws Answer {
        String cell = normalCell(string(body, "cell"));
        if (cell.isEmpty()) {
            throw new Answer(400, field("cell", "missing"));
        }
        if (findByCell(cell) != null) {
            throw new Answer(400, field("cell", "already registered"));
        }
        User user = addUser(cell);
        user.countryCode = string(body, "countryCode");
        return userJson(user);
    }

    public synchronized User addUser(String cell) {
        User user = new User();
        user.id = nextId++;
        user.cell = normalCell(cell);
        users.put(user.id, user);
        return user;
    }

    private User findByCell(String cell) {
        String normal = normalCell(cell);
        for (User user : users.values()) {
            if (user.cell.equals(normal)) {
                return user;
            }
        }
        return null;
    }

    private User userByCell(String cell) throws Answer {
        User user = findByCell(cell);
        if (user == null) {
            throw new Answer(404, error("no user with cell " + cell));
        }
        return user;
    }

    private JsonElement generatePasscode(String cell) throws Answer {
        User user = userByCell(cell);
        user.passcode = String.format("%06d", random.nextInt(1_000_000));
        user.passcodeExpiration = OffsetDateTime.now().plusMinutes(PASSCODE_MINUTES);
        System.out.println("SMS to +" + user.cell + ": Your Linki passcode is " + user.passcode);
        return field("expiration", DATE_FORMAT.format(user.passcodeExpiration));
    }

    /** The passcode in the last SMS sent to this cell, until it is used. */
    public synchronized String lastPasscodeSentTo(String cell) {
        User user = findByCell(cell);
        return user == null ? null : user.passcode;
    }

    private JsonElement swapPasscode(String cell, String passcode) throws Answer {
        User user = userByCell(cell);
        if (user.passcode == null || !user.passcode.equals(passcode)
                || user.passcodeExpiration.isBefore(OffsetDateTime.now())) {
            throw new Answer(400, field("oneTimePassword", "wrong or expired"));
        }
        user.passcode = null;
        user.token = UUID.randomUUID().toString();
        return field("token", user.token);
    }

    private User authenticate(HttpExchange exchange) throws Answer {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            User user = findByCell(credentials[0]);
            if (user != null && user.token != null && credentials.length == 2 && user.token.equals(credentials[1])) {
                return user;
            }
        }
        throw new Answer(401, error("unauthorized"));
    }

    /** A user is confirmed once the profile has a first name, a last name and an e-mail. */
    public static boolean confirmed(User user) {
        return !isEmpty(user.firstName) && !isEmpty(user.lastName) && !isEmpty(user.email);
    }

    private JsonElement patchUser(User caller, User user, JsonObject body) throws Answer {
        if (caller != user) {
            throw new Answer(403, error("not your profile"));
        }
        if (body.has("firstName")) user.firstName = string(body, "firstName");
        if (body.has("lastName")) user.lastName = string(body, "lastName");
        if (body.has("email")) user.email = string(body, "email");
        if (body.has("androidDeviceToken")) user.androidDeviceToken = string(body, "androidDeviceToken");
        return userJson(user);
    }

    public static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("cell", user.cell);
        json.addProperty("firstName", user.firstName);
        json.addProperty("lastName", user.lastName);
        json.addProperty("email", user.email);
        json.addProperty("confirmed", confirmed(user));
        return json;
    }

    // endregion

    // region Meetings

    private JsonElement meetingsOf(User caller, User user, boolean owned) throws Answer {
        if (caller != user) {
            throw new Answer(403, error("not your meetings"));
        }
        JsonArray array = new JsonArray();
        for (Meeting meeting : meetings.values()) {
            if ((owned ? meeting.owner : meeting.invitee) == user) {
                array.add(meetingJson(meeting));
            }
        }
        return array;
    }

    private Meeting createMeeting(User caller, JsonObject body) throws Answer {
        if (body.get("owner").getAsInt() != caller.id) {
            throw new Answer(403, error("meetings are created by their owner"));
        }
        User invitee = users.get(body.get("invitee").getAsInt());
        if (invitee == null || invitee == caller) {
            throw new Answer(400, field("invitee", "unknown"));
        }
        Meeting meeting = new Meeting();
        meeting.owner = caller;
        meeting.invitee = invitee;
        meeting.address = string(body, "address");
        meeting.latitude = body.get("latitude").getAsBigDecimal();
        meeting.longitude = body.get("longitude").getAsBigDecimal();
        meeting.message = string(body, "message");
        meeting.dateTime = date(body, "dateTime");
        meeting.timeZone = string(body, "timeZone");
        meeting.reminderDateTime = isEmpty(string(body, "reminderDateTime")) ? null : date(body, "reminderDateTime");
        if (meeting.dateTime == null || isEmpty(meeting.address)) {
            throw new Answer(400, error("dateTime and address are needed"));
        }
        return addMeeting(meeting);
    }

    public synchronized Meeting addMeeting(Meeting meeting) {
        meeting.id = nextId++;
        meetings.put(meeting.id, meeting);
        return meeting;
    }

    private Meeting participant(User caller, Meeting meeting) throws Answer {
        if (meeting.owner != caller && meeting.invitee != caller) {
            throw new Answer(403, error("not your meeting"));
        }
        return meeting;
    }

    private JsonElement patchMeeting(Meeting meeting, JsonObject body) throws Answer {
        String state = string(body, "state");
        if (!STATES.contains(state)) {
            throw new Answer(400, field("state", "unknown state " + state));
        }
        meeting.state = state;
        return meetingJson(meeting);
    }

    private JsonElement deleteMeeting(User caller, Meeting meeting) throws Answer {
        if (meeting.owner != caller) {
            throw new Answer(403, error("only the owner deletes a meeting"));
        }
        meetings.remove(meeting.id);
        locations.removeIf(location -> location.meeting == meeting);
        return meetingJson(meeting);
    }

    public static JsonObject meetingJson(Meeting meeting) {
        JsonObject json = new JsonObject();
        json.addProperty("id", meeting.id);
        json.addProperty("state", stateNow(meeting));
        json.add("owner", userJson(meeting.owner));
        json.add("invitee", userJson(meeting.invitee));
        json.addProperty("address", meeting.address);
        json.addProperty("latitude", meeting.latitude);
        json.addProperty("longitude", meeting.longitude);
        json.addProperty("message", meeting.message);
        json.addProperty("dateTime", DATE_FORMAT.format(meeting.dateTime));
        json.addProperty("timeZone", meeting.timeZone);
        json.addProperty("reminderDateTime", meeting.reminderDateTime == null ? null : DATE_FORMAT.format(meeting.reminderDateTime));
        return json;
    }

    /**
     * An hour past its time, a meeting still Invited becomes Ignored, and one still Accepted or
     * Tracking becomes Missed.
     */
    static String stateNow(Meeting meeting) {
        if (meeting.dateTime.plusHours(MISSED_AFTER_HOURS).isBefore(OffsetDateTime.now())) {
            if (meeting.state.equals("Invited")) {
                meeting.state = "Ignored";
            } else if (meeting.state.equals("Accepted") || meeting.state.equals("Tracking")) {
                meeting.state = "Missed";
            }
        }
        return meeting.state;
    }

    // endregion

    // region Locations

    private JsonElement createLocation(User caller, JsonObject body) throws Answer {
        Meeting meeting = find(meetings, body.get("meeting").getAsInt());
        if (meeting.invitee != caller) {
            throw new Answer(403, error("only the invitee shares a location"));
        }
        Location location = new Location();
        location.id = nextId++;
        location.meeting = meeting;
        location.latitude = body.get("latitude").getAsBigDecimal();
        location.longitude = body.get("longitude").getAsBigDecimal();
        location.dateTime = date(body, "dateTime");
        locations.add(location);
        return locationJson(location);
    }

    private JsonElement locationsOf(Meeting meeting) {
        JsonArray array = new JsonArray();
        for (Location location : locations) {
            if (location.meeting == meeting) {
                array.add(locationJson(location));
            }
        }
        return array;
    }

    private Location latestOf(Meeting meeting) {
        Location latest = null;
        for (Location location : locations) {
            if (location.meeting == meeting && (latest == null || !location.dateTime.isBefore(latest.dateTime))) {
                latest = location;
            }
        }
        return latest;
    }

    private JsonElement latest(User caller, String meetingId) throws Answer {
        Location latest = latestOf(participant(caller, find(meetings, Integer.parseInt(meetingId))));
        if (latest == null) {
            throw new Answer(404, error("no location yet"));
        }
        return locationJson(latest);
    }

    private JsonElement latestMultiple(User caller, String meetingIds) {
        JsonObject json = new JsonObject();
        for (String meetingId : meetingIds.split(",")) {
            Meeting meeting = meetings.get(Integer.parseInt(meetingId.trim()));
            Location latest = meeting != null && (meeting.owner == caller || meeting.invitee == caller) ? latestOf(meeting) : null;
            json.add(meetingId.trim(), latest == null ? JsonNull.INSTANCE : locationJson(latest));
        }
        return json;
    }

    static JsonObject locationJson(Location location) {
        JsonObject json = new JsonObject();
        json.addProperty("id", location.id);
        json.addProperty("latitude", location.latitude);
        json.addProperty("longitude", location.longitude);
        json.addProperty("dateTime", DATE_FORMAT.format(location.dateTime));
        return json;
    }

    // endregion

    // region Helpers

    private static <T> T find(Map<Integer, T> map, int id) throws Answer {
        T found = map.get(id);
        if (found == null) {
            throw new Answer(404, error("not found: " + id));
        }
        return found;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException, Answer {
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!json.isJsonObject()) {
                throw new Answer(400, error("a JSON object is needed"));
            }
            return json.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new Answer(400, error("bad JSON"));
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String string(JsonObject body, String name) {
        JsonElement element = body.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static OffsetDateTime date(JsonObject body, String name) {
        String text = string(body, name);
        return text == null ? null : OffsetDateTime.parse(text, DATE_FORMAT);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JsonObject field(String name, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(name, value);
        return json;
    }

    private static JsonObject error(String message) {
        return field("error", message);
    }

    // endregion
}
