package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: the OData administration service of the demo deployments
 * (https://odata.example/AdministrationDataService.svc), which keeps the diary records (Ddbk
 * entities, JSON) of each box. Every call needs basic authentication of an UploadStandIn account
 * and sees only that account's boxes. GET Ddbks answers $filter (eq, ne, gt, ge, lt, le joined by
 * "and", over numbers, 'strings' and DateTimeOffset'...'), $orderby, $skip and $top; POST
 * Ddbks/&lt;ValueType&gt;/&lt;ServerKey&gt; creates a record (a server key already in the box is a
 * conflict); PATCH Ddbks(&lt;id&gt;) changes one. The service sets DdbkId and ServerLastModified.
 */
public final class ODataStandIn {

    public static final String HOST = "odata.example";
    public static final String SERVICE = "/AdministrationDataService.svc";
    private static final String SET = SERVICE + "/Ddbks";
    private static final List<String> VALUE_TYPES = Arrays.asList("BLOODGLUCOSE", "CARBS", "INSULIN",
            "PHYSICALACTIVITY", "CONTINOUSPHYSICALACTIVITY", "STEPS", "CALORIES", "MEDICATION", "WEIGHT",
            "EVENTDURATION", "SYSTOLICBLOODPRESSURE", "DIASTOLICBLOODPRESSURE", "HEARTRATE");
    private static final Pattern KEY_PATH = Pattern.compile(Pattern.quote(SET) + "\\((\\d+)\\)");
    private static final Pattern CLAUSE = Pattern.compile("(\\w+) (eq|ne|gt|ge|lt|le) (.+)");

    private static final Map<Integer, JsonObject> RECORDS = new LinkedHashMap<>();
    private static int nextId = 1;

    private ODataStandIn() {
    }

    public static void start() throws IOException {
        StandIns.serve(HOST, ODataStandIn::handle);
    }

    /** Copies of the records kept for a box, in the order they were created. */
    public static synchronized List<JsonObject> records(long box) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject record : RECORDS.values())
            if (record.get("BoxNumber").getAsLong() == box) list.add(record.deepCopy());
        return list;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        UploadStandIn.Account account = authenticate(exchange);
        if (account == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + HOST + "\"");
            error(exchange, 401, "Authorization has been denied for this request.");
            return;
        }
        List<Long> boxes = account.boxes.get("DDBK");
        Matcher key = KEY_PATH.matcher(path);
        try {
            if ("GET".equals(method) && path.equals(SET)) {
                list(exchange, boxes);
            } else if ("POST".equals(method) && path.startsWith(SET + "/")) {
                create(exchange, boxes, path.substring(SET.length() + 1));
            } else if ("PATCH".equals(method) && key.matches()) {
                update(exchange, boxes, Integer.parseInt(key.group(1)));
            } else {
                error(exchange, 404, "No HTTP resource was found that matches the request URI.");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "The request is invalid: " + e.getMessage());
        }
    }

    private static UploadStandIn.Account authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : UploadStandIn.account(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    private static void list(HttpExchange exchange, List<Long> boxes) throws IOException {
        // Only $filter, $orderby, $skip and $top are read from the query. Other OData query
        // options, such as $select or $expand, are ignored in this stub, whereas an OData service
        // applies them.
        Map<String, String> query = StandIns.params(exchange.getRequestURI().getRawQuery());
        List<JsonObject> found = new ArrayList<>();
        synchronized (ODataStandIn.class) {
            for (JsonObject record : RECORDS.values())
                if (boxes.contains(record.get("BoxNumber").getAsLong()) && matches(record, query.get("$filter")))
                    found.add(record.deepCopy());
        }
        String orderBy = query.get("$orderby");
        if (orderBy != null) {
            // Only one property and an optional direction are read. OData allows a comma-separated
            // list of properties; this stub reads a list such as "A,B" as one property name that
            // no record has, so every key is null and the stable sort leaves the order unchanged.
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<JsonObject> order = Comparator.comparing(r -> comparable(r.get(parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? order.reversed() : order);
        }
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
        JsonArray value = new JsonArray();
        for (int i = skip; i < found.size() && i < (long) skip + top; i++) value.add(found.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("odata.metadata", "https://" + HOST + SERVICE + "/$metadata#Ddbks");
        answer.add("value", value);
        StandIns.respond(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static void create(HttpExchange exchange, List<Long> boxes, String resource) throws IOException {
        String[] parts = resource.split("/", 2);
        JsonObject record = JsonParser.parseString(StandIns.body(exchange)).getAsJsonObject();
        if (parts.length < 2 || parts[1].isEmpty() || !record.has("ValueType")
                || VALUE_TYPES.indexOf(parts[0]) != record.get("ValueType").getAsInt()) {
            error(exchange, 400, "The value type and server key of the address do not fit the record.");
            return;
        }
        long box = record.get("BoxNumber").getAsLong();
        if (!boxes.contains(box)) {
            error(exchange, 403, "The box " + box + " is not assigned to this user.");
            return;
        }
        String serverKey = URLDecoder.decode(parts[1], "UTF-8");
        synchronized (ODataStandIn.class) {
            for (JsonObject other : RECORDS.values()) {
                if (other.get("BoxNumber").getAsLong() == box && serverKey.equals(other.get("ServerKey").getAsString())) {
                    error(exchange, 409, "A record with the server key " + serverKey + " already exists.");
                    return;
                }
            }
            record.addProperty("DdbkId", nextId);
            record.addProperty("ServerKey", serverKey);
            record.addProperty("ServerLastModified", OffsetDateTime.now(ZoneOffset.UTC).toString());
            RECORDS.put(nextId++, record);
        }
        exchange.getResponseHeaders().set("Location", "https://" + HOST + SET + "(" + record.get("DdbkId") + ")");
        StandIns.respond(exchange, 201, "application/json; charset=utf-8", record.toString());
    }

    private static void update(HttpExchange exchange, List<Long> boxes, int id) throws IOException {
        JsonObject changes = JsonParser.parseString(StandIns.body(exchange)).getAsJsonObject();
        synchronized (ODataStandIn.class) {
            JsonObject record = RECORDS.get(id);
            if (record == null || !boxes.contains(record.get("BoxNumber").getAsLong())) {
                error(exchange, 404, "No record has the id " + id + ".");
                return;
            }
            for (Map.Entry<String, JsonElement> change : changes.entrySet())
                if (!change.getKey().equals("DdbkId") && !change.getKey().equals("ServerLastModified"))
                    record.add(change.getKey(), change.getValue());
            record.addProperty("ServerLastModified", OffsetDateTime.now(ZoneOffset.UTC).toString());
        }
        StandIns.respond(exchange, 204, "application/json", "");
    }

    /** Whether the record passes every "and"-joined comparison of the filter. */
    private static boolean matches(JsonObject record, String filter) {
        if (filter == null || filter.trim().isEmpty()) return true;
        // Only comparisons joined by "and" are evaluated. OData filters also allow or, not,
        // arithmetic and functions; this stub cannot read them, so such a filter either fails with
        // status 400 or is misread as one comparison whose literal swallows the rest of the
        // clause.
        for (String clause : splitAnd(filter)) {
            clause = clause.trim();
            while (clause.startsWith("(") && clause.endsWith(")")) clause = clause.substring(1, clause.length() - 1).trim();
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) throw new IllegalArgumentException("cannot read the filter clause " + clause);
            Comparable<Object> left = comparable(record.get(m.group(1)));
            Object right = literal(m.group(3).trim());
            int c = left == null ? -1 : left.compareTo(right);
            boolean ok;
            switch (m.group(2)) {
                case "eq": ok = left != null && c == 0; break;
                case "ne": ok = left == null || c != 0; break;
                case "gt": ok = left != null && c > 0; break;
                case "ge": ok = left != null && c >= 0; break;
                case "lt": ok = left != null && c < 0; break;
                default: ok = left != null && c <= 0; break;
            }
            if (!ok) return false;
        }
        return true;
    }

    /** Splits at " and " outside quoted literals. */
    private static List<String> splitAnd(String filter) {
        List<String> clauses = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < filter.length(); i++) {
            if (filter.charAt(i) == '\'') quoted = !quoted;
            else if (!quoted && filter.regionMatches(true, i, " and ", 0, 5)) {
                clauses.add(filter.substring(start, i));
                start = i + 5;
                i += 4;
            }
        }
        clauses.add(filter.substring(start));
        return clauses;
    }

    private static Object literal(String text) {
        if (text.startsWith("DateTimeOffset'") && text.endsWith("'"))
            return OffsetDateTime.parse(text.substring(15, text.length() - 1)).toInstant();
        if (text.startsWith("'") && text.endsWith("'"))
            return text.substring(1, text.length() - 1).replace("''", "'");
        return new BigDecimal(text);
    }

    /** A record value as Instant (dates), BigDecimal (numbers) or String; null when absent. */
    @SuppressWarnings("unchecked")
    private static Comparable<Object> comparable(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        String text = value.getAsString();
        if (value.getAsJsonPrimitive().isNumber()) return (Comparable<Object>) (Comparable<?>) new BigDecimal(text);
        try {
            return (Comparable<Object>) (Comparable<?>) OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return (Comparable<Object>) (Comparable<?>) new BigDecimal(text);
            } catch (NumberFormatException notNumber) {
                return (Comparable<Object>) (Comparable<?>) text;
            }
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject text = new JsonObject();
        text.addProperty("lang", "en-US");
        text.addProperty("value", message);
        JsonObject error = new JsonObject();
        error.addProperty("code", "");
        error.add("message", text);
        JsonObject answer = new JsonObject();
        answer.add("odata.error", error);
        StandIns.respond(exchange, status, "application/json; charset=utf-8", answer.toString());
    }
}
