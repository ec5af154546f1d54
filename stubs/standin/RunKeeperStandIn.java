/*
 * Keeps one shared account in static maps guarded by the class lock. Start seeds three activities
 * only while nothing has been added or deleted. Each authorization code works once and is tied to
 * its redirect URI, and a bearer token stays valid until it is de-authorized. Activity pages and
 * the change log are written as JSON by hand from this store, filtered by start and modification
 * times read as UTC.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in: RunKeeper's sign-in (https://runkeeper.com/apps/authorize, /apps/token,
 * /apps/de-authorize) and its Health Graph API (api.runkeeper.com: /user, /fitnessActivities,
 * /fitnessActivities/{id}, /changeLog). The sign-in page signs the user in at once and redirects to
 * the app's redirect URI with a code; the token endpoint trades the code for a bearer token, which
 * every API call must carry. Its activities are a small in-memory store.
 */
public final class RunKeeperStandIn {

    public static final String HOST = "runkeeper.com";
    public static final String API_HOST = "api.runkeeper.com";

    private static final class Activity {
        final int id;
        final String type;
        final long startMillis;
        final int durationSecs;
        final double distanceMeters;
        final String notes;
        final long modifiedMillis;

        Activity(int id, String type, long startMillis, int durationSecs, double distanceMeters, String notes) {
            this.id = id;
            this.type = type;
            this.startMillis = startMillis;
            this.durationSecs = durationSecs;
            this.distanceMeters = distanceMeters;
            this.notes = notes;
            this.modifiedMillis = System.currentTimeMillis();
        }

        String uri() {
            return "/fitnessActivities/" + id;
        }
    }

    private static final Map<Integer, Activity> ACTIVITIES = new LinkedHashMap<>();
    private static final Map<String, Long> DELETED = new LinkedHashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static final List<String> TOKENS = new ArrayList<>();
    private static int sNextId = 1001;

    private RunKeeperStandIn() {
    }

    public static void start() throws IOException {
        synchronized (RunKeeperStandIn.class) {
            if (ACTIVITIES.isEmpty() && DELETED.isEmpty()) {
                long day = 24L * 3600 * 1000;
                long now = System.currentTimeMillis();
                addActivity("Running", now - 3 * day, 1800, 5200, "Easy run");
                addActivity("Cycling", now - 2 * day, 3600, 21000, "");
                addActivity("Walking", now - day, 2700, 3100, "");
            }
        }
        StandIns.serve(HOST, RunKeeperStandIn::handleSignIn);
        StandIns.serve("www." + HOST, RunKeeperStandIn::handleSignIn);
        StandIns.serve(API_HOST, RunKeeperStandIn::handleApi);
    }

    /** Adds an activity to the user's account and returns its id. */
    public static synchronized int addActivity(String type, long startMillis, int durationSecs, double distanceMeters, String notes) {
        Activity a = new Activity(sNextId++, type, startMillis, durationSecs, distanceMeters, notes);
        ACTIVITIES.put(a.id, a);
        return a.id;
    }

    /** Deletes an activity from the user's account; the change log reports it. */
    public static synchronized void deleteActivity(int id) {
        Activity a = ACTIVITIES.remove(id);
        if (a != null)
            DELETED.put(a.uri(), System.currentTimeMillis());
    }

    private static void handleSignIn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandIns.params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/apps/authorize")) {
            String redirect = query.get("redirect_uri");
            if (redirect == null || !"code".equals(query.get("response_type")) || query.get("client_id") == null) {
                StandIns.respond(exchange, 400, "text/plain", "invalid authorization request");
                return;
            }
            String code = UUID.randomUUID().toString();
            synchronized (RunKeeperStandIn.class) {
                CODES.put(code, redirect);
            }
            String location = redirect + "?code=" + code
                    + (query.get("state") != null ? "&state=" + query.get("state") : "");
            exchange.getResponseHeaders().set("Location", location);
            StandIns.respond(exchange, 302, "text/plain", "");
        } else if (path.equals("/apps/token") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = StandIns.params(StandIns.body(exchange));
            String redirect;
            synchronized (RunKeeperStandIn.class) {
                redirect = CODES.remove(String.valueOf(form.get("code")));
            }
            // Only grant_type, the code and its redirect URI are checked here; any client_id or
            // client_secret in the form is ignored. RunKeeper's token endpoint, by contrast,
            // requires the app's client credentials.
            if (!"authorization_code".equals(form.get("grant_type")) || redirect == null
                    || !redirect.equals(form.get("redirect_uri"))) {
                StandIns.respond(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (RunKeeperStandIn.class) {
                TOKENS.add(token);
            }
            StandIns.respond(exchange, 200, "application/json",
                    "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
        } else if (path.equals("/apps/de-authorize") && "POST".equals(exchange.getRequestMethod())) {
            String token = StandIns.params(StandIns.body(exchange)).get("access_token");
            synchronized (RunKeeperStandIn.class) {
                TOKENS.remove(token);
            }
            StandIns.respond(exchange, 204, "text/plain", "");
        } else {
            StandIns.respond(exchange, 404, "text/plain", "not found");
        }
    }

    private static void handleApi(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (RunKeeperStandIn.class) {
            if (auth == null || !auth.startsWith("Bearer ") || !TOKENS.contains(auth.substring(7))) {
                StandIns.respond(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandIns.params(exchange.getRequestURI().getRawQuery());
        String json;
        synchronized (RunKeeperStandIn.class) {
            if (path.equals("/user")) {
                // The user ID is fixed at 4711 for every token, whereas RunKeeper answers with the
                // signed-in user's own ID.
                json = "{\"userID\":4711,\"fitness_activities\":\"/fitnessActivities\",\"change_log\":\"/changeLog\"}";
            } else if (path.equals("/fitnessActivities")) {
                json = activityPage(query);
            } else if (path.startsWith("/fitnessActivities/")) {
                Activity a = ACTIVITIES.get(parseInt(path.substring(path.lastIndexOf('/') + 1), -1));
                if (a == null) {
                    StandIns.respond(exchange, 404, "application/json", "{\"error\":\"not found\"}");
                    return;
                }
                json = item(a, true);
            } else if (path.equals("/changeLog")) {
                json = changeLog(query);
            } else {
                StandIns.respond(exchange, 404, "application/json", "{\"error\":\"not found\"}");
                return;
            }
        }
        StandIns.respond(exchange, 200, "application/json", json);
    }

    private static String activityPage(Map<String, String> query) {
        long from = parseDate(query.get("noEarlierThan"), "yyyy-MM-dd");
        int pageSize = Math.max(1, parseInt(query.get("pageSize"), 25));
        int page = Math.max(0, parseInt(query.get("page"), 0));
        List<Activity> matching = new ArrayList<>();
        for (Activity a : ACTIVITIES.values())
            if (a.startMillis >= from)
                matching.add(a);
        StringBuilder sb = new StringBuilder("{\"size\":").append(matching.size()).append(",\"items\":[");
        for (int i = page * pageSize; i < Math.min(matching.size(), (page + 1) * pageSize); i++)
            sb.append(i > page * pageSize ? "," : "").append(item(matching.get(i), false));
        sb.append(']');
        if ((page + 1) * pageSize < matching.size()) {
            sb.append(",\"next\":\"/fitnessActivities?page=").append(page + 1).append("&pageSize=").append(pageSize);
            if (query.get("noEarlierThan") != null)
                sb.append("&noEarlierThan=").append(query.get("noEarlierThan"));
            sb.append('"');
        }
        return sb.append('}').toString();
    }

    private static String changeLog(Map<String, String> query) {
        long modifiedFrom = parseDate(query.get("modifiedNoEarlierThan"), "yyyy-MM-dd'T'HH:mm:ss");
        long from = parseDate(query.get("noEarlierThan"), "yyyy-MM-dd");
        StringBuilder sb = new StringBuilder("{\"fitness_activities\":{\"modified\":[");
        String sep = "";
        for (Activity a : ACTIVITIES.values()) {
            if (a.modifiedMillis >= modifiedFrom && a.startMillis >= from) {
                sb.append(sep).append(item(a, false));
                sep = ",";
            }
        }
        sb.append("],\"deleted\":[");
        sep = "";
        for (Map.Entry<String, Long> d : DELETED.entrySet()) {
            if (d.getValue() >= modifiedFrom) {
                sb.append(sep).append('"').append(d.getKey()).append('"');
                sep = ",";
            }
        }
        return sb.append("]}}").toString();
    }

    private static String item(Activity a, boolean summary) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("{\"type\":\"").append(a.type)
                .append("\",\"start_time\":\"").append(format.format(a.startMillis))
                .append("\",\"duration\":").append(a.durationSecs)
                .append(",\"total_distance\":").append(a.distanceMeters)
                .append(",\"uri\":\"").append(a.uri()).append('"');
        if (summary)
            sb.append(",\"notes\":\"").append(a.notes.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return sb.append('}').toString();
    }

    private static long parseDate(String value, String pattern) {
        if (value == null)
            return 0;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

}
