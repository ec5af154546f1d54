package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the data server that kits deliver to (https://data.example/xmlrpc, the delivery URL the
 * ID server hands out), an XML-RPC service. sendPasswordRequest gives a token for an account and
 * getPassword trades the token for the account's password; ping and storeObservations need basic
 * authentication with that password (else HTTP 401). storeObservations keeps the observations by
 * their key and answers the keys, or FAILED when an item lacks type or key (ZopeError) or the
 * account's delivery is off (ERROR_DATA_DISABLED).
 */
public final class DataServerStandIn {

    public static final String HOST = "data.example";
    public static final String PATH = "/xmlrpc";

    private static final class Account {
        final String password;
        final boolean delivery;
        String pendingToken;
        final Map<String, Map<String, Object>> observations = new LinkedHashMap<>();

        Account(String password, boolean delivery) {
            this.password = password;
            this.delivery = delivery;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        ACCOUNTS.put("kit0001", new Account("pw-kit0001-7Q", true));
        ACCOUNTS.put("kit0002", new Account("pw-kit0002-3Z", false));
    }

    private DataServerStandIn() {
    }

    public static void start() throws IOException {
        StandIns.serve(HOST, DataServerStandIn::handle);
    }

    /** The observations stored for an account, in the order first received. */
    public static synchronized List<Map<String, Object>> observations(String login) {
        return new ArrayList<>(ACCOUNTS.get(login).observations.values());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(PATH) || !"POST".equals(exchange.getRequestMethod())) {
            StandIns.respond(exchange, 404, "text/plain", "not found");
            return;
        }
        XmlRpc.Call call = XmlRpc.read(exchange);
        Account account = null;
        if (call.method.equals("ping") || call.method.equals("storeObservations")) {
            String[] auth = XmlRpc.basicAuth(exchange);
            account = auth == null ? null : ACCOUNTS.get(auth[0]);
            if (account == null || !account.password.equals(auth[1])) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"data\"");
                StandIns.respond(exchange, 401, "text/plain", "unauthorized");
                return;
            }
        }
        try {
            XmlRpc.respond(exchange, answer(call, account));
        } catch (XmlRpc.Fault fault) {
            XmlRpc.fault(exchange, fault);
        }
    }

    private static synchronized Object answer(XmlRpc.Call call, Account account) throws XmlRpc.Fault {
        List<Object> p = call.params;
        switch (call.method) {
            case "ping":
                return "pong";
            case "sendPasswordRequest": {
                Account requester = ACCOUNTS.get(String.valueOf(p.get(0)));
                if (requester == null)
                    throw new XmlRpc.Fault(10, "Unknown login");
                requester.pendingToken = String.format("%06d", RANDOM.nextInt(1000000));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("Token", requester.pendingToken);
                return answer;
            }
            case "getPassword": {
                Account requester = ACCOUNTS.get(String.valueOf(p.get(0)));
                if (requester == null || requester.pendingToken == null || !requester.pendingToken.equals(p.get(1)))
                    throw new XmlRpc.Fault(11, "Invalid token");
                requester.pendingToken = null;
                return requester.password;
            }
            case "storeObservations":
                return store(account, p.isEmpty() ? null : p.get(0));
            default:
                throw new XmlRpc.Fault(1, "No such method: " + call.method);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object store(Account account, Object items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!account.delivery) {
            answer.put("status", "FAILED");
            answer.put("reason", "ERROR_DATA_DISABLED");
            answer.put("description", "Data delivery is disabled for this kit");
            return answer;
        }
        List<Object> keys = new ArrayList<>();
        for (Object item : items instanceof List ? (List<Object>) items : new ArrayList<>()) {
            Map<String, Object> observation = item instanceof Map ? (Map<String, Object>) item : null;
            if (observation == null || !(observation.get("key") instanceof String) || !(observation.get("type") instanceof String)) {
                answer.put("status", "FAILED");
                answer.put("reason", "ZopeError");
                answer.put("description", "Observation without type or key: " + item);
                return answer;
            }
            keys.add(observation.get("key"));
        }
        for (Object item : (List<Object>) items) {
            Map<String, Object> observation = (Map<String, Object>) item;
            account.observations.put((String) observation.get("key"), observation);
        }
        answer.put("status", "OK");
        answer.put("keys", keys);
        return answer;
    }
}
