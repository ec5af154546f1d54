/*
 * Turns a request body into a Call, whose params come from value() mapping each XML-RPC type to a
 * Java one: a value with no type element is its text, and a boolean is true only for 1. It also
 * turns a result or a Fault into the body that respond and fault send, both with HTTP 200, since
 * XML-RPC carries faults inside a normal response. Any parse failure, including an unknown type or
 * a struct member without a value, leaves read as an IOException.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in: the server side of XML-RPC for the stand-in servers. It reads a methodCall from a
 * request and answers a methodResponse or a fault. Structs are Maps, arrays Lists, dates are UTC.
 */
final class XmlRpc {

    /** A parsed methodCall. */
    static final class Call {
        final String method;
        final List<Object> params;

        Call(String method, List<Object> params) {
            this.method = method;
            this.params = params;
        }
    }

    /** Thrown by a method to answer a fault. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private XmlRpc() {
    }

    /** The user name and password of a basic Authorization header, or null. */
    static String[] basicAuth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    static Call read(HttpExchange exchange) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
            String method = null;
            List<Object> params = new ArrayList<>();
            for (Element part : children(root)) {
                if (part.getTagName().equals("methodName"))
                    method = part.getTextContent().trim();
                else if (part.getTagName().equals("params"))
                    for (Element param : children(part))
                        params.add(value(children(param).get(0)));
            }
            return new Call(method, params);
        } catch (Exception e) {
            throw new IOException("not an XML-RPC call", e);
        }
    }

    static void respond(HttpExchange exchange, Object result) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param>");
        write(xml, result);
        StandIns.respond(exchange, 200, "text/xml", xml.append("</param></params></methodResponse>").toString());
    }

    static void fault(HttpExchange exchange, Fault fault) throws IOException {
        Map<String, Object> struct = new LinkedHashMap<>();
        struct.put("faultCode", fault.code);
        struct.put("faultString", fault.getMessage());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><fault>");
        write(xml, struct);
        StandIns.respond(exchange, 200, "text/xml", xml.append("</fault></methodResponse>").toString());
    }

    private static SimpleDateFormat dates() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        return list;
    }

    private static Object value(Element value) throws Exception {
        List<Element> typed = children(value);
        if (typed.isEmpty())
            return value.getTextContent();
        Element t = typed.get(0);
        String text = t.getTextContent().trim();
        switch (t.getTagName()) {
            case "string": return t.getTextContent();
            case "int": case "i4": return Integer.valueOf(text);
            case "i8": return Long.valueOf(text);
            case "double": return Double.valueOf(text);
            case "boolean": return text.equals("1");
            case "dateTime.iso8601": return dates().parse(text);
            case "base64": return Base64.getDecoder().decode(text);
            case "nil": return null;
            case "struct": {
                Map<String, Object> struct = new LinkedHashMap<>();
                for (Element member : children(t)) {
                    List<Element> parts = children(member);
                    struct.put(parts.get(0).getTextContent(), value(parts.get(1)));
                }
                return struct;
            }
            case "array": {
                List<Object> items = new ArrayList<>();
                for (Element item : children(children(t).get(0)))
                    items.add(value(item));
                return items;
            }
            default: throw new IllegalArgumentException("unknown type " + t.getTagName());
        }
    }

    /**
     * Only null, String, Integer, Boolean, Double, Date, Map and Collection can be written; a Long
     * or byte[], which value() reads from i8 and base64, throws IllegalArgumentException here.
     */
    private static void write(StringBuilder xml, Object v) {
        xml.append("<value>");
        if (v == null) xml.append("<nil/>");
        else if (v instanceof String) xml.append("<string>").append(escape((String) v)).append("</string>");
        else if (v instanceof Integer) xml.append("<i4>").append(v).append("</i4>");
        else if (v instanceof Boolean) xml.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
        else if (v instanceof Double) xml.append("<double>").append(v).append("</double>");
        else if (v instanceof Date) xml.append("<dateTime.iso8601>").append(dates().format((Date) v)).append("</dateTime.iso8601>");
        else if (v instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                xml.append("<member><name>").append(escape(e.getKey().toString())).append("</name>");
                write(xml, e.getValue());
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (v instanceof Collection) {
            xml.append("<array><data>");
            for (Object item : (Collection<?>) v)
                write(xml, item);
            xml.append("</data></array>");
        } else throw new IllegalArgumentException("cannot write " + v.getClass());
        xml.append("</value>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
