package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in: the share-live provider (https://sharelive-provider.example/CMD/ and the other provider
 * hosts the app names). A GET opens a session, kept by a cookie, and answers its key and viewer
 * URL. Each POST carries the app's answer to the previous command (kept as received data) and is
 * held until the viewer asks for something (a DATA command with a date range) or a while has
 * passed (an empty command, after which the app polls again).
 */
public final class ShareLiveStandIn {

    public static final String[] HOSTS = {
        "sharelive-provider.example", "sharelive-provider.diary.example",
        "fullflow-provider.example", "fullflow-provider.diary.example",
    };

    private static final long HOLD_SECONDS = 10;
    private static final String COOKIE = "DSLSESSION";

    private static final class Session {
        final String key;
        final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        final List<String> received = new ArrayList<>();

        Session(String key) {
            this.key = key;
        }
    }

    private static final Map<String, Session> BY_COOKIE = new ConcurrentHashMap<>();
    private static final Map<String, Session> BY_KEY = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ShareLiveStandIn() {
    }

    public static void start() throws IOException {
        for (String host : HOSTS)
            StandIns.serve(host, ShareLiveStandIn::handle);
    }

    /** The viewer of session key asks for the records between two times (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'). */
    public static void requestData(String key, String dateFrom, String dateTo) {
        BY_KEY.get(key).commands.add("{\"CMD\":\"DATA\",\"PAYLOAD\":{\"DATE_FROM\":\"" + dateFrom
                + "\",\"DATE_TO\":\"" + dateTo + "\"}}");
    }

    /** The answers the app has sent in session key. */
    public static List<String> received(String key) {
        Session session = BY_KEY.get(key);
        synchronized (session) {
            return new ArrayList<>(session.received);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/CMD/")) {
            StandIns.respond(exchange, 404, "text/plain", "not found");
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        if ("GET".equals(exchange.getRequestMethod())) {
            String cookie = Long.toHexString(RANDOM.nextLong());
            Session session = new Session(String.format("%06d", RANDOM.nextInt(1000000)));
            BY_COOKIE.put(cookie, session);
            BY_KEY.put(session.key, session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
            StandIns.respond(exchange, 200, "application/json", "{\"CMD\":\"\",\"PAYLOAD\":{\"DSLKEY\":\"" + session.key
                    + "\",\"DSLVIEWERURL\":\"https://" + host + "/VIEW/" + session.key + "\"}}");
            return;
        }
        Session session = sessionOf(exchange);
        if (session == null) {
            StandIns.respond(exchange, 404, "text/plain", "no such session");
            return;
        }
        String answer = StandIns.body(exchange);
        if (!answer.isEmpty()) {
            synchronized (session) {
                session.received.add(answer);
            }
        }
        String command;
        try {
            command = session.commands.poll(HOLD_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            command = null;
        }
        StandIns.respond(exchange, 200, "application/json", command != null ? command : "{\"CMD\":\"\"}");
    }

    private static Session sessionOf(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null)
            return null;
        for (String header : cookies)
            for (String cookie : header.split(";\\s*"))
                if (cookie.startsWith(COOKIE + "="))
                    return BY_COOKIE.get(cookie.substring(COOKIE.length() + 1));
        return null;
    }
}
