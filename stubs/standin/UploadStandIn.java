/*
 * Handles each POST to PATH by parsing its SOAP body with Soap.read and checking, in this order,
 * the WS-Addressing To, the UsernameToken against ACCOUNTS through account, and that the Action
 * after the IUpload namespace names both a supported operation and the body's first element. The
 * first failed check answers its fault, so a body that is not XML or names a wrong To gets
 * DestinationUnreachable before the password is looked at. For example, carla asking for box type
 * DDBK gets 100002 and 100003, bjorn gets an empty result, and a type no account holds also gives
 * an empty result rather than a fault.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the upload service of the demo deployments (https://services.upload.example/Upload.svc/android/,
 * SOAP 1.2 with WS-Addressing and a WS-Security UsernameToken). It checks the user name and
 * password of every call (a wrong one gets the InvalidSecurity fault) and answers
 * GetSimpleConfigs (the deployment's key/value configuration, whose DEPCONF_ODATA_URL points at
 * the OData stand-in) and GetAvailableBoxNumbers (the user's boxes of the asked type). The accounts
 * are shared with ODataStandIn.
 */
public final class UploadStandIn {

    public static final String HOST = "services.upload.example";
    public static final String PATH = "/Upload.svc/android/";
    private static final String NAMESPACE = "http://tempuri.org/IUpload/";

    static final class Account {
        final String password;
        final Map<String, List<Long>> boxes = new LinkedHashMap<>();

        Account(String password, List<Long> ddbkBoxes) {
            this.password = password;
            boxes.put("DDBK", ddbkBoxes);
        }
    }

    static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();

    static {
        ACCOUNTS.put("anna", new Account("Diary-anna-1", Collections.singletonList(100001L)));
        ACCOUNTS.put("bjorn", new Account("Diary-bjorn-2", Collections.<Long>emptyList()));
        ACCOUNTS.put("carla", new Account("Diary-carla-3", Arrays.asList(100002L, 100003L)));
    }

    private static final String[][] CONFIGS = {
            {"DEPCONF_ODATA_URL", "https://" + ODataStandIn.HOST + ODataStandIn.SERVICE},
            {"DEPCONF_DEPLOYMENT_NAME", "Demo deployment"},
            {"DEPCONF_DEPLOYMENT_CODE", "1234"},
    };

    private UploadStandIn() {
    }

    public static void start() throws IOException {
        StandIns.serve(HOST, UploadStandIn::handle);
    }

    /** The account with this user name and password, or null. */
    static Account account(String username, String password) {
        Account account = username == null ? null : ACCOUNTS.get(username);
        return account != null && account.password.equals(password) ? account : null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            StandIns.respond(exchange, 404, "text/plain", "not found");
            return;
        }
        Soap.Message request = Soap.read(StandIns.body(exchange));
        String action = request == null ? null : request.text("Action");
        String to = request == null ? null : request.text("To");
        if (to == null || !to.endsWith(HOST + PATH)) {
            fault(exchange, Soap.ADDRESSING, "a:DestinationUnreachable",
                    "The message with To '" + to + "' cannot be processed at the receiver, due to an AddressFilter mismatch at the EndpointDispatcher.");
            return;
        }
        Account account = account(request.text("Username"), request.text("Password"));
        if (account == null) {
            fault(exchange, Soap.SECEXT, "a:InvalidSecurity", "An error occurred when verifying security for the message.");
            return;
        }
        String operation = action != null && action.startsWith(NAMESPACE) ? action.substring(NAMESPACE.length()) : "";
        StringBuilder result = new StringBuilder();
        if (operation.equals("GetSimpleConfigs") && operation.equals(request.operation())) {
            for (String[] config : CONFIGS)
                result.append("<b:KeyValueOfstringstring><b:Key>").append(config[0]).append("</b:Key><b:Value>")
                        .append(Soap.escape(config[1])).append("</b:Value></b:KeyValueOfstringstring>");
        } else if (operation.equals("GetAvailableBoxNumbers") && operation.equals(request.operation())) {
            String type = request.text("BoxTypeCode");
            List<Long> boxes = account.boxes.get(type == null ? "" : type.trim());
            for (Long box : boxes == null ? Collections.<Long>emptyList() : boxes)
                result.append("<b:long>").append(box).append("</b:long>");
        } else {
            fault(exchange, Soap.ADDRESSING, "a:ActionNotSupported",
                    "The message with Action '" + action + "' cannot be processed at the receiver, due to a ContractFilter mismatch at the EndpointDispatcher.");
            return;
        }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        StandIns.respond(exchange, 200, "application/soap+xml; charset=utf-8", Soap.envelope12(
                "<a:Action s:mustUnderstand=\"1\">" + action + "Response</a:Action>"
                        + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + Soap.SECEXT + "\"><u:Timestamp u:Id=\"_0\">"
                        + "<u:Created>" + now.format(DateTimeFormatter.ISO_INSTANT) + "</u:Created>"
                        + "<u:Expires>" + now.plusMinutes(5).format(DateTimeFormatter.ISO_INSTANT) + "</u:Expires>"
                        + "</u:Timestamp></o:Security>",
                "<" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result"
                        + " xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\""
                        + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + result
                        + "</" + operation + "Result></" + operation + "Response>"));
    }

    /** A SOAP 1.2 sender fault whose subcode (in namespace subcodeNamespace) tells the reason. */
    private static void fault(HttpExchange exchange, String subcodeNamespace, String subcode, String reason) throws IOException {
        StandIns.respond(exchange, 500, "application/soap+xml; charset=utf-8", Soap.envelope12(
                "<a:Action s:mustUnderstand=\"1\">http://www.w3.org/2005/08/addressing/soap/fault</a:Action>",
                "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value xmlns:a=\"" + subcodeNamespace + "\">"
                        + subcode + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
                        + Soap.escape(reason) + "</s:Text></s:Reason></s:Fault>"));
    }
}
