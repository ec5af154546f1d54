package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: the front of the stand-in servers on this machine. The hosts that the app names are
 * mapped to a loopback address by the hosts file that the build writes (target/hosts, read through
 * -Djdk.net.hosts.file); this front listens there on port 443 (HTTPS, with the certificate the
 * build makes in target/standin.p12) and port 80, and hands each request to the stand-in that
 * serves its Host.
 */
public final class StandIns {
    /**
     * The front and its host table are kept once per JVM (in the system properties), since each
     * Robolectric sandbox loads its own copy of this class and the ports can be bound only once.
     */
    private static final String HANDLERS_KEY = "standin.handlers";

    private StandIns() {
    }

    /** Serves host (a name of target/hosts) with handler, starting the front on first use. */
    @SuppressWarnings("unchecked")
    public static void serve(String host, HttpHandler handler) throws IOException {
        synchronized (System.getProperties()) {
            Map<String, HttpHandler> handlers = (Map<String, HttpHandler>) System.getProperties().get(HANDLERS_KEY);
            if (handlers == null) {
                handlers = new ConcurrentHashMap<>();
                startFront(InetAddress.getByName(host), handlers);
                System.getProperties().put(HANDLERS_KEY, handlers);
            }
            handlers.put(host, handler);
        }
    }

    private static void startFront(InetAddress address, Map<String, HttpHandler> handlers) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
                keyStore.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            initTls(ssl);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            start(server, handlers);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        start(HttpServer.create(new InetSocketAddress(address, 80), 0), handlers);
    }

    /**
     * The JDK's TLS classes set up their key-exchange groups once per JVM, through the first "EC"
     * provider; Robolectric puts Conscrypt first, which can't take them. So they are set up here
     * with Conscrypt put aside for that moment.
     */
    private static void initTls(SSLContext ssl) {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
    }

    private static void start(HttpServer server, Map<String, HttpHandler> handlers) {
        server.createContext("/", exchange -> dispatch(exchange, handlers));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void dispatch(HttpExchange exchange, Map<String, HttpHandler> handlers) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
        HttpHandler handler = host == null ? null : handlers.get(host);
        try {
            if (handler == null) respond(exchange, 404, "text/plain", "no stand-in for " + host);
            else handler.handle(exchange);
        } finally {
            exchange.close();
        }
    }

    /** Reads the request body as UTF-8 text. */
    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Reads a query string or form body ("a=1&b=x%20y") into its decoded names and values. */
    public static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Sends a whole response. */
    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
