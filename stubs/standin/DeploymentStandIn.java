package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Stand-in: the deployment service (https://deployment.example/Deployments.svc, SOAP 1.1).
 * GetDeploymentByCode reads the code from the request body and answers the deployment's name,
 * version and web-service base address. An unknown code fails in the service; the fault carries
 * the exception detail (message, stack trace, type), as a service that includes exception
 * details in its faults sends it.
 */
public final class DeploymentStandIn {

    public static final String HOST = "deployment.example";
    public static final String PATH = "/Deployments.svc";
    private static final String ACTION = "http://tempuri.org/IDeployments/GetDeploymentByCode";

    /** code: name, version, web-service base address */
    private static final Map<Integer, String[]> DEPLOYMENTS = new LinkedHashMap<>();

    static {
        DEPLOYMENTS.put(1234, new String[]{"Demo deployment", "1.0", "https://" + UploadStandIn.HOST + "/"});
        DEPLOYMENTS.put(5678, new String[]{"Clinic trial", "1.0", "https://" + UploadStandIn.HOST + "/"});
    }

    private DeploymentStandIn() {
    }

    public static void start() throws IOException {
        StandIns.serve(HOST, DeploymentStandIn::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            StandIns.respond(exchange, 404, "text/plain", "not found");
            return;
        }
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        Soap.Message request = Soap.read(StandIns.body(exchange));
        if (request == null || action == null || !ACTION.equals(action.replace("\"", ""))) {
            fault(exchange, "a:ActionNotSupported", "The message with Action '" + action + "' cannot be processed at the receiver.", null);
            return;
        }
        String codeText = request.text("code");
        try {
            int code = Integer.parseInt(codeText == null ? "" : codeText.trim());
            String[] deployment = find(code);
            StandIns.respond(exchange, 200, "text/xml; charset=utf-8", Soap.envelope11(
                    "<GetDeploymentByCodeResponse xmlns=\"http://tempuri.org/\">"
                            + "<GetDeploymentByCodeResult xmlns:a=\"http://schemas.datacontract.org/2004/07/Deployments\""
                            + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
                            + "<a:Code>" + code + "</a:Code>"
                            + "<a:Name>" + Soap.escape(deployment[0]) + "</a:Name>"
                            + "<a:Version>" + Soap.escape(deployment[1]) + "</a:Version>"
                            + "<a:WebServiceBaseUrl>" + Soap.escape(deployment[2]) + "</a:WebServiceBaseUrl>"
                            + "</GetDeploymentByCodeResult></GetDeploymentByCodeResponse>"));
        } catch (RuntimeException e) {
            fault(exchange, "a:InternalServiceFault", e.getMessage(), e);
        }
    }

    private static String[] find(int code) {
        String[] deployment = DEPLOYMENTS.get(code);
        if (deployment == null) throw new NoSuchElementException("No deployment has the code " + code);
        return deployment;
    }

    private static void fault(HttpExchange exchange, String code, String message, Exception e) throws IOException {
        String detail = "";
        if (e != null) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            detail = "<detail><ExceptionDetail xmlns=\"http://schemas.datacontract.org/2004/07/System.ServiceModel\""
                    + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "<HelpLink i:nil=\"true\"/><InnerException i:nil=\"true\"/>"
                    + "<Message>" + Soap.escape(message) + "</Message>"
                    + "<StackTrace>" + Soap.escape(trace.toString()) + "</StackTrace>"
                    + "<Type>" + e.getClass().getName() + "</Type></ExceptionDetail></detail>";
        }
        StandIns.respond(exchange, 500, "text/xml; charset=utf-8", Soap.envelope11(
                "<s:Fault><faultcode xmlns:a=\"http://schemas.microsoft.com/net/2005/12/windowscommunicationfoundation/dispatcher\">"
                        + code + "</faultcode><faultstring xml:lang=\"en-US\">" + Soap.escape(message) + "</faultstring>"
                        + detail + "</s:Fault>"));
    }
}
