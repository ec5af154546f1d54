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
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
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
    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer https;
    private static HttpServer http;

    private StandIns() {
    }

    /** Serves host (a name of target/hosts) with handler, starting the front on first use. */
    public static synchronized void serve(String host, HttpHandler handler) throws IOException {
        HANDLERS.put(host, handler);
        if (https != null) return;
        InetAddress address = InetAddress.getByName(host);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
                keyStore.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https = start(server);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        http = start(HttpServer.create(new InetSocketAddress(address, 80), 0));
    }

    private static HttpServer start(HttpServer server) {
        server.createContext("/", StandIns::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) host = host.substring(0, host.indexOf(':'));
        HttpHandler handler = host == null ? null : HANDLERS.get(host);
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
