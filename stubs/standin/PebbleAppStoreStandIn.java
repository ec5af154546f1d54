package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in: the Pebble developer portal's application API (https://dev-portal.getpebble.com/api/
 * applications/{id}), which tells the latest published version of a watch app. Its applications
 * are the small table below, keyed by the id the app asks for.
 */
public final class PebbleAppStoreStandIn {

    public static final String HOST = "dev-portal.getpebble.com";
    private static final String PATH = "/api/applications/";

    private static final Map<String, String[]> APPS = new LinkedHashMap<>();

    static {
        APPS.put("YOUR_PEBBLE_APP_ID", new String[] {"Diabetes Diary", "2.4"});
    }

    private PebbleAppStoreStandIn() {
    }

    public static void start() throws IOException {
        StandIns.serve(HOST, PebbleAppStoreStandIn::handle);
    }

    /** Publishes a new version of a watch app. */
    public static synchronized void publish(String id, String title, String version) {
        APPS.put(id, new String[] {title, version});
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] app;
        synchronized (PebbleAppStoreStandIn.class) {
            app = path.startsWith(PATH) ? APPS.get(path.substring(PATH.length())) : null;
        }
        if (app == null || !"GET".equals(exchange.getRequestMethod())) {
            StandIns.respond(exchange, 404, "application/json", "{\"errors\":[\"not found\"]}");
            return;
        }
        StandIns.respond(exchange, 200, "application/json", "{\"applications\":[{\"id\":\""
                + path.substring(PATH.length()) + "\",\"title\":\"" + app[0] + "\",\"version\":\"" + app[1] + "\"}]}");
    }
}
