package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the ID server (https://idserver.example/idman), an XML-RPC service that finds a kit by
 * the phone's id or by an activation code and gives the kit's pairing information. Calls must carry
 * basic authentication. Its kits are the small table below.
 */
public final class IdServerStandIn {

    public static final String HOST = "idserver.example";

    /** A kit: its id, the phone it was handed out with, its activation code and pairing info. */
    private static final class Kit {
        final String id;
        final String imei;
        final String activationCode;
        final Map<String, Object> pairing = new LinkedHashMap<>();

        Kit(String id, String imei, String activationCode, boolean bluetooth, String enableProject) {
            this.id = id;
            this.imei = imei;
            this.activationCode = activationCode;
            pairing.put("projectsupport", "support@project.example");
            pairing.put("projecturl", "https://project.example/" + id);
            pairing.put("enablebluetooth", bluetooth);
            pairing.put("address", "00:11:22:33:44:" + id.substring(id.length() - 2));
            pairing.put("servicename", "Polymap " + id);
            pairing.put("servicepin", "12" + id.substring(id.length() - 2));
            pairing.put("datadelivery", true);
            pairing.put("deliveryurl", "https://" + DataServerStandIn.HOST + DataServerStandIn.PATH);
            pairing.put("deliverylogin", id.toLowerCase());
            if (enableProject != null)
                pairing.put("enableproject", enableProject);
        }
    }

    private static final Kit[] KITS = {
        new Kit("KIT0001", "356938035643809", "pair-2040", false, "FI-STAR"),
        new Kit("KIT0002", "490154203237518", "pair-3172", true, null),
    };

    private IdServerStandIn() {
    }

    public static void start() throws IOException {
        StandIns.serve(HOST, IdServerStandIn::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/idman") || !"POST".equals(exchange.getRequestMethod())) {
            StandIns.respond(exchange, 404, "text/plain", "not found");
            return;
        }
        if (XmlRpc.basicAuth(exchange) == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"idman\"");
            StandIns.respond(exchange, 401, "text/plain", "authentication required");
            return;
        }
        XmlRpc.Call call = XmlRpc.read(exchange);
        try {
            XmlRpc.respond(exchange, answer(call.method, call.params));
        } catch (XmlRpc.Fault fault) {
            XmlRpc.fault(exchange, fault);
        }
    }

    private static Object answer(String method, List<Object> params) throws XmlRpc.Fault {
        if (params.size() != 1 || !(params.get(0) instanceof String))
            throw new XmlRpc.Fault(2, method + " takes one string");
        String arg = (String) params.get(0);
        switch (method) {
            case "getKitByIMEI":
                for (Kit kit : KITS)
                    if (kit.imei.equals(arg)) return kit.id;
                return "";
            case "getKitByActivationCode":
                for (Kit kit : KITS)
                    if (kit.activationCode.equals(arg)) return kit.id;
                return "";
            case "getPairingInfo":
                for (Kit kit : KITS)
                    if (kit.id.equals(arg)) return kit.pairing;
                throw new XmlRpc.Fault(3, "No such kit: " + arg);
            default:
                throw new XmlRpc.Fault(1, "No such method: " + method);
        }
    }
}
